package tv.belsario.ui.plugin

import tv.belsario.api.plugin.CardPluginPosition
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.api.plugin.LayoutAction

/**
 * Default implementation of MultiViewLayoutSanitizer.
 *
 * Ensures that if no plugin has FULL or a FULL_MINUS_MINI/MINI combination,
 * a default plugin is selected with a default position.
 */
class MultiViewPluginLayoutSanitizer(
    private val defaultPluginId: String,
    private val defaultPosition: CardPluginPosition = CardPluginPosition.TOP
) : MultiViewLayoutSanitizer {

    override fun sanitize(layout: Map<String, LayoutAction>): Map<String, LayoutAction> {
        val hasFull = layout.values.any { it.viewType == CardPluginViewType.FULL }
        val hasFullPlusMini = layout.values.any { it.viewType == CardPluginViewType.FULL_MINUS_MINI }
        val hasMini = layout.values.any { it.viewType == CardPluginViewType.MINI }

        // Example: {a: MINI} alone, or {a: FULL_MINUS_MINI} without any MINI, becomes
        // {defaultPluginId: FULL at defaultPosition}. Any FULL entry keeps the input as is, extra
        // plugins included.
        return if (!hasFull && !(hasFullPlusMini && hasMini)) {
            // No full-screen plugin or valid combination — use only the default
            mapOf(defaultPluginId to LayoutAction(defaultPluginId, CardPluginViewType.FULL, defaultPosition))
        } else {
            layout
        }
    }
}
