package tv.belsario.ui.plugin

/** Result from IME-aware animation resolution. */
internal data class IMEAwareAnimationResult(
    val transitionType: PluginLayoutTransitionType,
    val animatablePluginId: String
)
