package tv.belsario.api.session;

import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The status of the video. It is captured when an event notifies a change of the video.
 */
public class VideoStatus {

  /**
   * Player states.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface PlayerState {}

  /**
   * Values run from 0 to 9. getPlayerStateString maps any value outside this range to "Idle".
   */
  public static final int PLAYER_STATE_IDLE = 0;
  public static final int PLAYER_STATE_STARTED = 1;
  public static final int PLAYER_STATE_PLAYING = 2;
  public static final int PLAYER_STATE_PAUSED = 3;
  public static final int PLAYER_STATE_BUFFERING = 4;
  public static final int PLAYER_STATE_LOADING = 5;
  public static final int PLAYER_STATE_ERROR = 6;
  public static final int PLAYER_STATE_STOPPED = 7;
  public static final int PLAYER_STATE_ENDED = 8;
  public static final int PLAYER_STATE_STOPPED_ON_DISCONNECT = 9;

  // Public APIs

  // Current content ID (aka video ID) for the video
  public String getGuid() {
    return mGuid;
  }

  // Title for the video
  public String getTitle() {
    return mTitle;
  }

  // Sub-Title for the video
  public String getSubTitle() {
    return mSubTitle;
  }

  // Image URL for the video
  public String getImageUrl() {
    return mImageUrl;
  }

  // Current position of the content playback
  public long getStreamPosition() {
    return mStreamPosition;
  }

  // Duration of the content playback
  public long getStreamDuration() {
    return mStreamDuration;
  }

  // Current position of the ad
  public long getAdPosition() {
    return mAdPosition;
  }

  // Current duration of the ad
  public long getAdDuration() {
    return mAdDuration;
  }

  // Is the video source live video stream
  public boolean isStreamLive() {
    return mIsStreamLive;
  }

  // Is the video content DVR supported
  public boolean isDVRSupported() {
    return mIsDVRSupported;
  }

  // Flag to track whether current video being played is an Ad.
  public boolean isAdPlaying() {
    return mIsAdPlaying;
  }

  // Get the player state
  public @PlayerState int getPlayerState() {
    return mPlayerState;
  }

  /**
   *
   * Get the text track status
   *
   * @deprecated
   * Use {@link VideoStatus#getVideoTracksStatus()} to get text and audio tracks status during player updates.
   */
  @Deprecated
  @Nullable
  public VideoTrackStatus getVideoTrackStatus() {
    // Returns null if there is no track list or no entry whose first available track has type 1.
    // Entries with a null or empty available-track list are skipped, and only the first track of
    // each list decides its type.
    if (null == mTracksStatus) {
      return null;
    }

    VideoTrackStatus textTrackStatus = null;
    for (VideoTrackStatus trackStatus: mTracksStatus) {
      if (null != trackStatus.getAvailableTracks() && !trackStatus.getAvailableTracks().isEmpty()) {
        // Type 1 is the text track type
        if (trackStatus.getAvailableTracks().get(0).getType() == 1) {
          textTrackStatus = trackStatus;
          break;
        }
      }
    }

    return textTrackStatus;
  }

  /**
   * Get the video tracks status updates
   */
  @Nullable
  public ArrayList<VideoTrackStatus> getVideoTracksStatus() {
    // This is the internal list, so a caller's changes are seen by every holder of this status.
    return mTracksStatus;
  }

  // Private helpers

  private String mGuid;
  private String mTitle;
  private String mSubTitle;
  private String mImageUrl;
  private long mStreamPosition;
  private long mStreamDuration;
  private long mAdPosition;
  private long mAdDuration;
  private boolean mIsStreamLive;
  private boolean mIsDVRSupported;
  private int mPlayerState;
  private boolean mIsAdPlaying;

  private ArrayList<VideoTrackStatus> mTracksStatus;

  /**
   * An empty status has blank strings, zero times, the idle state and an empty, non-null track
   * list. VideoClient returns this when no video is current.
   */
  VideoStatus() {

    mGuid = "";
    mTitle = "";
    mSubTitle = "";
    mImageUrl = "";
    mStreamPosition = 0;
    mStreamDuration = 0;
    mAdPosition = 0;
    mAdDuration = 0;
    mIsStreamLive = false;
    mIsDVRSupported = false;
    mPlayerState = PLAYER_STATE_IDLE;
    mIsAdPlaying = false;
    mTracksStatus = new ArrayList<>();
  }

  /**
   * The track list is stored as given, not copied.
   */
  VideoStatus(String guid, String title, String subTitle,
              String imageUrl, long streamPosition, long streamDuration, long adPosition,
              long adDuration, boolean isStreamLive, boolean isDVRSupported,
              @PlayerState int playerState, boolean isAdPlaying, ArrayList<VideoTrackStatus> tracksStatus) {
    mGuid = guid;
    mTitle = title;
    mSubTitle = subTitle;
    mImageUrl = imageUrl;
    mStreamPosition = streamPosition;
    mStreamDuration = streamDuration;
    mAdPosition = adPosition;
    mAdDuration = adDuration;
    mIsStreamLive = isStreamLive;
    mIsDVRSupported = isDVRSupported;
    mPlayerState = playerState;
    mIsAdPlaying = isAdPlaying;
    mTracksStatus = tracksStatus;
  }


  private String getPlayerStateString() {
    switch (mPlayerState) {
      case PLAYER_STATE_IDLE:
        return "Idle";
      case PLAYER_STATE_STARTED:
        return "Started";
      case PLAYER_STATE_PLAYING:
        return "Playing";
      case PLAYER_STATE_PAUSED:
        return "Paused";
      case PLAYER_STATE_BUFFERING:
        return "Buffering";
      case PLAYER_STATE_LOADING:
        return "Loading";
      case PLAYER_STATE_ERROR:
        return "Error";
      case PLAYER_STATE_STOPPED:
        return "Stopped";
      case PLAYER_STATE_ENDED:
        return "Ended";
      case PLAYER_STATE_STOPPED_ON_DISCONNECT:
        return "Stopped_On_Disconnect";
      default:
        return "Idle";
    }

  }

  @Override
  public String toString() {
    // Locale.US keeps the number formatting the same on every device. Labels are left-aligned to
    // 20 characters, and title, subtitle and image URL are not printed.
    return String.format(Locale.US, "%-20s: %s\n%-20s: %d\n%-20s: %d\n%-20s: %d\n%-20s: %d\n%-20s: %s\n%-20s: %s\n%-20s: %s\n%-20s: %s\n%-20s: %s", "Guid", mGuid, "Stream position",
        mStreamPosition, "Stream duration", mStreamDuration, "Ad position", mAdPosition, "Ad duration", mAdDuration, "Is live stream", mIsStreamLive, "Is DVR supported",
        mIsDVRSupported, "Player state", getPlayerStateString(), "Is ad playing", mIsAdPlaying, "Track status", mTracksStatus);
  }
}
