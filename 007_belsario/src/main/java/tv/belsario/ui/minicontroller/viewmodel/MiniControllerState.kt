package tv.belsario.ui.minicontroller.viewmodel

/**
 * Enum for Mini Cast Bar state
 */
enum class MiniControllerState(val state: String) {
    /**
     * Each constant's state string equals its name.
     */
    INSTALLABLE_DEVICE_DISCOVERED("INSTALLABLE_DEVICE_DISCOVERED"),
    NOT_CONNECTED("NOT_CONNECTED"),
    CONNECTED("CONNECTED"),
    CASTING("CASTING")
}
