// Kind of a HomeDevice. Each constant is named like the SDK device type whose config name (the
// type's name in lower case) it stands for; other config names, test devices too, map to UNKNOWN.
package tv.belsario.homeos.discovery

enum class HomeDeviceType {
    ANDROID,
    APPLETV,
    CHROMECAST,
    FIRETV,
    LG_NETCAST,
    LG_WEBOS,
    ROKU,
    SAMSUNGTV_SMART,
    SAMSUNGTV_TIZEN,
    SONY_ANDROID_TV,
    SONY_BDP,
    SONYTV_2014,
    VERIZON_STREAM_TV,
    VIZIO,
    VIZIO_SMARTCAST,
    XBOX_ONE,
    UNKNOWN;

    companion object {
        /**
         * Matches the config name case-insensitively: "roku" gives ROKU.
         */
        fun ofValue(configName: String?): HomeDeviceType =
            values().firstOrNull { it.name.equals(configName, ignoreCase = true) } ?: UNKNOWN
    }
}
