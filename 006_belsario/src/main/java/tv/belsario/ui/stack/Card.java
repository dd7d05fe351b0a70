/*
 * Names the cards whose show times CardStatManager records; ANY holds the time of the latest show
 * of any card.
 */
package tv.belsario.ui.stack;

public enum Card {
    UNKNOWN,
    ANY,
    CAST_INTRODUCTION,
    SMART_INSTALL,
    SMART_HANDOFF,
    MULTI_DEVICE_SMART_INSTALL,
    GUIDED_APP_INSTALL,
    FINDING_DEVICE,
    DEVICE_SELECTION,
    PAIRING,
    MANUAL_APP_INSTALL,
    APP_INSTALL,
    DEVICE_STATUS,
    SMART_HANDOFF_DEVICE_STATUS,
    SMART_HANDOFF_COMPLETION,
    PLAYER,
    UNEXTENDED_PLAYER,
    VIDEO_TRACK_SELECTION,

}
