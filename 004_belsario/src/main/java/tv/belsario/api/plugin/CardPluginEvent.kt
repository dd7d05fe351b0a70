/*
 * Defines the closed set of card plugin events: four singletons without arguments and three events
 * that carry a pluginId. Equality and hashing for the whole set are written by hand.
 */
package tv.belsario.api.plugin

sealed class CardPluginEvent {
    object OnPlayerCardInitialRendering : CardPluginEvent()
    object OnDeviceCardInitialRendering : CardPluginEvent()
    object OnScreenConnected : CardPluginEvent()
    object OnRouteChanged : CardPluginEvent()
    data class OnReadyToShow(val pluginId: String) : CardPluginEvent()
    data class OnNotReadyToShow(val pluginId: String) : CardPluginEvent()
    data class OnViewTapped(val pluginId: String) : CardPluginEvent()

    /**
     * Two events are equal when they have the same subtype and, for the three id events, the same
     * pluginId. So OnReadyToShow("a") equals another OnReadyToShow("a") but not
     * OnNotReadyToShow("a").
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardPluginEvent) return false
        /**
         * This when is an expression over a sealed class, so a new subtype will not compile until
         * it gets a branch here and in hashCode.
         */
        return when (this) {
            is OnPlayerCardInitialRendering -> other is OnPlayerCardInitialRendering
            is OnDeviceCardInitialRendering -> other is OnDeviceCardInitialRendering
            is OnScreenConnected -> other is OnScreenConnected
            is OnRouteChanged -> other is OnRouteChanged
            is OnReadyToShow -> other is OnReadyToShow && pluginId == other.pluginId
            is OnNotReadyToShow -> other is OnNotReadyToShow && pluginId == other.pluginId
            is OnViewTapped -> other is OnViewTapped && pluginId == other.pluginId
        }
    }

    /**
     * Singletons hash by class, and id events hash by pluginId alone. So OnReadyToShow("a") and
     * OnViewTapped("a") share a hash but stay unequal, which still gives equal events equal
     * hashes.
     */
    override fun hashCode(): Int = when (this) {
        is OnPlayerCardInitialRendering -> javaClass.hashCode()
        is OnDeviceCardInitialRendering -> javaClass.hashCode()
        is OnScreenConnected -> javaClass.hashCode()
        is OnRouteChanged -> javaClass.hashCode()
        is OnReadyToShow -> pluginId.hashCode()
        is OnNotReadyToShow -> pluginId.hashCode()
        is OnViewTapped -> pluginId.hashCode()
    }
}
