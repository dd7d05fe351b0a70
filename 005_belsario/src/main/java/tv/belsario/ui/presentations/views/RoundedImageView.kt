/*
 * Clips an aspect-ratio image view to a rounded rectangle the size of the view before the parent
 * draws, so the image corners follow the current radius.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

internal class RoundedImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AspectRatioImageView(context, attrs) {

    private val path = Path()
    private val rectF = RectF()
    /**
     * The default is 12dp converted to pixels by screen density, e.g. 24px at density 2.
     */
    private var cornerRadius = 12 * resources.displayMetrics.density

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        // Redraws so the new radius takes effect.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A radius of zero or less skips clipping, which leaves square corners.
        if (cornerRadius > 0) {
            rectF.set(0f, 0f, width.toFloat(), height.toFloat())
            path.reset()
            path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW)
            canvas.clipPath(path)
        }
        super.onDraw(canvas)
    }
}
