// Stand-in for Google Play services Cast's com.google.android.gms.cast.MediaInfo: description of
// a media item a receiver loads, built with MediaInfo.Builder. On the Cast media channel it is the
// "media" object of a LOAD request and of the receiver's MEDIA_STATUS.
package com.google.android.gms.cast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offers getters for stream type, metadata, tracks, custom data and duration only; unlike the
 * public class, it has no getContentId or getContentType.
 */
public final class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private static final String[] STREAM_TYPE_NAMES = {"NONE", "BUFFERED", "LIVE"};

    private final String mContentId;
    private int mStreamType;
    private String mContentType;
    private MediaMetadata mMetadata;
    private List<MediaTrack> mMediaTracks;
    private JSONObject mCustomData;
    /**
     * In milliseconds, as the receiver reports it; 0 when it gives none.
     */
    private long mStreamDuration;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public List<MediaTrack> getMediaTracks() {
        return mMediaTracks;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (int i = 0; null != mMediaTracks && i < mMediaTracks.size(); i++) {
            tracks.put(mMediaTracks.get(i).toJson());
        }
        return new JSONObject()
                .put("contentId", mContentId)
                .put("streamType", STREAM_TYPE_NAMES[mStreamType])
                .putOpt("contentType", mContentType)
                .putOpt("metadata", null != mMetadata ? mMetadata.toJson() : null)
                .put("tracks", tracks)
                .putOpt("customData", mCustomData);
    }

    static MediaInfo fromJson(JSONObject json) {
        MediaInfo mediaInfo = new MediaInfo(json.optString("contentId"));
        mediaInfo.mStreamType = Math.max(0, Arrays.asList(STREAM_TYPE_NAMES).indexOf(json.optString("streamType")));
        mediaInfo.mContentType = json.optString("contentType", null);
        JSONObject metadata = json.optJSONObject("metadata");
        mediaInfo.mMetadata = null != metadata ? MediaMetadata.fromJson(metadata) : null;
        JSONArray tracks = json.optJSONArray("tracks");
        mediaInfo.mMediaTracks = new ArrayList<>();
        for (int i = 0; null != tracks && i < tracks.length(); i++) {
            mediaInfo.mMediaTracks.add(MediaTrack.fromJson(tracks.optJSONObject(i)));
        }
        mediaInfo.mCustomData = json.optJSONObject("customData");
        mediaInfo.mStreamDuration = Math.round(json.optDouble("duration", 0) * 1000);
        return mediaInfo;
    }

    public static class Builder {

        private final MediaInfo mMediaInfo;

        public Builder(String contentId) {
            mMediaInfo = new MediaInfo(contentId);
        }

        /**
         * Any int is taken unchecked here, and a value outside 0 to 2 makes toJson throw
         * ArrayIndexOutOfBoundsException; the public builder instead throws
         * IllegalArgumentException for a value that is not a stream type constant.
         */
        public Builder setStreamType(int streamType) {
            mMediaInfo.mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mMediaInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMediaInfo.mMetadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            mMediaInfo.mMediaTracks = mediaTracks;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mMediaInfo.mCustomData = customData;
            return this;
        }

        public MediaInfo build() {
            return mMediaInfo;
        }
    }
}
