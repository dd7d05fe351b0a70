// The playback part of a sync message: video, status, times (ms), volume (0-100), tracks and what
// the player lets the phone do.
package tv.belsario.sync.message;

public interface ISyncVideoStatus {

    String getGUID();

    String getVideoStatus();

    long getVideoDuration();

    long getVideoPosition();

    long getVolumeLevel();

    SyncTextTrackStatus getClosedCaptions();

    SyncAudioTrackStatus getAudioTracks();

    boolean mayPlayPause();

    boolean maySeekForward();

    boolean maySeekBackward();

    boolean mayShowCaptions();

    boolean mayAdjustVolume();
}
