package tv.belsario.model.controllers.services.sync.base

/**
 * Callback for route changes.
 */
interface IRouteChangedCallback {
    /**
     * Takes the name of the route that was changed to.
     */
    fun onRouteChanged(routeName: String)
}
