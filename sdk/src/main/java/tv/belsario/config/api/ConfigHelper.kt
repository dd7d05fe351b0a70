// Predicates over the fetched screen device configs.
package tv.belsario.config.api

class ConfigHelper {
    companion object {
        /**
         * True when the config of this device type targets a receiver app with applets. A device
         * type without config is false.
         */
        fun isTargetAppReceiverWithApplets(configName: String?): Boolean {
            if (configName == null) return false
            val config = ConfigManager.getInstance().getScreenDeviceConfig(configName)
            return config?.mTargetAppType == TargetAppType.RECEIVER_WITH_APPLETS
        }
    }
}
