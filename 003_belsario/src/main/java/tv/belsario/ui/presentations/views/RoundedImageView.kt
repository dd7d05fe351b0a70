/*
 * Rounds the corners of an aspect-ratio image view by clipping the canvas to a rounded rectangle
 * before the parent draws.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

/**
 * A subclass of AspectRatioImageView that applies rounding to the
 * corners of the image
 */
class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AspectRatioImageView(context, attrs) {

    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private val path = Path()
    private val bounds = RectF()

    /**
     * 12 dp in pixels, e.g. 36 px at density 3.
     */
    private var cornerRadius = 12 * resources.displayMetrics.density

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        // Redraws so the new radius takes effect.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A zero or negative radius skips clipping.
        if (cornerRadius > 0) {
            bounds.set(0f, 0f, width.toFloat(), height.toFloat())
            path.reset()
            path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
            // The clip must come before super.onDraw to confine the image.
            canvas.clipPath(path)
        }
        super.onDraw(canvas)
    }
}
