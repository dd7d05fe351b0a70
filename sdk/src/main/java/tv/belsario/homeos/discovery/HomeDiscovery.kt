// Home-OS device discovery API for the host app: the devices the SDK may cast to, and change
// notifications.
package tv.belsario.homeos.discovery

interface HomeDiscovery {

    fun interface Listener {
        fun onDevicesChanged(devices: List<HomeDevice>)
    }

    fun getDevices(): MutableList<HomeDevice>

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)
}
