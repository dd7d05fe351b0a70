package tv.belsario.ui.plugin

/** Result from IME-aware animation resolution. */
private data class IMEAwareAnimationResult(
    val transitionType: PluginLayoutTransitionType,
    val animatablePluginId: String
)
