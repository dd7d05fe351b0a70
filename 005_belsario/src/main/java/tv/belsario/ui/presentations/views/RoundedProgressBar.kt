/*
 * Replaces the progress bar's indeterminate drawable with one that draws a rotating, round-capped
 * arc in a light colour. Each constructor calls init after super, which installs the drawable.
 * Inside the drawable, a looping animator stores the current angle and invalidates, and draw uses
 * that angle as the arc's start. The progress bar can drive the animation through the drawable's
 * Animatable methods.
 */
package tv.belsario.ui.presentations.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

internal class RoundedProgressBar : ProgressBar {

    /**
     * Draws a 270-degree arc whose start angle is advanced by its own animator.
     */
    private class RoundedIndeterminateDrawable( context: Context?) : Drawable(), Animatable {
        private val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            // 3dp when display metrics are available, otherwise a fixed 8px
            strokeWidth = context?.resources?.displayMetrics?.density?.let { 3 * it } ?: 8f
            strokeCap = Paint.Cap.ROUND
            color = Color.parseColor("#F7F7F7")
        }
        private val bounds = RectF()
        private var rotation = 0f
        private var animator: ValueAnimator? = null

        init {
            setupAnimator()
        }

        /**
         * Called once from init, so animator is set before start, stop or isRunning use it.
         */
        fun setupAnimator() {
            animator = ValueAnimator.ofFloat(0f, 360f).apply {
                duration = 1000
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    // Values run linearly from 0 to 360 each second, e.g. after 500ms the arc
                    // starts at 180 degrees.
                    rotation = it.animatedValue as Float
                    invalidateSelf()
                }
            }
        }

        companion object {
            /**
             * The 90 degrees left undrawn form the visible gap that shows the spin.
             */
            private const val SWEEP_ANGLE = 270f
        }

        override fun draw(canvas: Canvas) {
            bounds.set(getBounds())
            // Insetting by half the stroke keeps the whole stroke inside the bounds, e.g. a 6px
            // stroke shrinks the arc rect by 3px on each side.
            val inset = paint.strokeWidth / 2
            bounds.inset(inset, inset)
            canvas.drawArc(bounds, rotation, SWEEP_ANGLE, false, paint)
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }
        /**
         * Translucent because the arc leaves most of the bounds undrawn.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun start() {
            // The guard keeps a second start from restarting a running animation at angle 0.
            if (!animator!!.isRunning) animator!!.start()
        }

        override fun stop() {
            // Cancel leaves rotation at its last angle, so a later draw shows the arc where it
            // stopped.
            if (animator!!.isRunning) animator!!.cancel()
        }

        override fun isRunning(): Boolean = animator!!.isRunning
    }



    constructor(context: Context?) : super(context) {
        init(context)
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context?) {
        indeterminateDrawable = RoundedIndeterminateDrawable(context)
    }
}
