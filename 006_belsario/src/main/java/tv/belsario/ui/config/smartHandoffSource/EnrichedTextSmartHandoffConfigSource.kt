/*
 * Wraps another smart handoff source and rewrites its display texts by passing each one through
 * UiConfigTextEnricher with a map of placeholder tokens. The global screen texts use a map holding
 * only `<remote_device_screen_type>`. The campaign creative title and subtitle also get
 * `<app_name>` and `<video_title>`, both taken from that same campaign. Each value is first read
 * through the superclass, which is built with the fallback. The maps are rebuilt and the device
 * type is checked again on every read, so nothing is cached.
 */
package tv.belsario.ui.config.smartHandoffSource

import android.content.Context
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.source.UiConfigTextEnricher

internal class EnrichedTextSmartHandoffConfigSource(
    fallback: SmartHandoffConfigSource?,
    val context: Context
) : AbstractSmartHandoffConfigSource(fallback) {

    /**
     * Built once from the context and reused for every text read.
     */
    private val configTextEnricher = UiConfigTextEnricher(context)

    override val deviceSelectionTitle: String
        get() = super.deviceSelectionTitle.let {
            // toString turns the enricher's result into the plain String the interface requires.
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override val deviceSelectionSubtitle: String
        get() = super.deviceSelectionSubtitle.let {
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override val deviceSelectionNoDevicesTitle: String
        get() = super.deviceSelectionNoDevicesTitle.let {
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override val deviceSelectionNoDevicesSubtitle: String
        get() = super.deviceSelectionNoDevicesSubtitle.let {
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override val deviceStatusLaunchingText: String
        get() = super.deviceStatusLaunchingText.let {
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override val deviceStatusLaunchedText: String
        get() = super.deviceStatusLaunchedText.let {
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override val deviceStatusNowPlayingText: String
        get() = super.deviceStatusNowPlayingText.let {
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override val appInstallSuccessTitle: String
        get() = super.appInstallSuccessTitle.let {
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override val appInstallSuccessSubtitle: String
        get() = super.appInstallSuccessSubtitle.let {
            configTextEnricher.enrichText(it, getGlobalMap()).toString()
        }

    override fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String {
        return super.getCampaignCreativeTitle(campaign).let {
            // Uses the campaign map rather than the global one, so the creative texts can also
            // name the target app and video.
            configTextEnricher.enrichText(it, getCampaignMap(campaign)).toString()
        }
    }

    override fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String {
        return super.getCampaignCreativeSubtitle(campaign).let {
            configTextEnricher.enrichText(it, getCampaignMap(campaign)).toString()
        }
    }

    /**
     * Keys are the literal tokens, angle brackets included. Values come from this object's own
     * getters, so a fallback's app name and video title flow into the creative text. Neither
     * getter is enriched itself.
     */
    private fun getCampaignMap(campaign: SmartHandoffCampaignConfig): HashMap<String, String> {
        val replaceTextMap = HashMap<String, String>()
        replaceTextMap["<remote_device_screen_type>"] =
            getRemoteDeviceScreenType()
        replaceTextMap["<app_name>"] = getCampaignTargetAppName(campaign)
        replaceTextMap["<video_title>"] = getCampaignVideoTitle(campaign)
        return replaceTextMap
    }

    private fun getGlobalMap(): HashMap<String, String> {
        val replaceTextMap = HashMap<String, String>()
        replaceTextMap["<remote_device_screen_type>"] =
            getRemoteDeviceScreenType()
        return replaceTextMap
    }

    private fun getRemoteDeviceScreenType(): String {
        // Any device for which UiUtils.isPhone is false is called "tablet", including screens that
        // are neither.
        return if (UiUtils.isPhone(context)) "phone" else "tablet"
    }
}
