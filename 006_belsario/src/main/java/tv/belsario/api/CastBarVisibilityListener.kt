package tv.belsario.api

// Callback interface.
interface CastBarVisibilityListener {
    /**
     * Called when the castbar fragment layout has become visible.
     */
    fun onCastBarShown() {}

    /**
     * Called when the castbar fragment lauout has become invisible.
     */
    fun onCastBarHidden() {}
}
