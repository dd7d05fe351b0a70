// Size of a plugin's view in the pluggable device card: the whole card, the fixed-height mini
// strip, or the card less that strip.
package tv.belsario.api.plugin

enum class CardPluginViewType {
    MINI,
    FULL,
    FULL_MINUS_MINI
}
