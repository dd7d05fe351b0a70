// The TV app's player status ("videoStatus"), sent on every change. Params: guid, status
// (STARTED, LOADING, PLAYING, PAUSED_BY_USER, PAUSED_BY_AD, BUFFERING, INTERRUPTED, FINISHED,
// FAILED, STOPPED_ON_DISCONNECT ...), position/duration (ms), volume (0-100), title, subtitle,
// description, imageURL, isLive, isDVRSupported, caps (bits of messages.VideoStatus.CAP_*),
// closedCaptions {availableTracks, currentTextTrack}, audioTracks {availableTracks,
// currentAudioTrack} with tracks as {screenTrackId, languageCode, displayName}, and ad {id,
// status, position, duration, quartile} while an ad plays.
package tv.belsario.sync.message;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.sync.messages.VideoStatus;

/**
 * fromParams fills the fields from a message's JSON params, substituting a default for each
 * missing key, and toParams writes them back. The three interfaces expose the same fields as video
 * info, playback status and ad status.
 */
public class VideoStatusMessage extends SyncMessage implements ISyncVideoInfo, ISyncVideoStatus, ISyncAdStatus {

    /**
     * The public constructor passes this name to the base class. The protected constructor lets a
     * subclass reuse the same params handling under another message name.
     */
    static final String NAME = "videoStatus";

    /**
     * These initial values are what a fresh message reports until fromParams or a setter replaces
     * them. They match the defaults fromParams uses for missing keys.
     */
    private String mGUID = "";
    private String mVideoStatus = "UNKNOWN";
    private long mVideoPosition;
    private long mVideoDuration;
    private long mVolumeLevel;
    private String mTitle = "";
    private String mSubTitle = "";
    private String mVideoDescription = "";
    private String mImageURL = "";
    private boolean mIsLive;
    private boolean mIsDVRSupported;
    /**
     * This is a bit set read by the may* methods. A message without "caps" gets CAP_DEFAULT here
     * and in fromParams.
     */
    private int mCaps = VideoStatus.CAP_DEFAULT;
    /**
     * Both track holders start with an empty list and no current track. Only non-null holders are
     * ever assigned here, so getClosedCaptions and getAudioTracks do not return null.
     */
    private SyncTextTrackStatus mClosedCaptions = new SyncTextTrackStatus(new ArrayList<SyncTextTrack>(), null);
    private SyncAudioTrackStatus mAudioTracks = new SyncAudioTrackStatus(new ArrayList<SyncAudioTrack>(), null);
    /**
     * This is true only after a parse found an "ad" object. It decides whether toParams writes the
     * "ad" block.
     */
    private boolean mHasAd;
    private String mAdID = "";
    private String mAdStatus = "UNKNOWN";
    private long mAdPosition;
    private long mAdDuration;
    private long mAdQuartile;

    public VideoStatusMessage() {
        super(NAME);
    }

    protected VideoStatusMessage(String name) {
        super(name);
    }

    @Override
    protected void fromParams(@NonNull JSONObject params) {
        // The opt* reads never throw. A missing or null key falls back to the default given, so a
        // params object of {} yields the same values as a fresh message.
        mGUID = params.optString("guid", "");
        mVideoStatus = params.optString("status", "UNKNOWN");
        mVideoPosition = params.optLong("position", 0);
        mVideoDuration = params.optLong("duration", 0);
        mVolumeLevel = params.optLong("volume", 0);
        mTitle = params.optString("title", "");
        mSubTitle = params.optString("subtitle", "");
        mVideoDescription = params.optString("description", "");
        mImageURL = params.optString("imageURL", "");
        mIsLive = params.optBoolean("isLive", false);
        mIsDVRSupported = params.optBoolean("isDVRSupported", false);
        mCaps = params.optInt("caps", VideoStatus.CAP_DEFAULT);

        // Without a "closedCaptions" object the current mClosedCaptions is kept. On a fresh
        // message that is the empty default.
        JSONObject captions = params.optJSONObject("closedCaptions");
        if (null != captions) {
            List<SyncTextTrack> available = new ArrayList<>();
            JSONArray tracks = captions.optJSONArray("availableTracks");
            // The null check on tracks sits in the loop condition, so a missing "availableTracks"
            // array leaves the list empty instead of failing.
            for (int i = 0; null != tracks && i < tracks.length(); i++) {
                available.add(textTrack(tracks.optJSONObject(i)));
            }
            // A missing "currentTextTrack" makes textTrack return null, which is the captions-off
            // state.
            mClosedCaptions = new SyncTextTrackStatus(available, textTrack(captions.optJSONObject("currentTextTrack")));
        }

        JSONObject audio = params.optJSONObject("audioTracks");
        if (null != audio) {
            List<SyncAudioTrack> available = new ArrayList<>();
            JSONArray tracks = audio.optJSONArray("availableTracks");
            for (int i = 0; null != tracks && i < tracks.length(); i++) {
                available.add(audioTrack(tracks.optJSONObject(i)));
            }
            // This mirrors the captions block. A missing "currentAudioTrack" gives a null current
            // audio track.
            mAudioTracks = new SyncAudioTrackStatus(available, audioTrack(audio.optJSONObject("currentAudioTrack")));
        }

        JSONObject ad = params.optJSONObject("ad");
        // Only the presence of an "ad" object counts; an empty {} still sets mHasAd. Ad fields are
        // reassigned only inside this branch.
        mHasAd = null != ad;
        if (mHasAd) {
            mAdID = ad.optString("id", "");
            mAdStatus = ad.optString("status", "UNKNOWN");
            mAdPosition = ad.optLong("position", 0);
            mAdDuration = ad.optLong("duration", 0);
            mAdQuartile = ad.optLong("quartile", 0);
        }
    }

    @Override
    protected JSONObject toParams() throws JSONException {
        // Every scalar field is written on each call, defaults included, so a message parsed and
        // re-serialized keeps all these keys.
        JSONObject params = new JSONObject()
                .put("guid", mGUID)
                .put("status", mVideoStatus)
                .put("position", mVideoPosition)
                .put("duration", mVideoDuration)
                .put("volume", mVolumeLevel)
                .put("title", mTitle)
                .put("subtitle", mSubTitle)
                .put("description", mVideoDescription)
                .put("imageURL", mImageURL)
                .put("isLive", mIsLive)
                .put("isDVRSupported", mIsDVRSupported)
                .put("caps", mCaps);

        // Text tracks have no display name, so null is passed and trackJSON omits "displayName".
        // Each entry becomes {screenTrackId, languageCode}.
        JSONArray textTracks = new JSONArray();
        for (SyncTextTrack track : mClosedCaptions.getAvailableTracks()) {
            textTracks.put(trackJSON(track.getTrackId(), track.getLanguageCode(), null));
        }
        SyncTextTrack textTrack = mClosedCaptions.getCurrentTextTrack();
        // putOpt drops a null value, so when captions are off the "currentTextTrack" key is
        // absent. fromParams reads that absence back as null, so the off state survives a round
        // trip.
        params.put("closedCaptions", new JSONObject()
                .put("availableTracks", textTracks)
                .putOpt("currentTextTrack", null != textTrack ? trackJSON(textTrack.getTrackId(), textTrack.getLanguageCode(), null) : null));

        JSONArray audioTracks = new JSONArray();
        for (SyncAudioTrack track : mAudioTracks.getAvailableTracks()) {
            audioTracks.put(trackJSON(track.getTrackId(), track.getLanguageCode(), track.getDisplayName()));
        }
        // Audio tracks carry all three keys. A null current audio track is omitted the same way as
        // the caption track.
        SyncAudioTrack audioTrack = mAudioTracks.getCurrentAudioTrack();
        params.put("audioTracks", new JSONObject()
                .put("availableTracks", audioTracks)
                .putOpt("currentAudioTrack", null != audioTrack ? trackJSON(audioTrack.getTrackId(), audioTrack.getLanguageCode(), audioTrack.getDisplayName()) : null));

        // The "ad" key appears only while mHasAd is true, matching how fromParams derives mHasAd
        // from its presence.
        if (mHasAd) {
            params.put("ad", new JSONObject()
                    .put("id", mAdID)
                    .put("status", mAdStatus)
                    .put("position", mAdPosition)
                    .put("duration", mAdDuration)
                    .put("quartile", mAdQuartile));
        }
        return params;
    }

    /**
     * A null input gives a null track. A missing "screenTrackId" reads as 0 and a missing
     * "languageCode" as an empty string.
     */
    private static SyncTextTrack textTrack(JSONObject json) {
        return null != json ? new SyncTextTrack(json.optLong("screenTrackId"), json.optString("languageCode", "")) : null;
    }

    private static SyncAudioTrack audioTrack(JSONObject json) {
        // This works like textTrack and also reads "displayName", which defaults to an empty
        // string.
        return null != json
                ? new SyncAudioTrack(json.optLong("screenTrackId"), json.optString("languageCode", ""), json.optString("displayName", ""))
                : null;
    }

    /**
     * putOpt skips null values but keeps empty strings. For example, trackJSON(3, "en", null)
     * gives {"screenTrackId":3,"languageCode":"en"}, while a parsed track with displayName ""
     * keeps "displayName":"".
     */
    private static JSONObject trackJSON(long id, String languageCode, String displayName) throws JSONException {
        return new JSONObject()
                .put("screenTrackId", id)
                .putOpt("languageCode", languageCode)
                .putOpt("displayName", displayName);
    }

    // Playback

    @Override
    public String getGUID() {
        return mGUID;
    }

    /**
     * Only some fields have setters. Position, duration, volume, captions, audio, caps and ad
     * values change only through fromParams.
     */
    public void setGUID(String guid) {
        mGUID = guid;
    }

    @Override
    public String getVideoStatus() {
        return mVideoStatus;
    }

    public void setVideoStatus(String videoStatus) {
        mVideoStatus = videoStatus;
    }

    @Override
    public long getVideoPosition() {
        return mVideoPosition;
    }

    @Override
    public long getVideoDuration() {
        return mVideoDuration;
    }

    @Override
    public long getVolumeLevel() {
        return mVolumeLevel;
    }

    @Override
    public SyncTextTrackStatus getClosedCaptions() {
        return mClosedCaptions;
    }

    @Override
    public SyncAudioTrackStatus getAudioTracks() {
        return mAudioTracks;
    }

    @Override
    public boolean mayPlayPause() {
        // Each may* method tests one bit of mCaps. For example, caps equal to CAP_PLAY_PAUSE |
        // CAP_VOL_CONTROL make mayPlayPause and mayAdjustVolume true and the seek and caption
        // checks false.
        return 0 != (mCaps & VideoStatus.CAP_PLAY_PAUSE);
    }

    @Override
    public boolean maySeekForward() {
        return 0 != (mCaps & VideoStatus.CAP_SEEK_FORWARD);
    }

    @Override
    public boolean maySeekBackward() {
        return 0 != (mCaps & VideoStatus.CAP_SEEK_BACKWARD);
    }

    @Override
    public boolean mayShowCaptions() {
        return 0 != (mCaps & VideoStatus.CAP_CC_CONTROL);
    }

    @Override
    public boolean mayAdjustVolume() {
        return 0 != (mCaps & VideoStatus.CAP_VOL_CONTROL);
    }

    // Video info

    @Override
    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    @Override
    public String getVideoDescription() {
        return mVideoDescription;
    }

    @Override
    public String getImageURL() {
        return mImageURL;
    }

    public void setImageURL(String imageURL) {
        mImageURL = imageURL;
    }

    @Override
    public boolean isLive() {
        return mIsLive;
    }

    public void setIsLive(boolean isLive) {
        mIsLive = isLive;
    }

    @Override
    public boolean isDVRSupported() {
        return mIsDVRSupported;
    }

    public void setIsDVRSupported(boolean isDVRSupported) {
        mIsDVRSupported = isDVRSupported;
    }

    // Ad

    @Override
    public boolean hasAd() {
        // Check this before using the ad getters. On a fresh message they return "", "UNKNOWN" and
        // 0s, and they are updated only when a parse finds an "ad" object.
        return mHasAd;
    }

    @Override
    public String getAdID() {
        return mAdID;
    }

    @Override
    public String getAdStatus() {
        return mAdStatus;
    }

    @Override
    public long getAdDuration() {
        return mAdDuration;
    }

    @Override
    public long getAdPosition() {
        return mAdPosition;
    }

    @Override
    public long getAdQuartile() {
        return mAdQuartile;
    }
}
