package tv.belsario.model.smartHandoff

import org.json.JSONObject
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.utils.Logger

/**
 * Virtual device instance for SmartHandoff that extends DeviceInstance.
 * This device wraps a real discovered device but presents custom configuration
 * for specific handoff apps.
 */
class SmartHandoffDeviceInstance(
    // The real discovered device (must be non-null for SmartHandoff devices)
    private val realDevice: DeviceInstance,

    // Custom handoff configuration for this app (must be non-null for SmartHandoff devices)
    private val handoffConfig: ScreenDeviceConfig,

    private val handoffAppName: String
) : DeviceInstance(realDevice) {

    // Custom screen device config combining real device capabilities with handoff app config
    private val customScreenDeviceConfig: ScreenDeviceConfig = createCustomConfig()

    init {
        Logger.v(TAG, "Created SmartHandoff virtual device: $mFriendlyName for app: $handoffAppName")

        Logger.v(TAG, "Init SmartHandoffDeviceInstance with real device: ${realDevice.mDeviceController}")
    }

    /**
     * Creates a custom ScreenDeviceConfig by copying the real device's config
     * and overriding specific properties with the handoff configuration.
     * The handoffConfig parameter is guaranteed to be non-null.
     */
    private fun createCustomConfig(): ScreenDeviceConfig {
        // Copy the real device's original configuration
        val baseConfig = realDevice.deviceType.deviceConfig
        // This runs during construction from the property initializer above, so it may only use
        // the constructor properties.
        val customConfig = ScreenDeviceConfig()

        // Copy base configuration fields
        if (baseConfig != null) {
            customConfig.mDeviceType = baseConfig.mDeviceType
            customConfig.mJson = baseConfig.mJson
            customConfig.mAppStatusMethod = baseConfig.mAppStatusMethod
            customConfig.mAppWakeupMethod = baseConfig.mAppWakeupMethod
            customConfig.mFilters = baseConfig.mFilters
            customConfig.mMutuallyExclusiveFilters = baseConfig.mMutuallyExclusiveFilters
            customConfig.mStreamInfo = baseConfig.mStreamInfo
            customConfig.mCustomParams = baseConfig.mCustomParams
            customConfig.mFeaturesInfo = baseConfig.mFeaturesInfo
            customConfig.mSyncInfo = baseConfig.mSyncInfo
            customConfig.priority = baseConfig.priority
        }

        // These six fields always take the handoff value, even an empty one, replacing whatever
        // the base config had.
        customConfig.mAppName = handoffConfig.mAppName
        customConfig.mDialName = handoffConfig.mDialName
        customConfig.mAppStoreId = handoffConfig.mAppStoreId
        customConfig.mPackageName = handoffConfig.mPackageName  // Override with handoff config
        customConfig.mTargetAppId = handoffConfig.mTargetAppId
        customConfig.mAppType = handoffConfig.mAppType

        // Override app status method if provided
        if (handoffConfig.mAppStatusMethod.isNotEmpty()) {
            customConfig.mAppStatusMethod = handoffConfig.mAppStatusMethod
        }

        // Note: Other fields like syncInfo, features, etc. are inherited from the real device

        Logger.d(TAG, "Custom config created for $handoffAppName - dialName: ${customConfig.mDialName}, appStoreId: ${customConfig.mAppStoreId}, targetAppId: ${customConfig.mTargetAppId}")
        return customConfig
    }

    /**
     * Override to return the custom screen device config instead of the real device's config
     */
    override fun getActiveScreenDeviceConfig(): ScreenDeviceConfig {
        // Built once at construction, so later changes to the real device's config are not seen
        // through this device.
        return customScreenDeviceConfig
    }

    override fun isHandoffDevice(): Boolean {
        return true
    }

    /**
     * Determine if we should launch the app using the SDK device controller.
     */
    fun shouldLaunch(): Boolean {
        // The launch decision rests on the controller alone; campaign deeplinks play no part here.
        val canLaunch = mDeviceController.canLaunchApp()
        Logger.v(TAG, "shouldLaunch for $mFriendlyName: $canLaunch")
        return canLaunch
    }

    /**
     * Determine if we should send a deeplink instead of using the SDK device controller.
     * This checks if the selected campaign has a deeplink configured.
     */
    fun shouldDeeplink(): Boolean {
        val deeplink = getCampaignDeeplink()
        // An empty string means no deeplink, and lookup errors also give an empty string, so a
        // failure reads as false.
        val shouldDeeplink = deeplink.isNotEmpty()
        Logger.v(TAG, "shouldDeeplink for $mFriendlyName: $shouldDeeplink (deeplink: $deeplink)")
        return shouldDeeplink
    }

    /**
     * Get the campaign deeplink for the currently selected campaign for this handoff app
     */
    fun getCampaignDeeplink(): String {
        // Any exception becomes an empty string, so toString and shouldDeeplink never throw from
        // here.
        return try {
            val campaign = getSelectedCampaign()
            SmartHandoffConfigManager.getInstance().getCampaignDeeplink(campaign)
        } catch (e: Exception) {
            Logger.w(TAG, "Error getting campaign deeplink: ${e.message}")
            ""
        }
    }

    /**
     * Get the currently selected campaign based on rank, or an empty campaign config as fallback
     */
    private fun getSelectedCampaign(): SmartHandoffCampaignConfig {
        // The rank is read on each call, so the deeplink follows the current selection, not the
        // one at creation. A missing rank or unknown rank falls back to an empty campaign.
        val smartHandoffConfigManager = SmartHandoffConfigManager.getInstance()
        val selectedRank = smartHandoffConfigManager.selectedRank

        return if (selectedRank != null) {
            smartHandoffConfigManager.getCampaignByRank(selectedRank) ?: SmartHandoffCampaignConfig(JSONObject())
        } else {
            SmartHandoffCampaignConfig(JSONObject())
        }
    }

    /**
     * Only the unique device ID and app name count, so the same real device under two handoff apps
     * gives two unequal devices.
     */
    override fun equals(other: Any?): Boolean {
        return if (other == null) {
            false
        } else if (other is SmartHandoffDeviceInstance) {
            // Two virtual devices are equal if they represent the same real device AND have the same handoff app
            mBelsarioUniqueDeviceID == other.mBelsarioUniqueDeviceID &&
                   handoffAppName == other.handoffAppName
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // This uses the same two fields as equals, so equal devices hash alike in sets and maps.
        var result = mBelsarioUniqueDeviceID.hashCode()
        result = 31 * result + handoffAppName.hashCode()
        return result
    }

    /**
     * Clean up both the virtual device and its controller
     */
    fun cleanup() {
        Logger.d(TAG, "Cleaning up SmartHandoff device: $mFriendlyName for $handoffAppName")

        // Disconnect and clear controller
        mDeviceController?.let { controller ->
            try {
                // A failed disconnect is only logged, and the controller is still cleared below.
                controller.disconnectFromSync()
            } catch (e: Exception) {
                Logger.e(TAG, "Error disconnecting controller during cleanup: ${e.message}")
            }
            mDeviceController = null
        }
    }

    // override isAllowedByConfig to true
    override fun isAllowedByConfig(): Boolean {
        // Always true, so handoff devices are never filtered out by config.
        return true
    }

    override fun toString(): String {
        return "SmartHandoffDevice(realDevice=${realDevice.mFriendlyName}, handoffApp=$handoffAppName, dialName=${customScreenDeviceConfig.mDialName}, appStoreId=${customScreenDeviceConfig.mAppStoreId}, targetAppId=${customScreenDeviceConfig.mTargetAppId}, deeplink=${getCampaignDeeplink()})"
    }

    companion object {
        private const val TAG = "SmartHandoffDeviceInstance"
    }
}
