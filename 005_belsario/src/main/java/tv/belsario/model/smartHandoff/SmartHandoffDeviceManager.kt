package tv.belsario.model.smartHandoff

import java.util.concurrent.ConcurrentHashMap
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.utils.Logger

/**
 * Manager for SmartHandoff virtual devices. Creates and manages the virtual device
 * instances for the selected handoff app.
 */
class SmartHandoffDeviceManager private constructor() {

    // Map of app name to list of virtual devices for that app
    private val activeVirtualDevices = ConcurrentHashMap<String, MutableList<SmartHandoffDeviceInstance>>()

    /**
     * This serialises creations against each other; the other methods don't take this lock.
     */
    @Synchronized
    fun createVirtualDevices(): List<SmartHandoffDeviceInstance> {
        val smartHandoffConfigManager = SmartHandoffConfigManager.getInstance()

        // Check if SmartHandoff is enabled globally
        if (!smartHandoffConfigManager.isFlowEnabled()) {
            Logger.w(LOG_TAG, "SmartHandoff feature disabled")
            // Each early return leaves any devices stored by an earlier call untouched.
            return emptyList()
        }

        // A selected rank is required to pick the handoff app
        val selectedRank = smartHandoffConfigManager.selectedRank
        if (selectedRank == null) {
            Logger.w(LOG_TAG, "No selected app config found")
            return emptyList()
        }

        // Get handoff app name from selected campaign/rank
        val handoffAppName = smartHandoffConfigManager.selectedAppAppName

        // Check if this specific app's flow is enabled
        if (!smartHandoffConfigManager.isSelectedAppFlowEnabled) {
            Logger.w(LOG_TAG, "App disabled: $handoffAppName")
            return emptyList()
        }

        // Get handoff screen devices for this app
        val handoffScreenDeviceConfigs = smartHandoffConfigManager.selectedAppHandoffScreenDevices
        if (handoffScreenDeviceConfigs.isEmpty()) {
            Logger.w(LOG_TAG, "No device configs for: $handoffAppName")
            return emptyList()
        }

        // Get available devices from device cache
        val availableDevices = DeviceCache.getInstance().foundDeviceList.sorted()

        if (availableDevices.isEmpty()) {
            Logger.w(LOG_TAG, "No devices found in network")
            return emptyList()
        }

        Logger.d(LOG_TAG, "Creating virtual devices for $handoffAppName (${availableDevices.size} devices found)")

        // The devices are in DeviceInstance natural order from sorted(), which fixes the order of
        // the returned list.
        val virtualDevices = mutableListOf<SmartHandoffDeviceInstance>()

        // For each available device, find a matching handoff config and create virtual device
        for (realDevice in availableDevices) {
            // Skip devices that are off
            if (!realDevice.isOn) {
                continue
            }

            // Try to find a matching handoff config for this device
            val matchingConfig = findMatchingConfig(realDevice, handoffScreenDeviceConfigs)

            // A device whose type matches no handoff config is skipped silently. Among duplicate
            // configs for a type, the first one wins.
            if (matchingConfig != null) {
                val realDeviceName = realDevice.mFriendlyName
                try {
                    // Errors are caught per device, so one bad device doesn't stop the rest of the
                    // loop.
                    val virtualDevice = SmartHandoffDeviceInstance(
                        realDevice = realDevice,
                        handoffConfig = matchingConfig,
                        handoffAppName = handoffAppName
                    )

                    // Clear any existing controller before setting up a new one
                    virtualDevice.mDeviceController = null

                    // Only keep devices whose controller could be set
                    if (virtualDevice.setController()) {
                        virtualDevices.add(virtualDevice)
                        Logger.d(LOG_TAG, "Created virtual device: $realDeviceName")
                    } else {
                        Logger.w(LOG_TAG, "Failed to set controller for device: $realDeviceName")
                    }
                } catch (e: Exception) {
                    Logger.e(LOG_TAG, "Error creating virtual device: $realDeviceName", e)
                }
            }
            // skip devices that don't have matching config - they won't be shown
        }

        // Store the virtual devices for this app
        if (virtualDevices.isNotEmpty()) {
            // This overwrites the earlier list for this app without cleaning it up. An empty
            // result keeps the earlier list.
            activeVirtualDevices[handoffAppName] = virtualDevices
            Logger.i(LOG_TAG, "Created ${virtualDevices.size} virtual devices for $handoffAppName")
        } else {
            Logger.w(LOG_TAG, "No virtual devices created for $handoffAppName")
        }

        // This is the same list object stored in the map, so a later cleanup empties it for the
        // caller too.
        return virtualDevices
    }

    /**
     * Find a matching ScreenDeviceConfig for a discovered device
     * within the handoff configuration.
     */
    private fun findMatchingConfig(realDevice: DeviceInstance, handoffConfigs: List<ScreenDeviceConfig>): ScreenDeviceConfig? {
        // Match by device type
        return handoffConfigs.firstOrNull { config ->
            config.mDeviceType == realDevice.deviceType.mConfigName
        }
    }

    /**
     * Get all virtual devices for a specific app.
     * Returns empty list if no devices exist for the app.
     */
    fun getVirtualDevices(appName: String): List<SmartHandoffDeviceInstance> {
        // Returns the live stored list, not a snapshot.
        return activeVirtualDevices[appName] ?: emptyList()
    }

    /**
     * Clean up all virtual devices for a specific app.
     * This removes them from the active collection and performs cleanup.
     */
    fun cleanupVirtualDevices(appName: String) {
        // An unknown app name is a no-op.
        val devices = activeVirtualDevices[appName] ?: return

        Logger.d(LOG_TAG, "Cleaning up ${devices.size} devices for $appName")

        for (device in devices) {
            // The controller is disconnected and nulled before cleanup(), so cleanup's own
            // disconnect is skipped and each controller is disconnected once.
            try {
                // Disconnect the device controller from sync
                device.mDeviceController?.disconnectFromSync()

                // Clear the controller reference
                device.mDeviceController = null

                // Perform any additional cleanup
                device.cleanup()

            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Cleanup error: ${e.message}")
            }
        }

        // Clearing before removal also empties any list a caller kept from create or get.
        devices.clear()
        activeVirtualDevices.remove(appName)
    }

    /**
     * Clean up all virtual devices across all apps.
     * Used for major cleanup operations.
     */
    fun cleanupAllVirtualDevices() {
        Logger.i(LOG_TAG, "Cleaning up all virtual devices")

        // Keys are copied first, so the loop covers exactly the apps present at the start while
        // entries are removed.
        val appNames = activeVirtualDevices.keys.toList()
        for (appName in appNames) {
            cleanupVirtualDevices(appName)
        }

        // Drops any entries added after the snapshot, without running per-device cleanup on them.
        activeVirtualDevices.clear()
    }

    /**
     * Check if virtual devices exist for a specific app.
     */
    fun hasVirtualDevices(appName: String): Boolean {
        // An unknown app gives false, not an exception.
        return activeVirtualDevices[appName]?.isNotEmpty() == true
    }

    /**
     * Get the total number of active virtual devices across all apps.
     */
    fun getTotalDeviceCount(): Int {
        return activeVirtualDevices.values.sumOf { it.size }
    }

    companion object {
        private const val LOG_TAG = "SmartHandoffDeviceManager"

        @Volatile
        private var instance: SmartHandoffDeviceManager? = null

        fun getInstance(): SmartHandoffDeviceManager {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: SmartHandoffDeviceManager().also { instance = it }
            }
        }

        /**
         * Cleans up first, then clears the singleton, so the next getInstance starts with an empty
         * map.
         */
        fun resetInstance() {
            instance?.cleanupAllVirtualDevices()
            instance = null
        }
    }
}
