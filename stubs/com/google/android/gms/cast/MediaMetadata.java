// Stand-in for Google Play services Cast's com.google.android.gms.cast.MediaMetadata: the
// descriptive strings of a media item, by key, and its metadata type. On the Cast media channel
// it is the "metadata" object, the keys being its field names.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;

    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";

    private final int mMediaType;
    private final JSONObject mValues = new JSONObject();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    public void putString(String key, String value) {
        try {
            mValues.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    public String getString(String key) {
        return mValues.optString(key, null);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject(mValues.toString()).put("metadataType", mMediaType);
    }

    static MediaMetadata fromJson(JSONObject json) {
        MediaMetadata metadata = new MediaMetadata(json.optInt("metadataType"));
        for (String key : new String[]{KEY_TITLE, KEY_SUBTITLE}) {
            metadata.putString(key, json.optString(key, null));
        }
        return metadata;
    }
}
