// A screen device as the home-OS API shows it to the host app, free of the SDK's device model.
package tv.belsario.homeos.discovery

data class HomeDevice(
    val deviceId: String,
    val deviceName: String?,
    val modelName: String?,
    val modelNumber: String?,
    val manufacturer: String?,
    val type: HomeDeviceType
)
