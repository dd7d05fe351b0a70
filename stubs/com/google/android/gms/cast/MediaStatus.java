// Stand-in for Google Play services Cast's com.google.android.gms.cast.MediaStatus: playback
// state of a receiver's media session, read from an entry of the "status" array of a MEDIA_STATUS
// message on the Cast media channel.
package com.google.android.gms.cast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Exposes player state, idle reason, position, volume, media and active tracks; unlike the public
 * class, it has no isMute, getPlaybackRate or getCustomData, and getMediaSessionId is
 * package-private.
 */
public final class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    /**
     * A playerState missing from this list, such as LOADING, becomes 0 here, whereas the public
     * class reports it as PLAYER_STATE_LOADING.
     */
    private static final String[] PLAYER_STATE_NAMES = {"UNKNOWN", "IDLE", "PLAYING", "PAUSED", "BUFFERING"};
    private static final String[] IDLE_REASON_NAMES = {"NONE", "FINISHED", "CANCELLED", "INTERRUPTED", "ERROR"};

    private final JSONObject mJson;
    private final long mMediaSessionId;
    private final int mPlayerState;
    private final int mIdleReason;
    private final long mStreamPosition;
    private final double mStreamVolume;
    private final MediaInfo mMediaInfo;
    private final long[] mActiveTrackIds;

    /**
     * The status in json; a status without "media" keeps the media of the previous one.
     */
    MediaStatus(JSONObject json, MediaInfo previousMediaInfo) {
        mJson = json;
        mMediaSessionId = json.optLong("mediaSessionId");
        mPlayerState = Math.max(0, Arrays.asList(PLAYER_STATE_NAMES).indexOf(json.optString("playerState")));
        mIdleReason = Math.max(0, Arrays.asList(IDLE_REASON_NAMES).indexOf(json.optString("idleReason")));
        mStreamPosition = Math.round(json.optDouble("currentTime", 0) * 1000);
        JSONObject volume = json.optJSONObject("volume");
        mStreamVolume = null != volume ? volume.optDouble("level", 0) : 0;
        JSONObject media = json.optJSONObject("media");
        mMediaInfo = null != media ? MediaInfo.fromJson(media) : previousMediaInfo;
        JSONArray activeTrackIds = json.optJSONArray("activeTrackIds");
        mActiveTrackIds = new long[null != activeTrackIds ? activeTrackIds.length() : 0];
        for (int i = 0; i < mActiveTrackIds.length; i++) {
            mActiveTrackIds[i] = activeTrackIds.optLong(i);
        }
    }

    long getMediaSessionId() {
        return mMediaSessionId;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    /**
     * In milliseconds.
     */
    public long getStreamPosition() {
        return mStreamPosition;
    }

    /**
     * From 0 to 1.
     */
    public double getStreamVolume() {
        return mStreamVolume;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public long[] getActiveTrackIds() {
        return mActiveTrackIds;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
