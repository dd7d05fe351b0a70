package tv.belsario.ui.plugin

import android.widget.LinearLayout
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.LayoutAction

/**
 * Interface for the layout engine that manages plugin view visibility and transitions.
 */
interface MultiViewLayoutEngine {
    /**
     * Set the root view and container height for layout calculations.
     */
    fun setRootView(view: LinearLayout, fullHeight: Int)

    /**
     * Set the known plugins by ID.
     */
    fun setPlugins(plugins: Map<String, CardPlugin>)

    /**
     * Process a layout update from the previous layout to the new one.
     *
     * @param previousLayout the current layout state
     * @param newLayout the desired layout state
     * @param animate whether to animate the transition
     */
    fun updateLayout(
        previousLayout: Map<String, LayoutAction>,
        newLayout: Map<String, LayoutAction>,
        animate: Boolean
    )

    /**
     * Clear all views and reset state.
     */
    fun clear()
}
