/*
 * Reports discovered devices by turning the device cache's allowed list into HomeDevice values. It
 * notifies discovery listeners whenever a local broadcast with the device-cache-changed action
 * arrives. subscribe registers the receiver and unsubscribe removes it. The broadcast's contents
 * are ignored; it only triggers notifyDiscoveryListeners.
 */
package tv.belsario.homeos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.homeos.discovery.HomeDiscoveryCommon
import tv.belsario.model.discovery.manager.DeviceCache

class HomeDiscoveryAndroidImpl(context: Context): HomeDiscoveryCommon() {

    /**
     * Keeps the application context rather than the one passed in, so this object never holds on
     * to an Activity.
     */
    private val context = context.applicationContext

    /**
     * Builds a new list on every call, so callers may change it without touching the cache; each
     * type comes from HomeDeviceType.ofValue on the instance's configured type name.
     */
    override fun getDevices(): MutableList<HomeDevice> {
        return DeviceCache.getInstance().allowedDeviceList.map { deviceInstance ->
            HomeDevice(
                deviceId = deviceInstance.mBelsarioUniqueDeviceID,
                deviceName = deviceInstance.mFriendlyName,
                modelName = deviceInstance.mModelName,
                modelNumber = deviceInstance.mModelNumber,
                manufacturer = deviceInstance.mManufacturer,
                type = HomeDeviceType.ofValue(deviceInstance.deviceType.mConfigName)
            )
        }.toMutableList()
    }

    override fun subscribe() {
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(deviceCacheReceiver, IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"))
    }

    override fun unsubscribe() {
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(deviceCacheReceiver)
    }

    private val deviceCacheReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            notifyDiscoveryListeners()
        }
    }
}
