/*
 * Supplies smart handoff settings by forwarding every property and campaign lookup to an optional
 * fallback source of the same interface. A subclass overrides only the values it can supply, and
 * all other reads pass down the fallback chain. When no fallback is given, each member returns a
 * fixed default: false, an empty string, zero or an empty list. Because the interface members
 * return non-null types, these defaults apply only when the fallback itself is null, never to fill
 * gaps in a fallback's answers.
 */
package tv.belsario.ui.config.smartHandoffSource

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig

/**
 * Passing null as the fallback ends the chain, so this level becomes the last one and answers with
 * defaults for anything its subclass does not override.
 */
internal abstract class AbstractSmartHandoffConfigSource(private val fallback: SmartHandoffConfigSource?) : SmartHandoffConfigSource {
    /**
     * With no fallback the flow reads as disabled, so a chain that ends without a source enabling
     * it turns the feature off.
     */
    override val isFlowEnabled: Boolean
        get() = fallback?.isFlowEnabled ?: false

    override val deviceSelectionTitle: String
        get() = fallback?.deviceSelectionTitle ?: ""

    override val deviceSelectionSubtitle: String
        get() = fallback?.deviceSelectionSubtitle ?: ""

    override val deviceSelectionNoDevicesTitle: String
        get() = fallback?.deviceSelectionNoDevicesTitle ?: ""

    override val deviceSelectionNoDevicesSubtitle: String
        get() = fallback?.deviceSelectionNoDevicesSubtitle ?: ""

    override val deviceStatusLaunchingText: String
        get() = fallback?.deviceStatusLaunchingText ?: ""

    override val deviceStatusLaunchedText: String
        get() = fallback?.deviceStatusLaunchedText ?: ""

    override val deviceStatusNowPlayingText: String
        get() = fallback?.deviceStatusNowPlayingText ?: ""

    /**
     * Each auto-dismiss timeout defaults to 0 when there is no fallback; callers see that value
     * and not a sentinel for a missing setting.
     */
    override val installedStatusAutoDismissTimeoutSeconds: Int
        get() = fallback?.installedStatusAutoDismissTimeoutSeconds ?: 0

    override val launchedStatusAutoDismissTimeoutSeconds: Int
        get() = fallback?.launchedStatusAutoDismissTimeoutSeconds ?: 0

    override val deepLinkedStatusAutoDismissTimeoutSeconds: Int
        get() = fallback?.deepLinkedStatusAutoDismissTimeoutSeconds ?: 0

    override val appInstallSuccessTitle: String
        get() = fallback?.appInstallSuccessTitle ?: ""

    override val appInstallSuccessSubtitle: String
        get() = fallback?.appInstallSuccessSubtitle ?: ""

    /**
     * An empty list means no campaigns, so callers that loop over campaigns do nothing unless some
     * level of the chain supplies them.
     */
    override val campaigns: List<SmartHandoffCampaignConfig>
        get() = fallback?.campaigns ?: emptyList()

    /**
     * Each per-campaign getter passes the same campaign object on to the fallback unchanged, so a
     * subclass can override single fields and let the rest of that campaign resolve further down
     * the chain.
     */
    override fun getCampaignId(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignId(campaign) ?: ""
    }

    override fun getCampaignRank(campaign: SmartHandoffCampaignConfig): Int {
        return fallback?.getCampaignRank(campaign) ?: 0
    }

    override fun getCampaignTargetAppName(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignTargetAppName(campaign) ?: ""
    }

    override fun getCampaignTargetAppId(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignTargetAppId(campaign) ?: ""
    }

    override fun getCampaignTargetAppIconUrl(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignTargetAppIconUrl(campaign) ?: ""
    }

    override fun getCampaignTargetAppLogoUrl(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignTargetAppLogoUrl(campaign) ?: ""
    }

    override fun getCampaignCreativeImageUrl(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignCreativeImageUrl(campaign) ?: ""
    }

    override fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignCreativeTitle(campaign) ?: ""
    }

    override fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignCreativeSubtitle(campaign) ?: ""
    }

    override fun getCampaignVideoDeeplink(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignVideoDeeplink(campaign) ?: ""
    }

    override fun getCampaignVideoTitle(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignVideoTitle(campaign) ?: ""
    }

    override fun getCampaignVideoImageUrl(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignVideoImageUrl(campaign) ?: ""
    }

    /**
     * Start and end times both default to 0 without a fallback, so a campaign's time window
     * depends entirely on some level of the chain supplying real values.
     */
    override fun getCampaignStartTime(campaign: SmartHandoffCampaignConfig): Long {
        return fallback?.getCampaignStartTime(campaign) ?: 0
    }

    override fun getCampaignEndTime(campaign: SmartHandoffCampaignConfig): Long {
        return fallback?.getCampaignEndTime(campaign) ?: 0
    }

    override fun getCampaignMinimumGapInDays(campaign: SmartHandoffCampaignConfig): Int {
        return fallback?.getCampaignMinimumGapInDays(campaign) ?: 0
    }

    /**
     * The Pubnub keys follow the same rule as other strings and come back empty unless a level of
     * the chain returns them.
     */
    override fun getCampaignPubnubSubKey(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignPubnubSubKey(campaign) ?: ""
    }

    override fun getCampaignPubnubPubKey(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignPubnubPubKey(campaign) ?: ""
    }

    override fun getCampaignPubnubEncryptionKey(campaign: SmartHandoffCampaignConfig): String {
        return fallback?.getCampaignPubnubEncryptionKey(campaign) ?: ""
    }

    /**
     * With no fallback a campaign targets no devices, and the empty list is typed explicitly to
     * match the return type.
     */
    override fun getTargetedDevices(campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
        return fallback?.getTargetedDevices(campaign) ?: emptyList<ScreenDeviceConfig>()
    }
}
