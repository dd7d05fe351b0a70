/*
 * Supplies fixed answers for every smart handoff setting, with no config lookup: the flow and all
 * campaigns are disabled, there are no campaigns or devices, counts are zero and index lookups
 * return null. Only the creative texts and the two gap values have non-empty defaults.
 */
package tv.belsario.ui.config.smartHandoffSource

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig

class DefaultSmartHandoffConfigSource : SmartHandoffConfigSource {
    override fun isFlowEnabled(): Boolean {
        return false
    }

    override fun getFlowMinimumGapInHours(): Int {
        // The gap between flows is 2 hours; the per-campaign gap in
        // getCampaignFrequencyMinimumGapInDays is also 2, but in days.
        return 2
    }

    override fun getCampaigns(): List<SmartHandoffCampaignConfig> {
        return emptyList()
    }

    override fun getCampaignCount(): Int {
        return 0
    }

    /**
     * The index is ignored, matching a getCampaignCount of 0, so any index yields null.
     */
    override fun getCampaign(index: Int): SmartHandoffCampaignConfig? {
        return null
    }

    override fun getCampaignId( campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignRank( campaign: SmartHandoffCampaignConfig): Int {
        return 0
    }

    override fun getCampaignAdvertiserAppName( campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignAdvertiserAppId( campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignDeeplink( campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignCreativeLogoUrl( campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignCreativeTitle( campaign: SmartHandoffCampaignConfig): String {
        return "Watch on your TV"
    }

    override fun getCampaignCreativeSubtitle( campaign: SmartHandoffCampaignConfig): String {
        return "Stream on your big screen"
    }

    override fun getCampaignCreativeImageUrl( campaign: SmartHandoffCampaignConfig): String {
        return ""
    }

    override fun getCampaignCreativeDeviceSelectionTitle( campaign: SmartHandoffCampaignConfig): String {
        // The <app_name> token is returned literally; nothing in this class replaces it.
        return "Get <app_name> on your TV"
    }

    override fun getCampaignCreativeDeviceSelectionSubtitle( campaign: SmartHandoffCampaignConfig): String {
        return "Select your TV to seamlessly install <app_name>"
    }

    override fun getCampaignFrequencyMinimumGapInDays( campaign: SmartHandoffCampaignConfig): Int {
        return 2
    }

    override fun isCampaignEnabled( campaign: SmartHandoffCampaignConfig): Boolean {
        // Campaigns are reported as disabled here even though isCampaignWithinTimeWindow returns
        // true, so this flag is what rules out every campaign.
        return false
    }

    override fun isCampaignWithinTimeWindow( campaign: SmartHandoffCampaignConfig): Boolean {
        return true
    }

    override fun getSupportedDevices( campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
        return emptyList()
    }

    /**
     * Kept at 0 to agree with the empty list from getSupportedDevices.
     */
    override fun getSupportedDeviceCount( campaign: SmartHandoffCampaignConfig): Int {
        return 0
    }

    /**
     * There are no handoff screen devices here, so getHandoffScreenDevice returns null for any
     * index.
     */
    override fun getHandoffScreenDeviceCount(): Int {
        return 0
    }

    override fun getHandoffScreenDevice(index: Int): ScreenDeviceConfig? {
        return null
    }
}
