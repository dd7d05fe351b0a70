/*
 * Builds a fresh list of handoff device wrappers for a campaign from the devices currently found
 * on the network. It returns an empty list when the campaign targets no device configs or when no
 * devices are found. Each found device, taken in sorted order, either reuses a matching wrapper
 * from campaign.devices or gets a new wrapper. A new wrapper needs the first config for the
 * device's type, whose filters must allow the device, and it is kept only if its controller can be
 * set. Old wrappers whose device is no longer found are not carried into the returned list.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.types.devices.AllowedDeviceFilter
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffCampaign
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.utils.Logger

class SmartHandoffDevicesUtil {
    companion object {
        private const val TAG = "SmartHandoffDevicesUtil"

        fun getDevices(campaign: SmartHandoffCampaign): ArrayList<SmartHandoffDeviceInstance> {
            val smartHandoffConfigManager = SmartHandoffConfigManager.getInstance()
            val targetAppName = smartHandoffConfigManager.getCampaignTargetAppName(campaign.config)
            val handoffScreenDeviceConfigs = smartHandoffConfigManager.getTargetedDevices(campaign.config)

            if (handoffScreenDeviceConfigs.isEmpty()) {
                Logger.w(TAG, "No device configs for: $targetAppName")
                return ArrayList()
            }

            // Get the current list of real devices in the network
            val foundDevices = DeviceCache.getInstance().foundDeviceList.sorted()

            if (foundDevices.isEmpty()) {
                Logger.w(TAG, "No devices found in network")
                return ArrayList()
            }

            Logger.d(TAG, "Updating virtual devices for " + targetAppName + " (" + foundDevices.size + " devices found)")
            val updatedHandoffDevices = ArrayList<SmartHandoffDeviceInstance>()

            // The result follows the sorted order of the found devices, not the order of
            // campaign.devices.
            for (realDevice in foundDevices) {
                // First, check if we already have a virtual wrapper for this device
                val existingHandoffDevice = campaign.devices.firstOrNull { it.matchesRealDevice(realDevice)}

                // A reused wrapper is added as is, and its config and filters are not checked
                // again.
                if (existingHandoffDevice != null) {
                    Logger.d(TAG, "Device unchanged, retaining: ${realDevice.mFriendlyName}")
                    updatedHandoffDevices.add(existingHandoffDevice)
                } else {
                    Logger.d(TAG, "New device found, creating handoff device: ${realDevice.mFriendlyName}")
                    val matchingConfig = getMatchingConfig(realDevice, handoffScreenDeviceConfigs)
                    // A new device with no usable config is left out. Only the "new device" debug
                    // line records it.
                    if (matchingConfig != null) {
                        createHandoffDevice(realDevice, matchingConfig, campaign.config)?.let {
                            updatedHandoffDevices.add(it)
                        }
                    }
                }
            }

            return updatedHandoffDevices
        }

        /**
         * Returns null when validation fails or when any exception is thrown while building or
         * validating. A bad config therefore skips only that device and does not abort the whole
         * list.
         */
        private fun createHandoffDevice(realDevice: DeviceInstance , matchingConfig: ScreenDeviceConfig, campaignConfig: SmartHandoffCampaignConfig) : SmartHandoffDeviceInstance? {
            return try {
                val handoffDevice = SmartHandoffDeviceInstance(realDevice, matchingConfig, campaignConfig)

                // The controller is cleared first, so whether the device is kept depends only on
                // this setController call.
                handoffDevice.mDeviceController = null

                // Validate cloud-provided config by hydrating controller locally.
                if (!handoffDevice.setController()) {
                    Logger.w(TAG, "Failed cloud config validation (setController) for: ${realDevice.mFriendlyName}")
                    return null
                }

                Logger.d(TAG, "Created virtual device: ${realDevice.mFriendlyName}")
                handoffDevice
            } catch (e: Exception) {
                Logger.e(TAG, "Error creating virtual device: ${realDevice.mFriendlyName}", e)
                null
            }
        }

        private fun getMatchingConfig(realDevice: DeviceInstance, configs: List<ScreenDeviceConfig>) : ScreenDeviceConfig? {
            // For example, configs [A of type T whose filters reject the device, B of type T whose
            // filters allow it] give null. takeIf only tests A, and B is never tried.
            val deviceType = realDevice.deviceType.mConfigName
            // Only the first config of the device type is considered
            return configs.firstOrNull { it.mDeviceType == deviceType }
                ?.takeIf { AllowedDeviceFilter.isAllowed(it.mFilters, realDevice) }
        }
    }
}
