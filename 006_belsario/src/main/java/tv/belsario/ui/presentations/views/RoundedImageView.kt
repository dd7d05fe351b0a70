/*
 * Clips the image to a rounded rectangle that covers the view's bounds before the parent draws it.
 * Changing the radius triggers a redraw, and a radius of zero or below draws unclipped.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

open class RoundedImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AspectRatioImageView(context, attrs) {

    private val path = Path()
    private val rectF = RectF()

    /**
     * Defaults to 12dp in pixels; for example, density 2.0 gives 24px.
     */
    private var _cornerRadius: Float = 12 * resources.displayMetrics.density

    var cornerRadius: Float
        get() = _cornerRadius
        set(value) {
            _cornerRadius = value
            invalidate()
        }

    /**
     * The path and rect are reused but rebuilt on every draw, so size changes apply without
     * allocating per frame.
     */
    override fun onDraw(canvas: Canvas) {
        if (_cornerRadius > 0) {
            rectF.set(0f, 0f, width.toFloat(), height.toFloat())
            path.reset()
            path.addRoundRect(rectF, _cornerRadius, _cornerRadius, Path.Direction.CW)
            canvas.clipPath(path)
        }
        super.onDraw(canvas)
    }

}
