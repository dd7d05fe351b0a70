/*
 * Resolves Smart Handoff settings for the UI by laying the cloud SmartHandoffConfig from
 * ConfigManager over the values that the AbstractSmartHandoffConfigSource parent returns. Every
 * property getter first takes the inherited value. It then fetches the whole config again through
 * getSmartHandoffConfig and, if a config came back, passes the inherited value as the default to
 * getValueOrDefault on the matching nested field. The per-campaign getters work the same way but
 * read only from the campaign object handed in, without touching ConfigManager. The class caches
 * nothing, so each read reflects whatever ConfigManager returns at that moment.
 */
package tv.belsario.ui.config.smartHandoffSource

import tv.belsario.config.api.ConfigDBException
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffConfig
import tv.belsario.utils.Logger

/**
 * The optional fallback source is handed straight to the parent; which values super returns is
 * decided there.
 */
internal class CloudSmartHandoffConfigSource(fallback: SmartHandoffConfigSource?) :
    AbstractSmartHandoffConfigSource(fallback) {

    companion object {
        /**
         * Tag for the two warnings this class logs: a config that could not be read and a failure
         * while copying targeted devices.
         */
        private const val LOG_TAG = "CloudSmartHandoffConfigSource"
    }

    /** Flags */

    override val isFlowEnabled: Boolean get() {
        // The inherited value is read before the config lookup and kept when getSmartHandoffConfig
        // returns null, so the flag always has a value even without the cloud config.
        var overallVal = super.isFlowEnabled
        val smartHandoffConfig = getSmartHandoffConfig()
        smartHandoffConfig?.let {
            // Same null-check-then-override pattern as the string getters below, written with let
            // instead of an if.
            overallVal = smartHandoffConfig.isEnabled.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    /** Device Selection */

    override val deviceSelectionTitle: String get() {
        var overallVal = super.deviceSelectionTitle
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            // All four device selection texts sit under uiConfig.cardConfig.deviceSelectionConfig;
            // each getter walks that path after its own call to getSmartHandoffConfig.
            val deviceSelectionConfig = smartHandoffConfig
                .uiConfig.cardConfig.deviceSelectionConfig
            overallVal = deviceSelectionConfig.title.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    override val deviceSelectionSubtitle: String get() {
        var overallVal = super.deviceSelectionSubtitle
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            val deviceSelectionConfig = smartHandoffConfig
                .uiConfig.cardConfig.deviceSelectionConfig
            overallVal = deviceSelectionConfig.subtitle.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    override val deviceSelectionNoDevicesTitle: String get() {
        var overallVal = super.deviceSelectionNoDevicesTitle
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            val deviceSelectionConfig = smartHandoffConfig
                .uiConfig.cardConfig.deviceSelectionConfig
            // The empty-state title is read from the same nested object as the regular title and
            // subtitle.
            overallVal = deviceSelectionConfig.noDevicesTitle.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    override val deviceSelectionNoDevicesSubtitle: String get() {
        var overallVal = super.deviceSelectionNoDevicesSubtitle
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            val deviceSelectionConfig = smartHandoffConfig.uiConfig
                .cardConfig.deviceSelectionConfig
            overallVal = deviceSelectionConfig.noDevicesSubtitle.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    /** Device Status */

    override val deviceStatusLaunchingText: String get() {
        var overallVal = super.deviceStatusLaunchingText
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            // Status texts come from cardConfig.deviceStatusConfig; with no config available, the
            // inherited launching, launched and now-playing texts are returned unchanged.
            val statusConfig = smartHandoffConfig.uiConfig.cardConfig.deviceStatusConfig
            overallVal = statusConfig.launchingText.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    override val deviceStatusLaunchedText: String get() {
        var overallVal = super.deviceStatusLaunchedText
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            val statusConfig = smartHandoffConfig.uiConfig.cardConfig.deviceStatusConfig
            overallVal = statusConfig.launchedText.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    override val deviceStatusNowPlayingText: String get() {
        var overallVal = super.deviceStatusNowPlayingText
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            val statusConfig = smartHandoffConfig.uiConfig.cardConfig.deviceStatusConfig
            overallVal = statusConfig.nowPlayingText.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    /** Flow Timeouts */

    override val installedStatusAutoDismissTimeoutSeconds: Int get() {
        var overallVal = super.installedStatusAutoDismissTimeoutSeconds
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            // Timeouts live under uiConfig.flowConfig rather than cardConfig and are Int seconds;
            // when ConfigManager throws ConfigDBException, for instance, this returns exactly
            // super.installedStatusAutoDismissTimeoutSeconds.
            val flowConfig = smartHandoffConfig.uiConfig.flowConfig
            overallVal = flowConfig.installedStatusAutoDismissTimeoutSeconds.getValueOrDefault(
                overallVal
            )
        }
        return overallVal
    }

    override val launchedStatusAutoDismissTimeoutSeconds: Int get() {
        var overallVal = super.launchedStatusAutoDismissTimeoutSeconds
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            val flowConfig = smartHandoffConfig.uiConfig.flowConfig
            overallVal = flowConfig.launchedStatusAutoDismissTimeoutSeconds.getValueOrDefault(
                overallVal
            )
        }
        return overallVal
    }

    override val deepLinkedStatusAutoDismissTimeoutSeconds: Int get() {
        var overallVal = super.deepLinkedStatusAutoDismissTimeoutSeconds
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            val flowConfig = smartHandoffConfig.uiConfig.flowConfig
            overallVal = flowConfig.deepLinkedStatusAutoDismissTimeoutSeconds.getValueOrDefault(
                overallVal
            )
        }
        return overallVal
    }

    /** App Install */

    override val appInstallSuccessTitle: String get() {
        var overallVal = super.appInstallSuccessTitle
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            // The success texts are nested one level deeper, inside
            // appInstallConfig.successConfig.
            val appInstallConfig = smartHandoffConfig.uiConfig.cardConfig.appInstallConfig
            overallVal = appInstallConfig.successConfig.title.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    override val appInstallSuccessSubtitle: String get() {
        var overallVal = super.appInstallSuccessSubtitle
        val smartHandoffConfig = getSmartHandoffConfig()
        if (smartHandoffConfig != null) {
            val appInstallConfig = smartHandoffConfig.uiConfig.cardConfig.appInstallConfig
            overallVal = appInstallConfig.successConfig.subtitle.getValueOrDefault(overallVal)
        }
        return overallVal
    }

    /** Campaigns */

    override val campaigns: List<SmartHandoffCampaignConfig> get() {
        val smartHandoffConfig = getSmartHandoffConfig()
        // The elvis operator falls back to the inherited list only when the config is unavailable
        // or campaignConfigs is null; a non-null empty list from the cloud is returned as is,
        // meaning no campaigns rather than the inherited ones.
        return smartHandoffConfig?.campaignConfigs ?: super.campaigns
    }

    override fun getCampaignId(campaign: SmartHandoffCampaignConfig): String {
        // Campaign getters take their defaults from super for the same campaign and never call
        // getSmartHandoffConfig, so they resolve even while ConfigManager throws, as long as a
        // campaign object is at hand.
        val defaultVal = super.getCampaignId(campaign)
        return campaign.id.getValueOrDefault(defaultVal)
    }

    override fun getCampaignRank(campaign: SmartHandoffCampaignConfig): Int {
        val defaultVal = super.getCampaignRank(campaign)
        return campaign.rank.getValueOrDefault(defaultVal)
    }

    override fun getCampaignTargetAppName(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignTargetAppName(campaign)
        return campaign.targetApp.appName.getValueOrDefault(defaultVal)
    }

    override fun getCampaignTargetAppId(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignTargetAppId(campaign)
        return campaign.targetApp.appId.getValueOrDefault(defaultVal)
    }

    override fun getCampaignTargetAppIconUrl(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignTargetAppIconUrl(campaign)
        return campaign.targetApp.appIconUrl.getValueOrDefault(defaultVal)
    }

    override fun getCampaignTargetAppLogoUrl(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignTargetAppLogoUrl(campaign)
        return campaign.targetApp.appLogoUrl.getValueOrDefault(defaultVal)
    }

    override fun getCampaignCreativeImageUrl(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignCreativeImageUrl(campaign)
        // Creative fields are read from campaign.creativeConfig, and the video fields below from
        // its nested videoConfig.
        return campaign.creativeConfig.imageUrl.getValueOrDefault(defaultVal)
    }

    override fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignCreativeTitle(campaign)
        return campaign.creativeConfig.title.getValueOrDefault(defaultVal)
    }

    override fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignCreativeSubtitle(campaign)
        return campaign.creativeConfig.subtitle.getValueOrDefault(defaultVal)
    }

    override fun getCampaignVideoDeeplink(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignVideoDeeplink(campaign)
        return campaign.creativeConfig.videoConfig.deeplink.getValueOrDefault(defaultVal)
    }

    override fun getCampaignVideoTitle(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignVideoTitle(campaign)
        return campaign.creativeConfig.videoConfig.title.getValueOrDefault(defaultVal)
    }

    override fun getCampaignVideoImageUrl(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignVideoImageUrl(campaign)
        return campaign.creativeConfig.videoConfig.imageUrl.getValueOrDefault(defaultVal)
    }

    override fun getCampaignStartTime(campaign: SmartHandoffCampaignConfig): Long {
        val defaultVal = super.getCampaignStartTime(campaign)
        // Start and end times come from targetingConfig as Long values and are passed through
        // unchanged; this class does no unit conversion.
        return campaign.targetingConfig.startTime.getValueOrDefault(defaultVal)
    }

    override fun getCampaignEndTime(campaign: SmartHandoffCampaignConfig): Long {
        val defaultVal = super.getCampaignEndTime(campaign)
        return campaign.targetingConfig.endTime.getValueOrDefault(defaultVal)
    }

    override fun getCampaignMinimumGapInDays(campaign: SmartHandoffCampaignConfig): Int {
        val defaultVal = super.getCampaignMinimumGapInDays(campaign)
        // The gap in days is read as an Int from the same targetingConfig; no range check is
        // applied here.
        return campaign.targetingConfig.minimumGapInDays.getValueOrDefault(defaultVal)
    }

    override fun getCampaignPubnubSubKey(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignPubnubSubKey(campaign)
        // The three channel keys share the path targetApp.syncInfo.pubnubChannelKeys; each is
        // returned as a String with the inherited key as the default.
        return campaign.targetApp.syncInfo.pubnubChannelKeys.subKey.getValueOrDefault(
            defaultVal
        )
    }

    override fun getCampaignPubnubPubKey(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignPubnubPubKey(campaign)
        return campaign.targetApp.syncInfo.pubnubChannelKeys.pubKey.getValueOrDefault(
            defaultVal
        )
    }

    override fun getCampaignPubnubEncryptionKey(campaign: SmartHandoffCampaignConfig): String {
        val defaultVal = super.getCampaignPubnubEncryptionKey(campaign)
        return campaign.targetApp.syncInfo.pubnubChannelKeys.encryptionKey.getValueOrDefault(
            defaultVal
        )
    }

    override fun getTargetedDevices(campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
        // A fresh mutable list is filled instead of returning the cloud collection directly, so
        // the caller gets a separate list.
        val targetedDevices: MutableList<ScreenDeviceConfig> = ArrayList()
        try {
            // If iteration throws partway, the devices already added are kept: two devices copied
            // before an exception on the third yields a list of those two, not the defaults.
            for (cloudScreenDevice in campaign.targetApp.targetedDevices) {
                targetedDevices.add(cloudScreenDevice)
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so a broken device list never propagates to
            // the caller.
            Logger.w(
                LOG_TAG,
                "Error converting targeted devices: " + e.localizedMessage
            )
        }

        // If there were no targets, set to defaults
        if (targetedDevices.isEmpty()) {
            // Reached both when the cloud lists no devices and when copying failed before the
            // first one was added.
            return super.getTargetedDevices(campaign)
        }

        return targetedDevices
    }

    /**
     * Catches only ConfigDBException; any other exception from ConfigManager.getInstance() or
     * smartHandoffConfig() reaches the calling getter.
     */
    private fun getSmartHandoffConfig(): SmartHandoffConfig? {
        return try {
            ConfigManager.getInstance().smartHandoffConfig()
        } catch (ce: ConfigDBException) {
            Logger.w(
                LOG_TAG,
                "SmartHandoff Config not available: " + ce.localizedMessage
            )
            // Null makes each flow-level getter keep its inherited value and makes campaigns
            // return super.campaigns.
            null
        }
    }
}
