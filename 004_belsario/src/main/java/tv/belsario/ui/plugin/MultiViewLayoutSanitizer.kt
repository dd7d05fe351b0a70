package tv.belsario.ui.plugin

import tv.belsario.api.plugin.LayoutAction

/**
 * Interface for rule-agnostic layout sanitization.
 */
interface MultiViewLayoutSanitizer {
    /**
     * Sanitize the given layout by resolving conflicts, adding defaults,
     * or applying any other corrective logic.
     *
     * @param layout the layout produced by the rule engine
     * @return a sanitized layout map (same type as input)
     */
    fun sanitize(layout: Map<String, LayoutAction>): Map<String, LayoutAction>
}
