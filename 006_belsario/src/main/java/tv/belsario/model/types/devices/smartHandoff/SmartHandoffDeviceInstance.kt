/*
 * Wraps a real device as a virtual target for one handoff campaign. It reports itself as a handoff
 * device, always passes the config check, and returns the targeted screen config from
 * getScreenDeviceConfig. Channel settings come from the campaign through SmartHandoffConfigManager
 * when all three values are present, and otherwise from the parent. Launch and deeplink decisions
 * read the targeted config's JSON and the campaign's video deeplink.
 */
package tv.belsario.model.types.devices.smartHandoff

import tv.belsario.config.api.ChannelConfig
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.utils.JSONReader
import tv.belsario.utils.Logger

class SmartHandoffDeviceInstance(private val realDevice: DeviceInstance,
                                 private val targetedDeviceConfig: ScreenDeviceConfig,
                                 val campaignConfig: SmartHandoffCampaignConfig) : DeviceInstance(realDevice) {
    companion object {
        private const val TAG = "SmartHandoffDeviceInstance"
    }

    init {
        Logger.v(TAG, "Created SmartHandoff virtual device: $mFriendlyName for app: ${campaignConfig.targetApp.appName}")
        Logger.v(TAG, "Init SmartHandoffDeviceInstance with real device: ${realDevice.mDeviceController}")
    }

    override fun getScreenDeviceConfig(): ScreenDeviceConfig {
        return targetedDeviceConfig
    }

    override fun isHandoffDevice(): Boolean {
        return true
    }

    override fun getChannelConfig(): ChannelConfig? {
        val handoffConfigManager = SmartHandoffConfigManager.getInstance()

        val pubKey = handoffConfigManager.getCampaignPubnubPubKey(campaignConfig)
        val encryptionKey = handoffConfigManager.getCampaignPubnubEncryptionKey(campaignConfig)
        val subKey = handoffConfigManager.getCampaignPubnubSubKey(campaignConfig)

        // All three campaign values must be non-empty; if any one of them is empty, the parent's
        // channel config is used instead.
        if (pubKey.isNotEmpty() && subKey.isNotEmpty() && encryptionKey.isNotEmpty() ) {
            return ChannelConfig(pubKey, subKey, encryptionKey)
        }

        return super.getChannelConfig()
    }

    fun shouldLaunch(): Boolean {
        // Reads the JSON of the targeted config through the getScreenDeviceConfig override, and
        // defaults to true when the flag is absent.
        val shouldLaunch = JSONReader.getBoolean(screenDeviceConfig.mJson, "controllerInfo.canLaunchApp", true)
        Logger.v(TAG, "shouldLaunch for $mFriendlyName: $shouldLaunch")
        return shouldLaunch
    }

    fun shouldDeeplink(): Boolean {
        val campaignDeeplink = getCampaignDeeplink()
        // An empty deeplink means no deeplink is sent, and getCampaignDeeplink also returns empty
        // when the campaign value is unset.
        val shouldSend = campaignDeeplink.isNotEmpty()
        Logger.v(TAG, "shouldDeeplink for $mFriendlyName: $shouldSend (deeplink: $campaignDeeplink)")
        return shouldSend
    }

    fun getCampaignDeeplink(): String {
        return  campaignConfig.creativeConfig.videoConfig.deeplink.getValueOrDefault("")
    }

    fun matchesRealDevice(other: DeviceInstance): Boolean {
        // String fields compare case-insensitively, while the device type must be equal; all five
        // fields must match.
        return mBelsarioUniqueDeviceID.equals(other.mBelsarioUniqueDeviceID, ignoreCase = true)
                && mBelsarioDeviceType == other.mBelsarioDeviceType
                && mManufacturer.equals(other.mManufacturer, ignoreCase = true)
                && mModelName.equals(other.mModelName, ignoreCase = true)
                && mModelNumber.equals(other.mModelNumber, ignoreCase = true);
    }

    /**
     * Always true, so config-based device filtering never excludes a handoff device.
     */
    override fun isAllowedByConfig(): Boolean {
        return true
    }

    override fun toString(): String {
        return "SmartHandoffDevice(realDevice=${realDevice.mFriendlyName}, " +
                "targetAppName=${campaignConfig.targetApp.appName}, " +
                "dialName=${targetedDeviceConfig.mDialName}, " +
                "appStoreId=${targetedDeviceConfig.mAppStoreId}, " +
                "targetAppId=${targetedDeviceConfig.mTargetAppId}, " +
                "deeplink=${getCampaignDeeplink()})"
    }
}
