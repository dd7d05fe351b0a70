// Metadata of a host video (GUID, title, subtitle, description, image, live flag, cue points,
// deep link, custom data), returned by the host's ISmartPlayAdapter. Setters turn null into "".
package tv.belsario.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class VideoMetadata {

    private static final String LOG_TAG = "VideoMetadata";

    private String mGUID = "";
    private String mTitle = "";
    private String mSubtitle = "";
    private String mDescription = "";
    private String mImageURL = "";
    private String mDeeplink = "";
    private boolean mIsLive = false;
    /**
     * Cue points (ad breaks) in milliseconds.
     */
    private List<Long> mCuePoints = new ArrayList<>();
    private JSONObject mCustomMetadata = new JSONObject();

    @NonNull
    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String guid) {
        mGUID = (null != guid) ? guid : "";
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = (null != title) ? title : "";
    }

    @NonNull
    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = (null != subtitle) ? subtitle : "";
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = (null != description) ? description : "";
    }

    @NonNull
    public String getImageURL() {
        return mImageURL;
    }

    public void setImageURL(String imageURL) {
        mImageURL = (null != imageURL) ? imageURL : "";
    }

    @NonNull
    public String getDeeplink() {
        return mDeeplink;
    }

    public void setDeeplink(String deeplink) {
        mDeeplink = (null != deeplink) ? deeplink : "";
    }

    public boolean isLive() {
        return mIsLive;
    }

    public void setLive(boolean live) {
        mIsLive = live;
    }

    /**
     * Each value is multiplied by 1000 into a new list, so [5, 90] is stored as [5000, 90000], and
     * later changes to the caller's list do not reach this object. A null list leaves no cue
     * points.
     */
    public void setCuePointsInSeconds(List<Long> cuePoints) {
        List<Long> cuePointsInMs = new ArrayList<>();
        if (null != cuePoints) {
            for (Long cuePoint : cuePoints) {
                cuePointsInMs.add(cuePoint * 1000);
            }
        }
        // The field is replaced only after the whole list is built, never filled in place.
        mCuePoints = cuePointsInMs;
    }

    public void setCuePointsInMilliseconds(List<Long> cuePoints) {
        // The values are taken as they are, with no scaling. A copy of the list is kept, so the
        // caller's later edits do not show here.
        mCuePoints = (null != cuePoints) ? new ArrayList<>(cuePoints) : new ArrayList<Long>();
    }

    /**
     * The cue points in milliseconds.
     */
    public JSONArray getCuePointsJSONArray() {
        // A new array is built from the stored list on each call, so changing it leaves the cue
        // points unchanged.
        return new JSONArray(mCuePoints);
    }

    @NonNull
    public JSONObject getCustomMetadata() {
        // The held object itself is returned, not a copy, so edits made through it change this
        // metadata.
        return mCustomMetadata;
    }

    public void setCustomMetadata(JSONObject customMetadata) {
        mCustomMetadata = (null != customMetadata) ? customMetadata : new JSONObject();
    }

    /**
     * A copy with its own cue point list and custom metadata.
     */
    public VideoMetadata copy() {
        VideoMetadata other = new VideoMetadata();
        // The strings are shared, as Java strings cannot change.
        other.mGUID = mGUID;
        other.mTitle = mTitle;
        other.mSubtitle = mSubtitle;
        other.mDescription = mDescription;
        other.mImageURL = mImageURL;
        other.mDeeplink = mDeeplink;
        other.mIsLive = mIsLive;
        other.mCuePoints = new ArrayList<>(mCuePoints);
        try {
            // Serializing and parsing again also copies nested objects and arrays. If parsing
            // fails, the copy keeps the empty object it started with, and only a warning is
            // logged.
            other.mCustomMetadata = new JSONObject(mCustomMetadata.toString());
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
        return other;
    }
}
