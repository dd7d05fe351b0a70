/*
 * A rounded image view that takes its corner radius and an optional placeholder drawable from
 * styled attributes when it is created. The init block reads the radius, defaulting to 12 dp. Only
 * if a default drawable resource is given does it load that drawable, apply any tint and alpha,
 * and show it. The typed array is recycled in finally, so it is released even if loading the
 * drawable throws.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.core.graphics.drawable.DrawableCompat
import tv.belsario.R

class HeroImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RoundedImageView(context, attrs) {

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VZBHeroImageView,
            defStyleAttr,
            defStyleRes
        )

        try {
            val density = resources.displayMetrics.density
            // For example, at density 3.0 this gives 36 px.
            val defaultCornerRadius = 12 * density
            val cornerRadius = typedArray.getDimension(
                R.styleable.VZBHeroImageView_vzb_cornerRadius,
                defaultCornerRadius
            )
            this.cornerRadius = cornerRadius

            val defaultDrawableId = typedArray.getResourceId(
                R.styleable.VZBHeroImageView_vzb_defaultImageDrawable,
                -1
            )
            // -1 means no default drawable was set; the view then keeps whatever image it already
            // has.
            if (defaultDrawableId != -1) {
                var drawable: Drawable = resources.getDrawable(defaultDrawableId)
                // Wrapping and mutating gives this view its own drawable state, so the tint and
                // alpha below do not change other users of the same resource.
                drawable = DrawableCompat.wrap(drawable).mutate()

                val tintColor = typedArray.getColor(
                    R.styleable.VZBHeroImageView_vzb_defaultImageDrawableTint,
                    -1
                )
                // hasValue is checked because -1 is also a valid color (opaque white), so the
                // returned value alone cannot show whether a tint was set.
                if (typedArray.hasValue(R.styleable.VZBHeroImageView_vzb_defaultImageDrawableTint)) {
                    DrawableCompat.setTint(drawable, tintColor)
                }

                val alpha = typedArray.getFloat(
                    R.styleable.VZBHeroImageView_vzb_defaultImageDrawableAlpha,
                    -1f
                )
                // The float is scaled to the 0..255 range, so 0.4 gives 102. The -1 default means
                // unset and leaves the drawable's alpha unchanged.
                if (alpha != -1f) {
                    drawable.alpha = (alpha * 255).toInt()
                }

                setImageDrawable(drawable)
            }
        } finally {
            typedArray.recycle()
        }
    }
}
