package tv.belsario.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Represents information about a video for playback on a screen device as well as all necessary info on the mobile sender device.
 * 
 * @see VideoMetadata 
 */
public class VideoInfo implements Parcelable {

    private static final String TAG = "VideoInfo";

    /**
     * These values are shared by all three fetch commands. TIMEOUT_MS is 10,000 ms, or 10 seconds.
     */
    private static final int MAX_RETRIES = 3;
    private static final long TIMEOUT_MS = 10000;

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    /**
     * appVideo must be set, by setAppVideo or fetchAppVideo, before fetchMetadata or
     * fetchStreamInfo, because both commands are built from this field.
     */
    private Object appVideo;
    private VideoMetadata metadata;
    private VideoStreamInfo streamInfo;

    public VideoInfo() {
        metadata = new VideoMetadata();
        streamInfo = new VideoStreamInfo();
    }

    public VideoInfo(String guid, String title, String imageURL, boolean isLive) {
        streamInfo = new VideoStreamInfo();
        metadata = new VideoMetadata();
        metadata.setGUID(guid);
        metadata.setTitle(title);
        metadata.setImageURL(imageURL);
        setLive(isLive);
    }

    /**
     * Nothing is read, so an instance rebuilt from a Parcel has null appVideo, metadata and
     * streamInfo. The null-guarded accessors then return "", false or an empty array.
     */
    private VideoInfo(Parcel in) {
        // Nothing is read from the parcel
    }

    public Object getAppVideo() {
        return appVideo;
    }

    public void setAppVideo(Object appVideo) {
        this.appVideo = appVideo;
    }

    public VideoMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(VideoMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * streamInfo reads and writes are synchronized so a value stored by a fetch callback is seen
     * by threads reading through getStreamInfo.
     */
    public synchronized VideoStreamInfo getStreamInfo() {
        return streamInfo;
    }

    public synchronized void setStreamInfo(VideoStreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }

    /**
     * The globally unique identifier (GUID) of the video.
     *
     * @return the GUID (empty string if none)
     */
    public String getGuid() {
        if (metadata != null) {
            return metadata.getGUID();
        }

        return "";
    }

    /**
     * Sets the globally unique identifier (GUID) of the video.
     *
     * @param guid GUID
     */
    public void setGuid(String guid) {
        // Setters create metadata on demand, so they work after the Parcel constructor or after
        // setMetadata(null).
        if (metadata == null) {
            metadata = new VideoMetadata();
        }

        metadata.setGUID(guid);
    }

    /**
     * Whether this video is part of a live stream.
     *
     * @return true if live, false otherwise
     */
    public boolean isLive() {
        if (metadata != null) {
            return metadata.isLive();
        }

        return false;
    }

    public void setLive(boolean live) {
        if (metadata == null) {
            metadata = new VideoMetadata();
        }

        metadata.setLive(live);
    }

    /**
     * The title of this video.
     *
     * @return the title (empty string if none)
     */
    public String getTitle() {
        if (metadata != null) {
            return metadata.getTitle();
        }

        return "";
    }

    /**
     * The subtitle of this video.
     *
     * @return the subtitle (empty string if none)
     */
    public String getSubtitle() {
        if (metadata != null) {
            return metadata.getSubtitle();
        }

        return "";
    }

    /**
     * The image url for this video.
     *
     * @return the image url (empty string if none)
     */
    public String getImageURL() {
        if (metadata != null) {
            return metadata.getImageURL();
        }

        return "";
    }

    /**
     * Sets the cue points for this video in seconds.
     *
     * @param cuePoints the cue points for this video in seconds.
     */
    public void setCuePointsInSeconds(List<Long> cuePoints) {
        if (metadata == null) {
            metadata = new VideoMetadata();
        }

        metadata.setCuePointsInSeconds(cuePoints);
    }

    /**
     * Sets the cue points for this video in milliseconds.
     *
     * @param cuePoints the cue points for this video in milliseconds.
     */
    public void setCuePointsInMilliseconds(List<Long> cuePoints) {
        if (metadata == null) {
            metadata = new VideoMetadata();
        }

        metadata.setCuePointsInMilliseconds(cuePoints);
    }

    /**
     * Retrieves the cue points in this video formatted as a JSON array.
     *
     * @return a JSON array of the cue points for this video. (empty array if no cue points exist)
     */
    public JSONArray getCuePointsJSONArray() {
        if (metadata != null) {
            return metadata.getCuePointsJSONArray();
        }
        return new JSONArray();
    }

    //============================
    // Fetch Internal
    //============================

    public void fetchVideoInfo(String guid, final ICommandCallback<VideoInfo> callback) {
        fetchAppVideo(guid, new FetchVideoInfoCallback(this, callback));
    }

    public void fetchAppVideo(String guid, final ICommandCallback<Object> callback) {
        Logger.d(TAG, "Fetching AppVideo for GUID=" + guid);
        new FetchAppVideoCommand(guid).setRetries(MAX_RETRIES).setTimeout(TIMEOUT_MS).execute(new ICommandCallback() {
            @Override
            public void onSuccess(Object response) {
                Logger.d(TAG, "Fetched AppVideo!");

                // This is stored before the callback runs because FetchVideoInfoCallback calls
                // fetchMetadata from that callback, and the metadata command reads appVideo.
                appVideo = response;

                callback.onSuccess(response);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, "Failed to fetch AppVideo: " + error.getMessage());
                callback.onFailure(error);
            }
        });
    }

    public void fetchMetadata(final ICommandCallback<VideoMetadata> callback) {
        Logger.d(TAG, "Fetching Metadata");

        new FetchMetadataCommand(appVideo).setRetries(MAX_RETRIES).setTimeout(TIMEOUT_MS).
                execute(new ICommandCallback<VideoMetadata>() {

                    @Override
                    public void onSuccess(VideoMetadata response) {
                        Logger.d(TAG, "Fetched Metadata!");

                        // This replaces the whole metadata object, so values set earlier through
                        // setGuid, setLive or the cue-point setters are not kept.
                        metadata = response;
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.d(TAG, "Failed to fetch metadata: " + error.getMessage());
                        callback.onFailure(error);
                    }
                });

    }

    public void fetchStreamInfo(ScreenType screenType, final ICommandCallback<VideoStreamInfo> callback) {
        Logger.d(TAG, "Fetching StreamInfo");

        new FetchStreamInfoCommand(appVideo, screenType).setRetries(MAX_RETRIES).setTimeout(TIMEOUT_MS).
                execute(new ICommandCallback<VideoStreamInfo>() {

                    @Override
                    public void onSuccess(VideoStreamInfo response) {
                        Logger.d(TAG, "Fetched stream info!");

                        setStreamInfo(response);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.d(TAG, "Failed to fetch stream info: " + error.getMessage());
                        callback.onFailure(error);
                    }
                });

    }


    /**
     * GUID, subtitle and live state are not checked. A video with an app object, a title and an
     * image URL counts as valid.
     */
    public boolean isValid() {
        return (appVideo != null &&
                metadata != null &&
                !metadata.getTitle().isEmpty() &&
                !metadata.getImageURL().isEmpty());
    }

    //============================
    // Convenience Methods
    //============================

    public VideoInfo copy() {
        // appVideo is shared by reference between the two instances, while metadata and streamInfo
        // are duplicated with their own copy().
        VideoInfo newVideo = new VideoInfo();
        newVideo.appVideo = this.appVideo;
        newVideo.metadata = this.metadata != null ? this.metadata.copy() : null;
        newVideo.streamInfo = this.streamInfo != null ? this.streamInfo.copy() : null;
        return newVideo;
    }

    /**
     * Fills only fields that are empty here, taking them from other, and only when both GUIDs are
     * equal. Non-empty values here always win. Live state and cue points are not merged.
     */
    public void mergeFrom(VideoInfo other) {
        if (other == null || !this.getGuid().equals(other.getGuid()))
            return;

        VideoMetadata otherMetadata = other.metadata;
        if (otherMetadata == null)
            return;

        // This adopts other's metadata object itself, so later changes through either VideoInfo
        // show in both. The checks below then compare the object with itself.
        if (this.metadata == null)
            this.metadata = otherMetadata;

        if (TextUtils.isEmpty(this.metadata.getGUID()) && !TextUtils.isEmpty(otherMetadata.getGUID()))
            this.metadata.setGUID(otherMetadata.getGUID());

        if (TextUtils.isEmpty(this.metadata.getTitle()) && !TextUtils.isEmpty(otherMetadata.getTitle()))
            this.metadata.setTitle(otherMetadata.getTitle());

        if (TextUtils.isEmpty(this.metadata.getSubtitle()) && !TextUtils.isEmpty(otherMetadata.getSubtitle()))
            this.metadata.setSubtitle(otherMetadata.getSubtitle());

        if (TextUtils.isEmpty(this.metadata.getImageURL()) && !TextUtils.isEmpty(otherMetadata.getImageURL()))
            this.metadata.setImageURL(otherMetadata.getImageURL());

        if (TextUtils.isEmpty(this.metadata.getDescription()) && !TextUtils.isEmpty(otherMetadata.getDescription()))
            this.metadata.setDescription(otherMetadata.getDescription());

        // Custom metadata is taken as a whole, and only when this side has no entries at all.
        if (this.metadata.getCustomMetadata().length() == 0 && otherMetadata.getCustomMetadata().length() > 0)
            this.metadata.setCustomMetadata(otherMetadata.getCustomMetadata());
    }

    @Override
    public String toString() {
        if (metadata != null) {
            return "[GUID: " + metadata.getGUID() + " TITLE: " + metadata.getTitle() + " IMAGE: " + metadata.getImageURL() + " LIVE: " + metadata.isLive() + "]";
        } else {
            return super.toString();
        }
    }

    /*
     * Describe the kinds of special objects contained in this Parcelable
     * marshaled representation
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Nothing is written to the parcel
    }

    //============================
    // Internal Classes
    //============================

    /**
     * Fetches the metadata once the app video is fetched, then reports the video info.
     */
    static class FetchVideoInfoCallback implements ICommandCallback<Object> {

        private final VideoInfo videoInfo;
        private final ICommandCallback<VideoInfo> callback;

        FetchVideoInfoCallback(VideoInfo videoInfo, ICommandCallback<VideoInfo> callback) {

            this.videoInfo = videoInfo;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object response) {
            // The app video passed in response is not used here. fetchAppVideo has already stored
            // it in videoInfo, which fetchMetadata reads.
            videoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
                @Override
                public void onSuccess(VideoMetadata metadata) {
                    // Reports the VideoInfo itself, whose metadata field fetchMetadata has already
                    // replaced with the fetched value.
                    callback.onSuccess(videoInfo);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    callback.onFailure(error);
                }
            });
        }

        @Override
        public void onFailure(BelsarioError error) {
            // A failure at either stage reaches the same callback. No metadata fetch is attempted
            // once the app video fetch fails.
            callback.onFailure(error);
        }
    }
}
