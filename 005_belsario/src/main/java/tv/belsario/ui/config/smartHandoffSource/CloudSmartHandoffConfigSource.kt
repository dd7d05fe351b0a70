/*
 * Reads smart handoff settings from the cloud config held by ConfigManager and layers them over
 * the values of AbstractSmartHandoffConfigSource, which is built with the optional fallback
 * source. Each override first asks super for its value, then passes that value as the default to
 * the matching cloud field's getValueOrDefault, so each field is resolved against its own
 * superclass default. The flow-level getters fetch the config again on every call through
 * getSmartHandoffConfig. A ConfigDBException there gives back the superclass values.
 * Campaign-level getters read only the campaign object passed in, and the time window and
 * supported devices are derived by parsing that campaign's targeting and device entries.
 */
package tv.belsario.ui.config.smartHandoffSource

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

import tv.belsario.config.api.ConfigDBException
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffSupportedDeviceConfig
import tv.belsario.utils.Logger

class CloudSmartHandoffConfigSource(
    fallback: SmartHandoffConfigSource?
) : AbstractSmartHandoffConfigSource(fallback) {

    companion object {
        private const val LOG_TAG = "CloudSmartHandoffConfigSource"
    }

    /**
     * The superclass value is computed before the config is read, so it is both the result when
     * the config is unavailable and the default for the cloud flag.
     */
    override fun isFlowEnabled(): Boolean {
        var enabled = super.isFlowEnabled()
        getSmartHandoffConfig()?.let { config ->
            enabled = config.flowConfig.isEnabled.getValueOrDefault(enabled)
        }
        return enabled
    }

    override fun getFlowMinimumGapInHours(): Int {
        var minimumGapInHours = super.getFlowMinimumGapInHours()
        getSmartHandoffConfig()?.let { config ->
            minimumGapInHours = config.flowConfig.minimumGapInHours.getValueOrDefault(minimumGapInHours)
        }
        return minimumGapInHours
    }

    override fun getCampaigns(): List<SmartHandoffCampaignConfig> {
        // When the config is missing, the superclass list is used; a non-null cloud list, even an
        // empty one, is returned as it is, without merging in superclass campaigns.
        return getSmartHandoffConfig()?.campaignConfigs ?: super.getCampaigns()
    }

    /**
     * Every campaign getter from here to the frequency gap computes the superclass value first,
     * even when the cloud field will win, and hands it to getValueOrDefault as the default.
     */
    override fun getCampaignId(campaign: SmartHandoffCampaignConfig): String {
        val fallbackCampaignId = super.getCampaignId(campaign)
        val campaignId: String = campaign.id.getValueOrDefault(fallbackCampaignId)
        return campaignId
    }

    override fun getCampaignRank( campaign: SmartHandoffCampaignConfig): Int {
        val fallbackRank = super.getCampaignRank(campaign)
        val rank: Int = campaign.rank.getValueOrDefault(fallbackRank)
        return rank
    }

    override fun getCampaignAdvertiserAppName( campaign: SmartHandoffCampaignConfig): String {
        val fallbackAdvertiserAppName = super.getCampaignAdvertiserAppName(campaign)
        val advertiserAppName: String = campaign.advertiser.appName.getValueOrDefault(fallbackAdvertiserAppName)
        return advertiserAppName
    }

    override fun getCampaignAdvertiserAppId( campaign: SmartHandoffCampaignConfig): String {
        val fallbackAdvertiserAppId = super.getCampaignAdvertiserAppId(campaign)
        val advertiserAppId: String = campaign.advertiser.appId.getValueOrDefault(fallbackAdvertiserAppId)
        return advertiserAppId
    }

    override fun getCampaignDeeplink( campaign: SmartHandoffCampaignConfig): String {
        val fallbackDeeplink = super.getCampaignDeeplink(campaign)
        val deeplink: String = campaign.deeplink.getValueOrDefault(fallbackDeeplink)
        return deeplink
    }

    override fun getCampaignCreativeLogoUrl( campaign: SmartHandoffCampaignConfig): String {
        val fallbackLogoUrl = super.getCampaignCreativeLogoUrl(campaign)
        val logoUrl: String = campaign.creativeConfig.logoUrl.getValueOrDefault(fallbackLogoUrl)
        return logoUrl
    }

    override fun getCampaignCreativeTitle( campaign: SmartHandoffCampaignConfig): String {
        val fallbackTitle = super.getCampaignCreativeTitle(campaign)
        val title: String = campaign.creativeConfig.title.getValueOrDefault(fallbackTitle)
        return title
    }

    override fun getCampaignCreativeSubtitle( campaign: SmartHandoffCampaignConfig): String {
        val fallbackSubtitle = super.getCampaignCreativeSubtitle(campaign)
        val subtitle: String = campaign.creativeConfig.subtitle.getValueOrDefault(fallbackSubtitle)
        return subtitle
    }

    override fun getCampaignCreativeImageUrl( campaign: SmartHandoffCampaignConfig): String {
        val fallbackImageUrl = super.getCampaignCreativeImageUrl(campaign)
        val imageUrl: String = campaign.creativeConfig.imageUrl.getValueOrDefault(fallbackImageUrl)
        return imageUrl
    }

    override fun getCampaignCreativeDeviceSelectionTitle( campaign: SmartHandoffCampaignConfig): String {
        val fallbackTitle = super.getCampaignCreativeDeviceSelectionTitle(campaign)
        val title: String = campaign.creativeConfig.deviceSelectionTitle.getValueOrDefault(fallbackTitle)
        return title
    }

    override fun getCampaignCreativeDeviceSelectionSubtitle( campaign: SmartHandoffCampaignConfig): String {
        val fallbackSubtitle = super.getCampaignCreativeDeviceSelectionSubtitle(campaign)
        val subtitle: String = campaign.creativeConfig.deviceSelectionSubtitle.getValueOrDefault(fallbackSubtitle)
        return subtitle
    }

    override fun getCampaignFrequencyMinimumGapInDays( campaign: SmartHandoffCampaignConfig): Int {
        val fallbackMinimumGapInDays = super.getCampaignFrequencyMinimumGapInDays(campaign)
        val minimumGapInDays: Int = campaign.targetingConfig.frequencyConfig.minimumGapInDays
            .getValueOrDefault(fallbackMinimumGapInDays)
        return minimumGapInDays
    }

    /**
     * Reports every campaign as enabled without reading the campaign or asking super.
     */
    override fun isCampaignEnabled( campaign: SmartHandoffCampaignConfig): Boolean {
        val enabled = true
        return enabled
    }

    /**
     * Unlike most other overrides, this one does not consult the superclass; the result comes only
     * from the campaign's own time config.
     */
    override fun isCampaignWithinTimeWindow( campaign: SmartHandoffCampaignConfig): Boolean {
        return isWithinTimeWindow(campaign)
    }

    override fun getSupportedDevices( campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
        // devices converted before a failure are kept
        val cloudDevices = mutableListOf<ScreenDeviceConfig>()
        try {
            for (config in campaign.supportedDevices) {
                cloudDevices.add(convertToScreenDeviceConfig(config))
            }
        } catch (e: Exception) {
            Logger.w(
                LOG_TAG,
                "Error converting supported devices: ${e.localizedMessage}"
            )
        }
        // When no device was converted, whether because the cloud list was empty or because the
        // first entry failed, the superclass devices are used instead; one converted entry is
        // enough to skip them.
        val supportedDevices = cloudDevices.ifEmpty { super.getSupportedDevices(campaign) }
        return supportedDevices
    }

    /**
     * Checks run in this order: date range, weekday, hour. The first failing check returns false,
     * and a check whose value is missing is skipped, so a campaign with no time settings counts as
     * within its window.
     */
    private fun isWithinTimeWindow( campaign: SmartHandoffCampaignConfig): Boolean {
        val timeConfig = campaign.targetingConfig.timeConfig
        val startDate = timeConfig.startDate.value
        val endDate = timeConfig.endDate.value

        // start and end dates should be ISO 8601 strings
        // let's check if the current date and time is within the range
        if (startDate != null && endDate != null) {
            try {
                val now = Instant.now()
                val start = Instant.parse(startDate)
                val end = Instant.parse(endDate)
                if (now.isBefore(start) || now.isAfter(end)) {
                    return false
                }
            } catch (e: Exception) {
                Logger.w(
                    LOG_TAG,
                    "Error parsing date range: ${e.localizedMessage}"
                )
                // A parse failure returns true at once, which also skips the weekday and hour
                // checks below.
                return true
            }
        }

        val dayOfWeek = timeConfig.dayOfWeek.value
        if (dayOfWeek != null && dayOfWeek.isNotEmpty()) {
            // java.time numbers the days 1 for Monday through 7 for Sunday, taken in the device's
            // default time zone, so a config list of 6 and 7 limits the campaign to weekends.
            val currentDayOfWeek = LocalDate.now().dayOfWeek.value
            if (currentDayOfWeek !in dayOfWeek) {
                return false
            }
        }

        val hourRange = timeConfig.hourRange.value
        if (hourRange != null) {
            // The hour is 0 to 23 and the range is inclusive on both ends: with a range of 9 to
            // 17, 17:45 passes because its hour is 17, and 18:00 fails.
            val currentHour = LocalTime.now().hour
            if (currentHour !in hourRange.first.toInt()..hourRange.second.toInt()) {
                return false
            }
        }

        return true
    }

    /**
     * Every field left unset in the cloud entry gets the empty string as its default.
     */
    private fun convertToScreenDeviceConfig(deviceConfig: SmartHandoffSupportedDeviceConfig): ScreenDeviceConfig {
        val screenDeviceConfig = ScreenDeviceConfig().apply {
            mDeviceType = deviceConfig.type.getValueOrDefault("")
            mAppName = deviceConfig.appName.getValueOrDefault("")
            mAppStoreId = deviceConfig.appStoreId.getValueOrDefault("")
            mDialName = deviceConfig.dialName.getValueOrDefault("")
            mTargetAppId = deviceConfig.targetAppId.getValueOrDefault("")
        }

        return screenDeviceConfig
    }

    /**
     * Only ConfigDBException is caught, so other exceptions from ConfigManager reach the caller.
     * Nothing here caches the result, so each flow getter does its own lookup.
     */
    private fun getSmartHandoffConfig(): SmartHandoffConfig? {
        return try {
            ConfigManager.getInstance().smartHandoffConfig()
        } catch (e: ConfigDBException) {
            Logger.w(
                LOG_TAG,
                "SmartHandoff Config not available: ${e.localizedMessage}"
            )
            null
        }
    }
}
