package tv.belsario.ui.castbar.viewmodel

/**
 * Declaration order is not connection order (CONNECTED precedes CONNECTING), so ordinal
 * comparisons do not track progress.
 */
enum class CastBarState(val state: String) {

    // No device to connect on the current network
    NO_DEVICE_AVAILABLE("NO_DEVICE_AVAILABLE"),

    // Devices available on the current network, but not connected to
    NOT_CONNECTED("NOT_CONNECTED"),

    // SDK is connected to the device and is not playing content on the device (yet)
    CONNECTED("CONNECTED"),

    // SDK is the process of connecting to the device
    CONNECTING("CONNECTING"),

    // SDK is connected to the device and is playing content
    PLAYING("PLAYING");

}
