// A text (type 1) or audio (type 2) track of a video, as the host describes it in VideoStreamInfo
// and as the TV reports it back in the session's track status.
package tv.belsario.api;

import androidx.annotation.NonNull;

public class VideoTrackInfo {

    private final long mId;
    private final int mType;
    private final String mLanguage;
    private final String mName;

    private VideoTrackInfo(Builder builder) {
        mId = builder.mId;
        mType = builder.mType;
        mLanguage = builder.mLanguage;
        mName = builder.mName;
    }

    public long getId() {
        return mId;
    }

    /**
     * 1 for a text (captions) track, 2 for an audio track.
     */
    public int getType() {
        return mType;
    }

    /**
     * Language code, "" when not given.
     */
    @NonNull
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Display name, "" when not given.
     */
    @NonNull
    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "[" + mId + " " + mType + " " + mLanguage + " " + mName + "]";
    }

    public static class Builder {

        private final long mId;
        private final int mType;
        private String mLanguage = "";
        private String mName = "";

        public Builder(long id, int type) {
            mId = id;
            mType = type;
        }

        public Builder setLanguage(String language) {
            mLanguage = (null != language) ? language : "";
            return this;
        }

        public Builder setName(String name) {
            mName = (null != name) ? name : "";
            return this;
        }

        public VideoTrackInfo build() {
            return new VideoTrackInfo(this);
        }
    }
}
