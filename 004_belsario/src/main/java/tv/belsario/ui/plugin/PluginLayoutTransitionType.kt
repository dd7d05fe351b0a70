package tv.belsario.ui.plugin

/**
 * Types of layout transitions between plugin view types.
 */
enum class PluginLayoutTransitionType {
    /**
     * Each name reads as source view type to target view type.
     */
    MINI_TO_FULL_MINUS_MINI,
    FULL_TO_MINI,
    MINI_TO_FULL
}
