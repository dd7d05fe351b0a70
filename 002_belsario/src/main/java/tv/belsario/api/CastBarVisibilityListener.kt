/*
 * Lets the host react when the cast bar is shown or hidden.
 */
package tv.belsario.api

interface CastBarVisibilityListener {
    fun onCastBarShown() {}
    fun onCastBarHidden() {}
}
