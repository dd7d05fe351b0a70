// Where a plugin's view sits in the pluggable device card: above or below the other plugin.
package tv.belsario.api.plugin

enum class CardPluginPosition {
    TOP,
    BOTTOM
}
