/*
 * Names a plugin and a view type, with a position that defaults to TOP.
 */
package tv.belsario.api.plugin

data class LayoutAction(
    val pluginId: String,
    val viewType: CardPluginViewType,
    val position: CardPluginPosition = CardPluginPosition.TOP
)
