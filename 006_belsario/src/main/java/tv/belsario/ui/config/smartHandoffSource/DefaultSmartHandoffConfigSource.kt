/*
 * Supplies fixed built-in values for every smart handoff setting and holds no state. The flow is
 * switched off, the screen texts are literal English strings, each auto-dismiss timeout is 8
 * seconds, and there are no campaigns. Every per-campaign getter ignores its argument and returns
 * a constant: an empty string, zero, an empty list, or 2 for the minimum gap.
 */
package tv.belsario.ui.config.smartHandoffSource

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig

/**
 * Default config source for smart handoff.
 */
class DefaultSmartHandoffConfigSource : SmartHandoffConfigSource {
    /**
     * Returns false on every read; nothing in this class can turn it on.
     */
    override val isFlowEnabled: Boolean
        get() = false

    override val deviceSelectionTitle: String
        get() = "Select a TV to launch app"

    /**
     * Empty, unlike the other selection texts, which all carry wording.
     */
    override val deviceSelectionSubtitle: String
        get() = ""

    override val deviceSelectionNoDevicesTitle: String
        get() = "No Devices Available"

    /**
     * The `<remote_device_screen_type>` token stays in the text as written here. It is only
     * replaced when read through EnrichedTextSmartHandoffConfigSource, which maps that exact token
     * to "phone" or "tablet".
     */
    override val deviceSelectionNoDevicesSubtitle: String
        get() = "Ensure your TV or streaming device is powered on and connected to the same WiFi network as your <remote_device_screen_type>."

    override val deviceStatusLaunchingText: String
        get() = "Launching on"

    override val deviceStatusLaunchedText: String
        get() = "Launched on"

    override val deviceStatusNowPlayingText: String
        get() = "Now playing"

    /**
     * The installed, launched and deep-linked timeouts all default to the same 8 seconds.
     */
    override val installedStatusAutoDismissTimeoutSeconds: Int
        get() = 8

    override val launchedStatusAutoDismissTimeoutSeconds: Int
        get() = 8

    override val deepLinkedStatusAutoDismissTimeoutSeconds: Int
        get() = 8

    override val appInstallSuccessTitle: String
        get() = "Installation Successful!"

    override val appInstallSuccessSubtitle: String
        get() = "Start watching now on your"

    /**
     * Empty, so nothing iterating this list reaches the per-campaign getters below. They still
     * answer for any campaign passed to them directly.
     */
    override val campaigns: List<SmartHandoffCampaignConfig>
        get() = emptyList()

    override fun getCampaignId(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignRank(campaign: SmartHandoffCampaignConfig): Int {
        return 0
    }

    override fun getCampaignTargetAppName(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignTargetAppId(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignTargetAppIconUrl(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignTargetAppLogoUrl(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignCreativeImageUrl(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignVideoDeeplink(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignVideoTitle(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignVideoImageUrl(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    /**
     * Start and end time both return 0L.
     */
    override fun getCampaignStartTime(campaign: SmartHandoffCampaignConfig): Long {
        return 0L
    }

    override fun getCampaignEndTime(campaign: SmartHandoffCampaignConfig): Long {
        return 0L
    }

    /**
     * The only per-campaign default here that is not zero or empty.
     */
    override fun getCampaignMinimumGapInDays(campaign: SmartHandoffCampaignConfig): Int {
        return 2
    }

    /**
     * All three PubNub key getters return an empty string whatever campaign is given.
     */
    override fun getCampaignPubnubSubKey(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignPubnubPubKey(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignPubnubEncryptionKey(campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getTargetedDevices(campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
        return emptyList()
    }

}
