// Kind of receiver app a screen device config targets (ScreenDeviceConfig "targetAppType").
package tv.belsario.config.api;

public enum TargetAppType {
    /** A plain receiver app. */
    RECEIVER,
    /** A receiver app that hosts applets; its controller is wrapped in an AppletController. */
    RECEIVER_WITH_APPLETS
}
