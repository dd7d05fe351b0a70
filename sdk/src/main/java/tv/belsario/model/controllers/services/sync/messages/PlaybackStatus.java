// Playback state of a video or ad, named as the sync protocol's status strings.
package tv.belsario.model.controllers.services.sync.messages;

public enum PlaybackStatus {
    UNKNOWN,
    STARTED,
    LOADING,
    PLAYING,
    PAUSED_BY_USER,
    PAUSED_BY_AD,
    BUFFERING,
    INTERRUPTED,
    FINISHED,
    FAILED,
    STOPPED_ON_DISCONNECT
}
