// Platform-neutral part of HomeDiscovery: keeps the listeners and watches the platform's device
// changes (subscribe) only while at least one listener is registered.
package tv.belsario.homeos.discovery

abstract class HomeDiscoveryCommon : HomeDiscovery {

    private val listeners = mutableListOf<HomeDiscovery.Listener>()

    /** Starts delivering device changes to notifyDiscoveryListeners. */
    protected abstract fun subscribe()

    protected abstract fun unsubscribe()

    @Synchronized
    override fun addListener(listener: HomeDiscovery.Listener) {
        if (listeners.contains(listener)) return
        listeners.add(listener)
        if (listeners.size == 1) subscribe()
    }

    @Synchronized
    override fun removeListener(listener: HomeDiscovery.Listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) unsubscribe()
    }

    /**
     * Hands the current device list to every listener.
     */
    protected fun notifyDiscoveryListeners() {
        val snapshot = synchronized(this) { listeners.toList() }
        if (snapshot.isEmpty()) return
        val devices = getDevices()
        snapshot.forEach { it.onDevicesChanged(devices) }
    }
}
