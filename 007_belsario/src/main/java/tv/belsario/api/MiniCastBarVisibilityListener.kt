package tv.belsario.api

/**
 * Both methods have empty defaults, so implementers override only what they need.
 */
interface MiniCastBarVisibilityListener {

    fun miniCastBarVisible() {
        // To be overridden
    }

    fun miniCastBarHidden() {
        // To be overridden
    }
}
