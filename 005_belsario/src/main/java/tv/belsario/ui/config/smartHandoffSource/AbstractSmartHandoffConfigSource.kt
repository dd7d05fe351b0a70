/*
 * Gives every SmartHandoffConfigSource getter a body that hands the call to an optional fallback
 * source, so sources can be chained and a subclass overrides only the values it owns. A call goes
 * down the chain until a source answers it itself. If the chain ends with a null fallback, fixed
 * defaults apply: false flags, zero counts and ranks, empty lists and strings, a two-hour flow
 * gap, null for indexed lookups and true for the time window. The fallback reference is the only
 * state held.
 */
package tv.belsario.ui.config.smartHandoffSource

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig

/**
 * Base class for other sources.
 * Each value is taken from the fallback source, or a default when there is no fallback.
 */
abstract class AbstractSmartHandoffConfigSource(private val fallback: SmartHandoffConfigSource?): SmartHandoffConfigSource {
    /**
     * Defaults to false, so the flow stays off unless some source in the chain turns it on.
     */
    override fun isFlowEnabled(): Boolean = fallback?.isFlowEnabled() ?: false
    /**
     * The default of 2 applies only when fallback is null; any Int the fallback returns, including
     * 0, is passed through unchanged.
     */
    override fun getFlowMinimumGapInHours(): Int = fallback?.getFlowMinimumGapInHours() ?: 2
    override fun getCampaigns(): List<SmartHandoffCampaignConfig> = fallback?.getCampaigns() ?: emptyList()
    /**
     * Read from the fallback on its own rather than from getCampaigns().size, so a subclass that
     * overrides only getCampaigns still reports the fallback's count. The same holds for
     * getSupportedDeviceCount and getHandoffScreenDeviceCount.
     */
    override fun getCampaignCount(): Int = fallback?.getCampaignCount() ?: 0

    /**
     * Returns null both when there is no fallback and when the fallback itself gives null; no
     * bounds check is done here, so the index range is whatever the fallback enforces.
     */
    override fun getCampaign(index: Int): SmartHandoffCampaignConfig? = fallback?.getCampaign(index)

    override fun getCampaignId(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignId(campaign) ?: ""

    override fun getCampaignRank(campaign: SmartHandoffCampaignConfig): Int =
        fallback?.getCampaignRank(campaign) ?: 0

    override fun getCampaignAdvertiserAppName(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignAdvertiserAppName(campaign) ?: ""

    override fun getCampaignAdvertiserAppId(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignAdvertiserAppId(campaign) ?: ""

    override fun getCampaignDeeplink(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignDeeplink(campaign)?: ""

    override fun getCampaignCreativeLogoUrl(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignCreativeLogoUrl(campaign) ?: ""

    override fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignCreativeTitle(campaign) ?: ""

    override fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignCreativeSubtitle(campaign) ?: ""

    override fun getCampaignCreativeImageUrl(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignCreativeImageUrl(campaign) ?: ""

    override fun getCampaignCreativeDeviceSelectionTitle(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignCreativeDeviceSelectionTitle(campaign) ?: ""

    override fun getCampaignCreativeDeviceSelectionSubtitle(campaign: SmartHandoffCampaignConfig): String =
        fallback?.getCampaignCreativeDeviceSelectionSubtitle(campaign) ?: ""

    override fun getCampaignFrequencyMinimumGapInDays(campaign: SmartHandoffCampaignConfig): Int =
        fallback?.getCampaignFrequencyMinimumGapInDays(campaign) ?: 0

    override fun isCampaignEnabled(campaign: SmartHandoffCampaignConfig): Boolean =
        fallback?.isCampaignEnabled(campaign) ?: false

    /**
     * Defaults to true, unlike isCampaignEnabled, so with no fallback the time-window check alone
     * passes while isCampaignEnabled still reports false.
     */
    override fun isCampaignWithinTimeWindow(campaign: SmartHandoffCampaignConfig): Boolean =
        fallback?.isCampaignWithinTimeWindow(campaign) ?: true

    override fun getSupportedDevices(campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> =
        fallback?.getSupportedDevices(campaign) ?: emptyList()

    override fun getSupportedDeviceCount(campaign: SmartHandoffCampaignConfig): Int =
        fallback?.getSupportedDeviceCount(campaign) ?: 0

    override fun getHandoffScreenDeviceCount(): Int = fallback?.getHandoffScreenDeviceCount() ?: 0

    /**
     * Like getCampaign, yields null with no fallback, matching getHandoffScreenDeviceCount, which
     * returns 0 in that case.
     */
    override fun getHandoffScreenDevice(index: Int): ScreenDeviceConfig? =
        fallback?.getHandoffScreenDevice(index)

}
