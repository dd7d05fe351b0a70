package tv.belsario.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * Describes one stream. Every setter except the two track setters turns null into a default: ""
 * for strings, ANY for protocol, NONE for DRM, an empty object for custom info. Because of this,
 * the matching getters never return null.
 */
public class VideoStreamInfo {

    // ************************************************************************************************
    // Private constants
    // ************************************************************************************************

    private static final String LOG_TAG = "VideoStreamInfo";

    // ************************************************************************************************
    // Private variables
    // ************************************************************************************************

    private String guid = "";
    private String videoURL = "";
    private ScreenType.Protocol screenProtocol = ScreenType.Protocol.ANY;
    /**
     * tracks and currentTracks are two separate lists. copy() gives each one its own new list.
     */
    private List<VideoTrackInfo> tracks = new ArrayList<>();
    private List<VideoTrackInfo> currentTracks = new ArrayList<>();
    private ScreenType.DRM drm = ScreenType.DRM.NONE;
    private String drmLicenseURL = "";
    private String drmCustomData = "";
    private JSONObject customStreamInfo = new JSONObject();
    private boolean isDVRSupported = false;

    // ************************************************************************************************
    // Public methods
    // ************************************************************************************************

    /**
     * @brief To retrieve the stream ID, which defaults to an empty string
     * @return Returns the stream ID
     */
    public String getGUID() {
        return guid;
    }

    /**
     * @brief To specify the stream ID
     * @param guid The stream ID or null if not available
     */
    public void setGUID(String guid) {
        this.guid = (null != guid) ? guid : "";
    }

    /**
     * @brief To retrieve the video URL
     * @return Returns the video URL
     */
    public String getVideoURL() {
        return videoURL;
    }

    /**
     * @brief To specify the video URL
     * @param videoURL The video URL
     */
    public void setVideoURL(String videoURL) {
        this.videoURL = (null != videoURL) ? videoURL : "";
    }

    /**
     * @brief To retrieve the preferred stream protocol
     * @return Returns the preferred stream protocol
     */
    public ScreenType.Protocol getScreenProtocol() {
        return screenProtocol;
    }

    /**
     * @brief To specify the preferred stream protocol; null falls back to ANY
     * @param screenProtocol The preferred stream protocol
     */
    public void setScreenProtocol(ScreenType.Protocol screenProtocol) {
        this.screenProtocol = (null != screenProtocol) ? screenProtocol : ScreenType.Protocol.ANY;
    }

    /**
     * @return Returns a list of video tracks for framework convenience
     * @brief To retrieve the list of video tracks for framework convenience
     */
    public List<VideoTrackInfo> getTracks() {
        // Returns the live list, not a copy. Changes the caller makes to it show up in this
        // object.
        return tracks;
    }

    /**
     * @param tracks The list of tracks
     * @brief To specify a list of video tracks for framework convenience
     */
    public void setTracks(List<VideoTrackInfo> tracks) {
        // Keeps the caller's list reference as given, with no copy and no null check. copy()
        // builds a new ArrayList from it, so it must be non-null by then.
        this.tracks = tracks;
    }

    /**
     * @return Returns a list of video tracks for framework convenience
     * @brief To retrieve the list of video tracks for framework convenience
     */
    public List<VideoTrackInfo> getCurrentTracks() {
        return currentTracks;
    }

    /**
     * @param tracks The list of tracks
     * @brief To specify a list of video tracks for framework convenience
     */
    public void setCurrentTracks(List<VideoTrackInfo> tracks) {
        this.currentTracks = tracks;
    }

    /**
     * @return Returns the DRM type
     * @brief To retrieve the DRM type
     */
    public ScreenType.DRM getDRM() {
        return drm;
    }

    /**
     * @param drm The DRM type; null falls back to NONE
     * @brief To specify the DRM type
     */
    public void setDRM(ScreenType.DRM drm) {
        this.drm = (null != drm) ? drm : ScreenType.DRM.NONE;
    }

    /**
     * @return Returns the DRM license service URL
     * @brief To retrieve the DRM license service URL
     */
    public String getDrmLicenseURL() {
        return drmLicenseURL;
    }

    /**
     * @param drmLicenseURL DRM license service URL
     * @brief To specify the DRM license service URL
     */
    public void setDrmLicenseURL(String drmLicenseURL) {
        this.drmLicenseURL = (null != drmLicenseURL) ? drmLicenseURL : "";
    }

    /**
     * @return Returns the authentication token for the DRM service
     * @brief To retrieve the authentication token for the DRM service
     */
    public String getDrmCustomData() {
        return drmCustomData;
    }

    /**
     * @param drmCustomData authentication token for the DRM service
     * @brief To specify the authentication token for the DRM service
     */
    public void setDrmCustomData(String drmCustomData) {
        this.drmCustomData = (null != drmCustomData) ? drmCustomData : "";
    }

    public JSONObject getCustomStreamInfo() {
        return customStreamInfo;
    }

    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        // An empty object replaces null so that copy() can always call toString() on this field.
        this.customStreamInfo = (null != customStreamInfo) ? customStreamInfo : new JSONObject();
    }

    /**
     * @brief To determine if the current stream has DVR support
     */
    public boolean isDVRSupported() {
        return isDVRSupported;
    }

    public void setIsDVRSupported(boolean DVRSupported) {
        isDVRSupported = DVRSupported;
    }

    /**
     * @brief To create a copy of the current stream info
     */
    public VideoStreamInfo copy() {
        VideoStreamInfo other = new VideoStreamInfo();
        other.guid = guid;
        other.videoURL = videoURL;
        // New lists let adding or removing tracks on the copy leave the original untouched. The
        // VideoTrackInfo elements themselves are still shared.
        other.tracks = new ArrayList<>(tracks);
        other.currentTracks = new ArrayList<>(currentTracks);
        other.screenProtocol = screenProtocol;
        other.drm = drm;
        other.drmLicenseURL = drmLicenseURL;
        other.drmCustomData = drmCustomData;
        other.isDVRSupported = isDVRSupported;
        try {
            // The toString/parse round trip gives the copy its own nested JSON, so later edits to
            // one side do not reach the other. If parsing throws, only a warning is logged and the
            // copy keeps its own empty JSONObject from the field initializer.
            other.customStreamInfo = new JSONObject(customStreamInfo.toString());
        } catch (JSONException jsonException) {
            Logger.w(LOG_TAG, jsonException.getLocalizedMessage());
        }
        return other;
    }

    /**
     * @brief To return a description of the current stream info
     */
    @Override
    public String toString() {
        // Only the GUID and URL are shown. For example, GUID "42" with no URL gives "[42 ]".
        return String.format("[%s %s]", guid, videoURL);
    }
}
