/*
 * Names the cards in the stack. CardStatManager uses each name as a storage key, and ANY records
 * the latest card shown of any kind.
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
    PLAYER,
    UNEXTENDED_PLAYER,
    VIDEO_TRACK_SELECTION,
}
