/*
 * Declares how smart handoff config is read: flow-wide switches, an indexed list of campaigns,
 * per-campaign fields and the screen devices a handoff can target. Every "app" accessor is a
 * default method that forwards to a campaign accessor, so an implementer only supplies the
 * campaign methods. Because of this forwarding, overriding a campaign method also changes its app
 * counterpart, as happens when a source rewrites creative titles. Some pairings are not one-to-one
 * by name: the app config name is the campaign id, and the image card texts come from the
 * device-selection texts.
 */
package tv.belsario.ui.config.smartHandoffSource

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig

/**
 * Source of smart handoff config values; the app accessors default to the campaign ones
 */
interface SmartHandoffConfigSource {
    fun isFlowEnabled(): Boolean
    fun getFlowMinimumGapInHours(): Int
    fun getCampaigns(): List<SmartHandoffCampaignConfig>
    fun getCampaignCount(): Int
    /**
     * The result is nullable, so callers that index into the campaigns must handle a null
     * campaign.
     */
    fun getCampaign(index: Int): SmartHandoffCampaignConfig?

    fun getApps(): List<SmartHandoffCampaignConfig> {
        return getCampaigns()
    }

    fun getAppCount(): Int {
        return getCampaignCount()
    }

    fun getApp(index: Int): SmartHandoffCampaignConfig? {
        return getCampaign(index)
    }

    fun getCampaignId(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignRank(campaign: SmartHandoffCampaignConfig): Int
    fun getCampaignAdvertiserAppName(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignAdvertiserAppId(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignDeeplink(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignCreativeLogoUrl(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignCreativeImageUrl(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignCreativeDeviceSelectionTitle(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignCreativeDeviceSelectionSubtitle(campaign: SmartHandoffCampaignConfig): String
    fun getCampaignFrequencyMinimumGapInDays(campaign: SmartHandoffCampaignConfig): Int
    fun isCampaignEnabled(campaign: SmartHandoffCampaignConfig): Boolean
    fun isCampaignWithinTimeWindow(campaign: SmartHandoffCampaignConfig): Boolean
    /**
     * An app's config name is its campaign id, not its advertiser app name.
     */
    fun getAppConfigName(app: SmartHandoffCampaignConfig): String {
        return getCampaignId(app)
    }

    fun getAppRank(app: SmartHandoffCampaignConfig): Int {
        return getCampaignRank(app)
    }

    fun getAppAppName(app: SmartHandoffCampaignConfig): String {
        return getCampaignAdvertiserAppName(app)
    }

    fun getAppCardImageCardLogoUrl(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeLogoUrl(app)
    }

    /**
     * The image card title and subtitle map to the device-selection texts, while the plain card
     * title and subtitle below map to the creative title and subtitle.
     */
    fun getAppCardImageCardTitle(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeDeviceSelectionTitle(app)
    }

    fun getAppCardImageCardSubtitle(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeDeviceSelectionSubtitle(app)
    }

    fun getAppCardImageUrl(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeImageUrl(app)
    }

    fun getAppCardTitle(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeTitle(app)
    }

    fun getAppCardSubtitle(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeSubtitle(app)
    }

    /**
     * The app gap uses the same days-based campaign frequency value; the flow-wide gap above is in
     * hours.
     */
    fun getAppFlowMinimumGapInDays(app: SmartHandoffCampaignConfig): Int {
        return getCampaignFrequencyMinimumGapInDays(app)
    }

    fun isAppFlowEnabled(app: SmartHandoffCampaignConfig): Boolean {
        return isCampaignEnabled(app)
    }

    /**
     * Handoff screen devices are taken per campaign through getSupportedDevices.
     */
    fun getHandoffScreenDevices(app: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
        return getSupportedDevices(app)
    }

    fun getSupportedDevices(campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig>
    fun getSupportedDeviceCount(campaign: SmartHandoffCampaignConfig): Int
    /**
     * Unlike getSupportedDeviceCount, this count and the indexed lookup below take no campaign.
     */
    fun getHandoffScreenDeviceCount(): Int
    fun getHandoffScreenDevice(index: Int): ScreenDeviceConfig?
}
