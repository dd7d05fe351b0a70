/*
 * Declares what every smart handoff source must answer: whether the flow is on, device selection
 * and status texts, auto-dismiss timeouts, install success texts, and a list of campaigns.
 * Per-campaign details are not read from SmartHandoffCampaignConfig directly. They are asked of
 * the source with the campaign as argument, which lets a wrapping source such as
 * EnrichedTextSmartHandoffConfigSource rewrite single fields. No member is nullable, so a source
 * with nothing to offer must still return a value.
 */
package tv.belsario.ui.config.smartHandoffSource

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig

interface SmartHandoffConfigSource {
    val isFlowEnabled: Boolean

    val deviceSelectionTitle: String
    val deviceSelectionSubtitle: String
    val deviceSelectionNoDevicesTitle: String
    val deviceSelectionNoDevicesSubtitle: String

    val deviceStatusLaunchingText: String
    val deviceStatusLaunchedText: String
    val deviceStatusNowPlayingText: String

    /**
     * Durations are whole seconds, per the names.
     */
    val installedStatusAutoDismissTimeoutSeconds: Int
    val launchedStatusAutoDismissTimeoutSeconds: Int
    val deepLinkedStatusAutoDismissTimeoutSeconds: Int

    val appInstallSuccessTitle: String
    val appInstallSuccessSubtitle: String

    /**
     * The campaigns each getter below expects as its argument.
     */
    val campaigns: List<SmartHandoffCampaignConfig>

    fun getCampaignId(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignRank(campaign: SmartHandoffCampaignConfig): Int
    fun getCampaignPubnubSubKey(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignPubnubPubKey(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignPubnubEncryptionKey(campaign: SmartHandoffCampaignConfig): String

    fun getCampaignTargetAppName(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignTargetAppId(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignTargetAppIconUrl(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignTargetAppLogoUrl(campaign: SmartHandoffCampaignConfig): String

    fun getCampaignCreativeImageUrl(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String

    fun getCampaignVideoDeeplink(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignVideoTitle(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignVideoImageUrl(campaign: SmartHandoffCampaignConfig): String

    fun getCampaignStartTime(campaign: SmartHandoffCampaignConfig): Long
    fun getCampaignEndTime(campaign: SmartHandoffCampaignConfig): Long
    fun getCampaignMinimumGapInDays(campaign: SmartHandoffCampaignConfig): Int
    /**
     * Returns a list of ScreenDeviceConfig for the campaign, which may be empty.
     */
    fun getTargetedDevices(campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig>
}
