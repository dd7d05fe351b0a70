/*
 * Wraps a fallback config source and rewrites only the four creative text values: the title, the
 * subtitle and the two device-selection texts. Each override first takes the value from super,
 * then passes it through UiConfigTextEnricher together with a placeholder map built for that
 * campaign. The map is rebuilt on every call, so the device type and app name are read when the
 * text is requested. All other accessors are inherited unchanged.
 */
package tv.belsario.ui.config.smartHandoffSource

import android.content.Context

import java.util.HashMap

import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.source.UiConfigTextEnricher

/**
 * Config source that enriches its backing config source with text enrichment
 */
internal class EnrichedTextSmartHandoffConfigSource(
    fallback: SmartHandoffConfigSource?,
    val context: Context
) : AbstractSmartHandoffConfigSource(fallback) {
    /**
     * One enricher is created per source and bound to the same context used for the phone/tablet
     * check.
     */
    private val configTextEnricher = UiConfigTextEnricher(context)

    /**
     * Enrichment is applied to whatever super returns, so placeholders left in the fallback's text
     * are replaced here.
     */
    override fun getCampaignCreativeDeviceSelectionTitle(campaign: SmartHandoffCampaignConfig): String {
        val title = super.getCampaignCreativeDeviceSelectionTitle(campaign)
        return configTextEnricher.enrichText(title, getMap(campaign)).toString()
    }

    override fun getCampaignCreativeDeviceSelectionSubtitle(campaign: SmartHandoffCampaignConfig): String {
        val subtitle = super.getCampaignCreativeDeviceSelectionSubtitle(campaign)
        return configTextEnricher.enrichText(subtitle, getMap(campaign)).toString()
    }

    override fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String {
        val title = super.getCampaignCreativeTitle(campaign)
        return configTextEnricher.enrichText(title, getMap(campaign)).toString()
    }

    override fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String {
        val subtitle = super.getCampaignCreativeSubtitle(campaign)
        return configTextEnricher.enrichText(subtitle, getMap(campaign)).toString()
    }

    /**
     * Create a replacement map that is used to replace textual substrings in the config response
     * with their real text values
     */
    private fun getMap(campaign: SmartHandoffCampaignConfig): HashMap<String, String> {
        // Keys are the literal placeholder tokens, angle brackets included, that the enricher
        // looks for in the config text.
        val replaceTextMap = HashMap<String, String>()
        replaceTextMap["<remote_device_screen_type>"] = getRemoteDeviceScreenType()
        // The app name comes from the non-overridden accessor, so the value inserted here is never
        // enriched itself.
        replaceTextMap["<app_name>"] = getCampaignAdvertiserAppName(campaign)
        return replaceTextMap
    }

    private fun getRemoteDeviceScreenType(): String {
        // Yields exactly two values: "phone" when UiUtils.isPhone is true for this context,
        // otherwise "tablet".
        return if (UiUtils.isPhone(context)) "phone" else "tablet"
    }
}
