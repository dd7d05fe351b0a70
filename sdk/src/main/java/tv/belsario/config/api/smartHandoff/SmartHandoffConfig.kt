// The cloud config's "smartHandoff" section: the feature switch, the texts and timeouts of its
// cards, and its campaigns. Leaves are ConfigValues, empty when the JSON holds no such value.
package tv.belsario.config.api.smartHandoff

import org.json.JSONObject
import tv.belsario.config.api.ConfigValue
import tv.belsario.config.controller.JSONReadHelper

/**
 * isEnabled is empty, not false, when "isEnabled" is missing, so the caller's getValueOrDefault
 * decides whether an unset switch means on or off.
 */
class SmartHandoffConfig(json: JSONObject) {
    val isEnabled: ConfigValue<Boolean> = JSONReadHelper.readBoolean(json, "isEnabled")
    /**
     * Never null: a config without "uiConfig" still yields a UiConfig whose nested configs all
     * read empty. campaignConfigs below differs on purpose of its type, being null when
     * "campaigns" is absent.
     */
    val uiConfig = UiConfig(json.childObject("uiConfig"))

    /** "campaigns"; null when the config has no such list. */
    val campaignConfigs: List<SmartHandoffCampaignConfig>? = json.optJSONArray("campaigns")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { SmartHandoffCampaignConfig(it) }
    }

    /**
     * Full key paths nest through these classes, e.g.
     * "uiConfig.cardConfig.deviceSelectionConfig.title" feeds DeviceSelectionConfig.title.
     */
    class UiConfig(json: JSONObject) {
        val cardConfig = CardConfig(json.childObject("cardConfig"))
        val flowConfig = FlowConfig(json.childObject("flowConfig"))
    }

    /**
     * Each of the three card sections is built eagerly from its own child object, so a missing one
     * costs only an empty JSONObject.
     */
    class CardConfig(json: JSONObject) {
        val deviceSelectionConfig = DeviceSelectionConfig(json.childObject("deviceSelectionConfig"))
        val deviceStatusConfig = DeviceStatusConfig(json.childObject("deviceStatusConfig"))
        val appInstallConfig = AppInstallConfig(json.childObject("appInstallConfig"))
    }

    /**
     * The noDevices texts are separate keys from title and subtitle, so leaving them unset does
     * not fall back to the other pair here.
     */
    class DeviceSelectionConfig(json: JSONObject) {
        val title: ConfigValue<String> = JSONReadHelper.readString(json, "title")
        val subtitle: ConfigValue<String> = JSONReadHelper.readString(json, "subtitle")
        val noDevicesTitle: ConfigValue<String> = JSONReadHelper.readString(json, "noDevicesTitle")
        val noDevicesSubtitle: ConfigValue<String> = JSONReadHelper.readString(json, "noDevicesSubtitle")
    }

    /**
     * All three texts are independent strings. Any of them can be empty while the others are set.
     */
    class DeviceStatusConfig(json: JSONObject) {
        val launchingText: ConfigValue<String> = JSONReadHelper.readString(json, "launchingText")
        val launchedText: ConfigValue<String> = JSONReadHelper.readString(json, "launchedText")
        val nowPlayingText: ConfigValue<String> = JSONReadHelper.readString(json, "nowPlayingText")
    }

    /**
     * The only key read under "appInstallConfig" is "successConfig". The title and subtitle come
     * from "uiConfig.cardConfig.appInstallConfig.successConfig".
     */
    class AppInstallConfig(json: JSONObject) {
        val successConfig = SuccessConfig(json.childObject("successConfig"))
    }

    class SuccessConfig(json: JSONObject) {
        val title: ConfigValue<String> = JSONReadHelper.readString(json, "title")
        val subtitle: ConfigValue<String> = JSONReadHelper.readString(json, "subtitle")
    }

    /**
     * Each timeout is an integer read as-is. No unit conversion, range check or default happens
     * here, so 0 or a negative number reaches the caller unchanged.
     */
    class FlowConfig(json: JSONObject) {
        val installedStatusAutoDismissTimeoutSeconds: ConfigValue<Int> =
            JSONReadHelper.readInteger(json, "installedStatusAutoDismissTimeoutSeconds")
        val launchedStatusAutoDismissTimeoutSeconds: ConfigValue<Int> =
            JSONReadHelper.readInteger(json, "launchedStatusAutoDismissTimeoutSeconds")
        val deepLinkedStatusAutoDismissTimeoutSeconds: ConfigValue<Int> =
            JSONReadHelper.readInteger(json, "deepLinkedStatusAutoDismissTimeoutSeconds")
    }
}

/** The child object under key, or an empty one. */
internal fun JSONObject.childObject(key: String): JSONObject = optJSONObject(key) ?: JSONObject()
