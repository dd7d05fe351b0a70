/*
 * Couples a trigger event with a predicate and the layout actions it guards.
 */
package tv.belsario.api.plugin

data class LayoutRule(
    val name: String,
    val trigger: CardPluginEvent,
    val condition: (CardPluginEvent, Map<String, CardPluginViewType>) -> Boolean,
    val actions: List<LayoutAction>
)
