/*
 * Picks a plugin layout in response to plugin events and hands it to the layout engine.
 * setLayoutComponents must supply the engine and sanitizer before handleEvent acts, and clear
 * drops both again. For each event, the first rule whose trigger equals the event and whose
 * condition accepts the current plugin-to-viewType map wins. Its actions replace the whole layout,
 * and the sanitized result goes to the engine only if it differs from before.
 */
package tv.belsario.ui.plugin

import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.LayoutAction
import tv.belsario.api.plugin.LayoutRule
import tv.belsario.utils.Logger

/**
 * Rule engine for the v2 plugin API. Evaluates event-based LayoutRules,
 * sanitizes the resulting layout via MultiViewLayoutSanitizer, and
 * delegates to MultiViewLayoutEngine for rendering.
 */
class CardPluginRuleEngine {

    companion object {
        private const val LOG_TAG = "CardPluginRuleEngine"
    }

    private var rules: List<LayoutRule> = emptyList()
    private var layoutSanitizer: MultiViewLayoutSanitizer? = null
    private var layoutEngine: MultiViewLayoutEngine? = null
    /**
     * Plugin id to action for the last applied layout, replaced by the sanitized map after each
     * matching event.
     */
    private var currentLayout: MutableMap<String, LayoutAction> = mutableMapOf()

    fun configure(rules: List<LayoutRule>) {
        this.rules = rules
    }

    fun setLayoutComponents(layoutEngine: MultiViewLayoutEngine, layoutSanitizer: MultiViewLayoutSanitizer) {
        this.layoutEngine = layoutEngine
        this.layoutSanitizer = layoutSanitizer
    }

    fun handleEvent(event: CardPluginEvent) {
        Logger.d(LOG_TAG, "Handling event: $event")

        if (layoutEngine == null || layoutSanitizer == null) {
            Logger.w(LOG_TAG, "Layout components not set, ignoring event")
            return
        }

        // Rule order matters: find returns the first match and ignores any later matching rules.
        val matchingRule = rules.find { rule ->
            event == rule.trigger && rule.condition(event, currentLayout.mapValues { it.value.viewType })
        }

        if (matchingRule != null) {
            Logger.d(LOG_TAG, "Rule matched: $matchingRule")
            applyActions(matchingRule.actions)
        }
    }

    private fun applyActions(actions: List<LayoutAction>) {
        Logger.d(LOG_TAG, "Applying actions: $actions")
        val previousLayout = currentLayout.toMap()
        currentLayout.clear()
        // Actions with the same pluginId overwrite each other, so the last one in the list is
        // kept.
        actions.forEach { action -> currentLayout[action.pluginId] = action }
        val sanitized = layoutSanitizer?.sanitize(currentLayout) ?: currentLayout
        currentLayout = sanitized.toMutableMap()

        // Compares against the map from before the rule ran. For example, a rule whose actions
        // sanitize back to the same default layout causes no update.
        if (previousLayout != sanitized) {
            layoutEngine?.updateLayout(previousLayout, sanitized, animate = false)
        } else {
            Logger.d(LOG_TAG, "Layout unchanged after sanitization, skipping update")
        }
    }

    fun clear() {
        currentLayout.clear()
        layoutEngine = null
        layoutSanitizer = null
    }
}
