// One smart-handoff campaign of the cloud config ("smartHandoff.campaigns[]"): its id and rank,
// the creative shown on the card, the target app with the devices it runs on, and when and how
// often the card may show.
package tv.belsario.config.api.smartHandoff

import org.json.JSONObject
import tv.belsario.config.api.ConfigValue
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.controller.JSONReadHelper

/**
 * Every nested section gets its JSON through childObject, so a missing or non-object section
 * becomes an empty JSONObject. That means a campaign with only {"id": "a"} still builds a full
 * tree, and every leaf below reads as an empty ConfigValue instead of throwing. The whole tree is
 * parsed once, here, and the source JSON is not kept as a field.
 */
class SmartHandoffCampaignConfig(json: JSONObject) {
    val id: ConfigValue<String> = JSONReadHelper.readString(json, "id")
    /**
     * Left as a ConfigValue, so a campaign without "rank" can be told apart from one ranked 0.
     * Callers pick the fallback with getValueOrDefault.
     */
    val rank: ConfigValue<Int> = JSONReadHelper.readInteger(json, "rank")
    val creativeConfig = CreativeConfig(json.childObject("creativeConfig"))
    val targetApp = TargetApp(json.childObject("targetApp"))
    val targetingConfig = TargetingConfig(json.childObject("targetingConfig"))

    class CreativeConfig(json: JSONObject) {
        val title: ConfigValue<String> = JSONReadHelper.readString(json, "title")
        val subtitle: ConfigValue<String> = JSONReadHelper.readString(json, "subtitle")
        val imageUrl: ConfigValue<String> = JSONReadHelper.readString(json, "imageUrl")
        val videoConfig = VideoConfig(json.childObject("videoConfig"))
    }

    class VideoConfig(json: JSONObject) {
        val deeplink: ConfigValue<String> = JSONReadHelper.readString(json, "deeplink")
        val title: ConfigValue<String> = JSONReadHelper.readString(json, "title")
        val imageUrl: ConfigValue<String> = JSONReadHelper.readString(json, "imageUrl")
    }

    class TargetApp(json: JSONObject) {
        val appName: ConfigValue<String> = JSONReadHelper.readString(json, "appName")
        val appId: ConfigValue<String> = JSONReadHelper.readString(json, "appId")
        val appIconUrl: ConfigValue<String> = JSONReadHelper.readString(json, "appIconUrl")
        val appLogoUrl: ConfigValue<String> = JSONReadHelper.readString(json, "appLogoUrl")

        /** "targetedDevices": screen device configs, each naming its type in "deviceType". */
        val targetedDevices: List<ScreenDeviceConfig> = json.optJSONArray("targetedDevices")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
                // Non-object entries were already dropped by mapNotNull. An object without
                // "deviceType" still becomes a config, with deviceType "" (readString's default in
                // ScreenDeviceConfig). Example: [{"deviceType": "roku", "appName": "X"}, 5] gives
                // one config of type "roku" whose other fields are read from that same object.
                ScreenDeviceConfig(JSONReadHelper.readString(it, "deviceType").getValueOrDefault(""), it)
            }
        } ?: emptyList()

        /**
         * The keys sit two levels down, at "targetApp.syncInfo.pubnubChannelKeys". A missing level
         * at either step gives empty pubKey, subKey and encryptionKey values.
         */
        val syncInfo = SyncInfo(json.childObject("syncInfo"))
    }

    class SyncInfo(json: JSONObject) {
        val pubnubChannelKeys = PubnubChannelKeys(json.childObject("pubnubChannelKeys"))
    }

    class PubnubChannelKeys(json: JSONObject) {
        val pubKey: ConfigValue<String> = JSONReadHelper.readString(json, "pubKey")
        val subKey: ConfigValue<String> = JSONReadHelper.readString(json, "subKey")
        val encryptionKey: ConfigValue<String> = JSONReadHelper.readString(json, "encryptionKey")
    }

    /**
     * Parsed from "targetingConfig". Each field stays empty when its key is absent, so a campaign
     * can leave any of the time window or the gap unset.
     */
    class TargetingConfig(json: JSONObject) {
        /** Epoch milliseconds. */
        val startTime: ConfigValue<Long> = JSONReadHelper.readLong(json, "startTime")
        /**
         * Read with readLong like startTime. A value that does not fit the expected type is left
         * for JSONReadHelper to judge, and callers see only the resulting ConfigValue.
         */
        val endTime: ConfigValue<Long> = JSONReadHelper.readLong(json, "endTime")
        /**
         * A whole number of days read with readInteger. It is empty when unset, and nothing here
         * enforces a minimum or treats zero specially.
         */
        val minimumGapInDays: ConfigValue<Int> = JSONReadHelper.readInteger(json, "minimumGapInDays")
    }
}
