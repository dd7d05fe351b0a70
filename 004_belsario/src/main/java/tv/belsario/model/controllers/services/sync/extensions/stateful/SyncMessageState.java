/*
 * Keeps a snapshot of the remote player built from incoming sync messages: hello and video status
 * messages clear the message fields and refill them, while route and UI state events change only
 * the route and UI state. Route changes go out through an optional callback only when the value
 * differs, and UI state changes on every hello that carries a state and every uistate event.
 * reset() also clears the route, the UI state and the first-update flag, which onReceive sets on
 * any message, including unhandled ones. Numeric status values are clamped as they come in.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.model.controllers.services.sync.base.IRouteChangedCallback;
import tv.belsario.model.controllers.services.sync.base.IUIStateChangedCallback;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.ISyncAdStatus;
import tv.belsario.sync.message.ISyncVideoHello;
import tv.belsario.sync.message.ISyncVideoInfo;
import tv.belsario.sync.message.ISyncVideoStatus;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Fields are public so holders of this object read them directly; apart from reset, onReceive and
 * its helpers are what write them here.
 */
@SuppressWarnings("ConstantConditions")
public class SyncMessageState implements SyncMessageEmitter.SyncMessageReceiver {

    private static final String LOG_TAG = "SyncMessageState";

    /**
     * Fallback given to optString when reading route_name from a route event; the has() check
     * before it means the key is present.
     */
    private static final String DEFAULT_ROUTE = "content-browsing";

    private IRouteChangedCallback routeChangedCallback;
    private IUIStateChangedCallback uiStateChangedCallback;

    /**
     * Sender fields are filled only from hello messages; a status message clears them to null and
     * leaves them null.
     */
    public String mSenderType, mSenderID, mGUID;              // info related under hello message
    public boolean mIsLive;

    public String mTitle, mDescription, mImageURL;    // extended video info
    public boolean mIsDVRSupported;

    public String mVideoURL;
    /**
     * The status fields are filled by updateWithSyncVideoStatus, which clamps duration, position
     * and volume there rather than when they are read.
     */
    public String mVideoStatus;                       // Video Status $
    public long mVideoDuration;                       // Video Status $
    public long mVideoPosition;                       // Video Status $
    public long mVolume;                              // Video Status $
    public VideoTrackStatus mClosedCaptions;          // Video Status $
    public VideoTrackStatus mAudioTracks;             // Video Status $
    public boolean mVideoInProgress;                  // Video Status $
    public boolean mMayPlayPause;                     // Video Status $
    public boolean mMaySeekForward;                   // Video Status $
    public boolean mMaySeekBackward;                  // Video Status $
    public boolean mMayShowCaptions;                  // Video Status $
    public boolean mMayAdjustVolume;                  // Video Status $

    /**
     * The ad fields keep their placeholders ("?", "UNKNOWN", -1) unless a status message reports
     * an ad.
     */
    public boolean mHasAd;                           // Ad Status $
    public String mAdID;                              // Ad Status $
    public String mAdStatus;                          // Ad Status $
    public long mAdDuration;                          // Ad Status $
    public long mAdPosition;                          // Ad Status $
    public long mAdQuartile;                          // Ad Status $

    // route related
    public String currentRoute;
    /**
     * Starts as an empty object and is replaced, not merged, by each hello state or uistate event;
     * the object is stored by reference.
     */
    public JSONObject currentUIState;
    /**
     * Set on any received message and cleared only by reset; the stateful extension reads it to
     * decide when to report connection success.
     */
    public boolean mReceivedFirstUpdate;

    public SyncMessageState() {
        reset();
    }

    /**
     * Full reset for a new connection or session. The route becomes an empty string rather than
     * null, so any non-null route from a hello or route event, DEFAULT_ROUTE included, counts as a
     * change and fires the callback.
     */
    public void reset()
    {
        mReceivedFirstUpdate = false;
        // We don't get a hello message as soon as we connect to the channel. Hence there
        // is a period when we don't have the default value of the route
        currentRoute = "";

        // UI state is provided again in the hello message or in an event
        currentUIState = new JSONObject();

        // resetMessageState leaves the route, UI state and first-update flag alone, which lets
        // hello and status messages call it without losing them.
        resetMessageState();
    }

    /**
     * Puts every message-derived field back to its placeholder. New VideoTrackStatus objects
     * replace the old ones, so a reference taken earlier still points to the old object.
     */
    public void resetMessageState()
    {
        mSenderType = mSenderID = null;
        mVideoInProgress = false;
        mIsLive = false;
        mIsDVRSupported = false;
        mGUID = null;
        mImageURL = mTitle = mDescription = mVideoURL = null;
        mVideoStatus = "UNKNOWN";
        mVideoDuration = -1;
        mVideoPosition = -1;
        mVolume = 0;
        // Reset track status
        mClosedCaptions = new VideoTrackStatus();
        mAudioTracks = new VideoTrackStatus();

        mMayPlayPause = false;
        mMaySeekForward = false;
        mMaySeekBackward = false;
        mMayShowCaptions = false;
        mMayAdjustVolume = false;

        mHasAd = false;
        mAdID = "?";
        mAdStatus = "UNKNOWN";
        mAdDuration = -1;
        mAdPosition = -1;
        mAdQuartile = -1;
    }

    public void setRouteChangedCallback(IRouteChangedCallback callback)
    {
        routeChangedCallback = callback;
    }

    public void setUIStateChangedCallback(IUIStateChangedCallback callback)
    {
        uiStateChangedCallback = callback;
    }

    /**
     * Dispatches on the concrete message type. Hello and status messages rebuild the snapshot from
     * scratch, and events touch only route or UI state.
     */
    @Override
    public void onReceive(SyncMessage message) {

        // we have received some message from channel
        mReceivedFirstUpdate = true;

        if (message instanceof HelloMessage)
        {
            // Clear all info on hello
            resetMessageState();

            final HelloMessage vHello = (HelloMessage) message;
            updateWithSyncVideoHello(vHello);
            // Info, extended info and status are read from a hello only when it reports a video in
            // progress. updateWithSyncVideoStatus then recomputes mVideoInProgress from the status
            // string, so it can turn false here.
            if (mVideoInProgress)
            {
                updateWithSyncVideoInfo(vHello);
                updateWithSyncVideoExtendedInfo(vHello);
                updateWithSyncVideoStatus(vHello);
            }
        }
        else if (message instanceof VideoStatusMessage)
        {
            // Clear all info on status
            resetMessageState();

            // A status message fills all four parts including ad status, which a hello never
            // updates, so after a hello mHasAd is always false.
            final VideoStatusMessage status = (VideoStatusMessage) message;
            updateWithSyncVideoInfo(status);
            updateWithSyncVideoExtendedInfo(status);
            updateWithSyncVideoStatus(status);
            updateWithSyncAdStatus(status);
        }
        else if (message instanceof SyncMessageEvent)
        {
            final SyncMessageEvent event = (SyncMessageEvent)message;
            // Event names are compared exactly; an event with any other name changes nothing
            // except the first-update flag set above.
            if (event.getEventName().equals("tv.belsario.route")) {
                JSONObject jParamsRoute = event.getEventData();
                // An event without route_name is ignored. The callback fires only on a real
                // change: "content-browsing" arriving twice in a row fires it once.
                if (jParamsRoute.has("route_name")) {
                    String routeFromEvent = jParamsRoute.optString("route_name", DEFAULT_ROUTE);
                    Logger.v(
                            LOG_TAG,
                            "Event message current route: "
                                    + routeFromEvent
                                    + " vs "
                                    + this.currentRoute);
                    if (routeFromEvent != null && !routeFromEvent.equals(currentRoute)) {
                        currentRoute = routeFromEvent;
                        // Invoke the callback if it is set
                        if (null != routeChangedCallback) {
                            Logger.v(
                                    LOG_TAG,
                                    "FromEvent: Invoking route changed callback with route: "
                                            + currentRoute);
                            routeChangedCallback.onRouteChanged(currentRoute);
                        }
                    }
                }
            }

            else if (event.getEventName().equals("tv.belsario.uistate")) {
                // Unlike the route, the UI state is replaced and the callback fired on every
                // uistate event, even if it equals the current state.
                JSONObject uiStateJSON = event.getEventData();
                Logger.v(
                        LOG_TAG,
                        "Received UI state change event: "
                                + uiStateJSON
                                + " vs "
                                + this.currentUIState);
                // since we received, a fresh state, lets update our state
                currentUIState = uiStateJSON;
                // Invoke the callback if it is set
                if (null != uiStateChangedCallback) {
                    Logger.v(
                            LOG_TAG,
                            "Invoking UI state changed callback with state: "
                                    + currentUIState);
                    uiStateChangedCallback.onUIStateChanged(currentUIState);
                }
            }
        }
        else {
            // Unknown message types are only logged; apart from the first-update flag, no state
            // changes.
            Logger.w(
                    LOG_TAG,
                    "Unhandled sync message: "
                            + message.toString()
                            );
        }
        // Logs the snapshot after every message, handled or not.
        Logger.v(LOG_TAG, this.toString());
    }

    /**
     * Called right after resetMessageState, so mVideoInProgress comes straight from the hello. A
     * null route leaves currentRoute unchanged. A null UI state returns early and keeps the
     * previous one, while any non-null state replaces it and fires the callback without comparing.
     */
    private void updateWithSyncVideoHello(ISyncVideoHello vHello) {
        mSenderType = vHello.getSenderType();
        mSenderID = vHello.getSenderID();
        mVideoInProgress = vHello.isVideoInProgress();
        Logger.v(
                LOG_TAG,
                "Hello message current route: " + vHello.getCurrentRoute() + " vs " + this.currentRoute);
        if (vHello.getCurrentRoute() != null && !vHello.getCurrentRoute().equals(currentRoute)) {
            currentRoute = vHello.getCurrentRoute();
            // Invoke the callback if it is set
            if (null != routeChangedCallback) {
                Logger.v(
                        LOG_TAG,
                        "FromHello: Invoking route changed callback with route: "
                                + currentRoute);
                routeChangedCallback.onRouteChanged(currentRoute);
            }
        }

        Logger.v(LOG_TAG, "Hello message current UI state: " + vHello.getCurrentUIState() + " vs " + this.currentUIState);
        if (vHello.getCurrentUIState() == null) {
            // nothing to update without a UI state
            return;
        }

        // first time we got some state, or this is an update
        currentUIState = vHello.getCurrentUIState();
        // Invoke the callback if it is set
        if (null != uiStateChangedCallback) {
            Logger.v(
                    LOG_TAG,
                    "Invoking UI state changed callback with state: "
                            + currentUIState);
            uiStateChangedCallback.onUIStateChanged(currentUIState);
        }
    }

    private void updateWithSyncVideoInfo(ISyncVideoInfo vInfo) {
        mIsLive = vInfo.isLive();
    }

    /**
     * Takes title, image, description and the DVR flag as reported, with no checks for null.
     */
    private void updateWithSyncVideoExtendedInfo(ISyncVideoInfo vExtInfo) {
        mTitle = vExtInfo.getTitle();
        mImageURL = vExtInfo.getImageURL();
        mDescription = vExtInfo.getVideoDescription();
        mIsDVRSupported = vExtInfo.isDVRSupported();
    }

    private void updateWithSyncVideoStatus(ISyncVideoStatus vStatus) {
        // Any status in this list counts as stopped; every other string, including "UNKNOWN" or
        // null, counts as in progress.
        List<String> stoppedStatus = Arrays.asList(new String[]{"FAILED", "INTERRUPTED", "STOPPED_ON_DISCONNECT", "FINISHED"});
        mVideoInProgress = !stoppedStatus.contains(vStatus.getVideoStatus());
        mGUID = vStatus.getGUID();
        mVideoStatus = vStatus.getVideoStatus();
        // A negative duration becomes 0, then position is clamped into 0..duration: duration -1
        // with position 5000 gives 0 and 0; duration 60000 with position 70000 gives position
        // 60000.
        if (vStatus.getVideoDuration() < 0) {
            mVideoDuration = 0;
        } else {
            mVideoDuration = vStatus.getVideoDuration();
        }

        if (vStatus.getVideoPosition() < 0) {
            mVideoPosition = 0;
        } else if (vStatus.getVideoPosition() > mVideoDuration) {
            mVideoPosition = mVideoDuration;
        } else {
            mVideoPosition = vStatus.getVideoPosition();
        }

        // Volume is clamped to 0..100: 150 becomes 100 and -3 becomes 0.
        if (vStatus.getVolumeLevel() < 0) {
            mVolume = 0;
        } else if (vStatus.getVolumeLevel() > 100) {
            mVolume = 100;
        } else {
            mVolume = vStatus.getVolumeLevel();
        }

        // Update with track statuses
        mClosedCaptions = SyncTextTrackStatusHelper.toVideoTrackStatus(
                vStatus.getClosedCaptions());
        // Each raw track list goes through its own helper into a VideoTrackStatus, replacing the
        // objects that resetMessageState created.
        mAudioTracks = SyncAudioTrackStatusHelper.toVideoTrackStatus(
                vStatus.getAudioTracks());

        // Permission flags are copied as reported, with no link to the status string.
        mMayPlayPause = vStatus.mayPlayPause();
        mMaySeekForward = vStatus.maySeekForward();
        mMaySeekBackward = vStatus.maySeekBackward();
        mMayShowCaptions = vStatus.mayShowCaptions();
        mMayAdjustVolume = vStatus.mayAdjustVolume();
    }

    /**
     * When there is no ad, the same placeholders as resetMessageState are written, so the result
     * does not depend on earlier messages.
     */
    private void updateWithSyncAdStatus(ISyncAdStatus adStatus) {
        mHasAd = adStatus.hasAd();
        if (mHasAd) {
            mAdID = adStatus.getAdID();
            mAdStatus = adStatus.getAdStatus();
            mAdDuration = adStatus.getAdDuration();
            mAdPosition = adStatus.getAdPosition();
            mAdQuartile = adStatus.getAdQuartile();
        }
        else {
            mAdID = "?";
            mAdStatus = "UNKNOWN";
            mAdDuration = -1;
            mAdPosition = -1;
            mAdQuartile = -1;
        }
    }

    private void setVideoStatus(final String videoStatus)
    {
        if ((mVideoStatus != videoStatus) &&
                (!videoStatus.toString().equals(mVideoStatus.toString())))
        {
            mVideoStatus = videoStatus;
        }
    }

    /**
     * Prints only the in-progress flag and the two track statuses, so the log after each message
     * shows just these.
     */
    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();

        info.append("\n===========================\n" );
        info.append("Sync Player State\n");
        info.append("----------------------------\n");
        info.append(String.format("VIP : %s\n", mVideoInProgress));

        info.append(String.format("captions track status : %s\n", mClosedCaptions));
        info.append(String.format("audio track status : %s\n", mAudioTracks));

        info.append("\n===========================\n" );

        return info.toString();
    }

}
