package tv.belsario.ui.plugin

import android.graphics.Color
import androidx.core.view.animation.PathInterpolatorCompat
import com.google.android.material.transition.MaterialContainerTransform

/**
 * Helper class for creating nuanced, smooth animations for plugin transitions.
 */
class PluginAnimationHelper {

    companion object {
        private const val ANIMATION_DURATION = 400L

        /**
         * Create a MaterialContainerTransform transition for plugin transitions.
         */
        fun createContainerTransform(): MaterialContainerTransform {
            // Builds a new instance on each call, so setting targets on one doesn't affect
            // another.
            return MaterialContainerTransform().apply {
                duration = ANIMATION_DURATION
                // Outgoing and incoming content fade at the same time.
                fadeMode = MaterialContainerTransform.FADE_MODE_CROSS

                // Use the standard path interpolator for ease-in-out effect
                interpolator = PathInterpolatorCompat.create(.2f, 0f, .2f, 1f)

                // Scrim color for background dimming during transition
                setScrimColor(Color.TRANSPARENT) // No background color change
            }
        }
    }
}
