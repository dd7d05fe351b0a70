// Stand-in for Google Play services Cast's com.google.android.gms.cast.MediaTrack: a text or
// audio track of a media item, built with MediaTrack.Builder. On the Cast media channel it is an
// entry of the media's "tracks" array.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Holds only a track's id, type, language and name, read from and written to the media channel's
 * track JSON; unlike Play services, the builder does not reject an unknown track type, and there
 * is no video type.
 */
public final class MediaTrack {

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;

    private static final String[] TYPE_NAMES = {"UNKNOWN", "TEXT", "AUDIO"};

    private final long mId;
    private final int mType;
    private String mLanguage;
    private String mName;

    private MediaTrack(long id, int type) {
        mId = id;
        mType = type;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getName() {
        return mName;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("trackId", mId)
                .put("type", TYPE_NAMES[mType])
                .putOpt("language", mLanguage)
                .putOpt("name", mName);
    }

    static MediaTrack fromJson(JSONObject json) {
        int type = Math.max(0, Arrays.asList(TYPE_NAMES).indexOf(json.optString("type")));
        return new Builder(json.optLong("trackId"), type)
                .setLanguage(json.optString("language", null))
                .setName(json.optString("name", null))
                .build();
    }

    public static class Builder {

        private final MediaTrack mTrack;

        public Builder(long trackId, int trackType) {
            mTrack = new MediaTrack(trackId, trackType);
        }

        public Builder setLanguage(String language) {
            mTrack.mLanguage = language;
            return this;
        }

        public Builder setName(String name) {
            mTrack.mName = name;
            return this;
        }

        public MediaTrack build() {
            return mTrack;
        }
    }
}
