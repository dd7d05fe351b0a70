// Stand-in for Google Play services Cast's com.google.android.gms.cast.RemoteMediaPlayer: the
// sender side of the Cast media channel. It sends each command as a JSON message on the media
// namespace through Cast.CastApi, and keeps the last MEDIA_STATUS the receiver sent, telling its
// listener of each one.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {

        void onStatusUpdated();
    }

    private OnStatusUpdatedListener mOnStatusUpdatedListener;
    private MediaStatus mMediaStatus;
    private long mRequestId;

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mOnStatusUpdatedListener = listener;
    }

    /**
     * The receiver's last status, or null before any or when it has no media session.
     */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public PendingResult<Status> requestStatus(GoogleApiClient client) {
        return send(client, "GET_STATUS", false);
    }

    /**
     * Loads the media, playing it from position (ms) when autoplay is set.
     */
    public PendingResult<Status> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long position) {
        try {
            return send(client, "LOAD", false, "media", mediaInfo.toJson(), "autoplay", autoplay, "currentTime", position / 1000.0);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot write " + mediaInfo, e);
        }
    }

    public PendingResult<Status> play(GoogleApiClient client) {
        return send(client, "PLAY", true);
    }

    public PendingResult<Status> pause(GoogleApiClient client) {
        return send(client, "PAUSE", true);
    }

    public PendingResult<Status> stop(GoogleApiClient client) {
        return send(client, "STOP", true);
    }

    /**
     * Seeks to position (ms).
     */
    public PendingResult<Status> seek(GoogleApiClient client, long position) {
        return send(client, "SEEK", true, "currentTime", position / 1000.0);
    }

    public PendingResult<Status> setActiveMediaTracks(GoogleApiClient client, long[] trackIds) {
        JSONArray ids = new JSONArray();
        for (long trackId : trackIds) {
            ids.put(trackId);
        }
        return send(client, "EDIT_TRACKS_INFO", true, "activeTrackIds", ids);
    }

    /**
     * Sends a request of the type with the given fields, on the receiver's current media session
     * when onSession is set.
     */
    private synchronized PendingResult<Status> send(GoogleApiClient client, String type, boolean onSession, Object... fields) {
        JSONObject request = new JSONObject();
        try {
            request.put("type", type).put("requestId", ++mRequestId);
            if (onSession) {
                request.put("mediaSessionId", null != mMediaStatus ? mMediaStatus.getMediaSessionId() : 0);
            }
            for (int i = 0; i < fields.length; i += 2) {
                request.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot write " + type, e);
        }
        return Cast.CastApi.sendMessage(client, NAMESPACE, request.toString());
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        JSONArray status;
        try {
            JSONObject json = new JSONObject(message);
            if (!"MEDIA_STATUS".equals(json.optString("type"))) {
                return;
            }
            status = json.getJSONArray("status");
        } catch (JSONException e) {
            return;
        }
        JSONObject entry = status.optJSONObject(0);
        mMediaStatus = null != entry ? new MediaStatus(entry, null != mMediaStatus ? mMediaStatus.getMediaInfo() : null) : null;
        if (null != mOnStatusUpdatedListener) {
            mOnStatusUpdatedListener.onStatusUpdated();
        }
    }
}
