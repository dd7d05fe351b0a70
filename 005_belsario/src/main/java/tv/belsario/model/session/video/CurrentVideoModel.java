/*
 * Holds the playback state for the connected screen device: the current video and position
 * reported by the device, a requested video the app wants to play, and a separate cast-icon
 * request. Device connect and disconnect events arrive through onConnectedDeviceStateChange, which
 * registers this model as a receiver on the device's sync video client. Incoming status messages
 * then update or clear the current video and are re-emitted by this emitter. start fetches stream
 * info for the requested video and hands off to StartVideoTransaction, while play, pause, seek and
 * track changes are forwarded to the device controller. Most field access is guarded by the
 * instance monitor, and missing metadata is filled in asynchronously by fetchVideoInfo.
 */
package tv.belsario.model.session.video;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.api.session.VideoStatusHelper;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncMessageState;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CurrentVideoModel extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {

    private final String LOG_TAG = getClass().getSimpleName();
    private static CurrentVideoModel currentVideoModel = null;

    /**
     * Creates the shared instance on the first call. The constructor is also public, so separate
     * instances, such as those built in tests, can exist alongside it.
     */
    public static CurrentVideoModel getInstance() {
        if (null == currentVideoModel) {
            currentVideoModel = new CurrentVideoModel();
        }
        return currentVideoModel;
    }

    // Storage for video info
    private VideoInfo currentVideoInfo;
    /**
     * Position of the current video as last stored; it is reset to 0 whenever the current video is
     * cleared.
     */
    private long currentVideoPosition;
    /**
     * Video the app asked to play. It survives clearCurrentVideo and is dropped only by
     * setRequestedVideo, switchRequestedToCurrentVideo or clearRequestedAndCurrentVideo.
     */
    private VideoInfo requestedVideoInfo;
    private long requestedVideoPosition;
    /**
     * Separate slot for a video chosen from the cast icon, so it does not overwrite the requested
     * video until switchCastIconVideoToRequestedVideo moves it over.
     */
    private VideoInfo requestedCastIconVideoInfo;
    private long requestedCastIconPosition;
    /**
     * Reset to false (auto play) by setRequestedVideo, switchRequestedToCurrentVideo,
     * saveCurrentToRequestedVideo and clearRequestedAndCurrentVideo, but not by the cast-icon
     * switch.
     */
    private boolean requestedVideoShouldNotAutoPlay;

    /**
     * Screen device whose sync video client this model listens to; null while no screen is
     * connected.
     */
    private DeviceInstance connectedDevice;

    /**
     * Performs the start after stream info is fetched; test_setStartVideoTransaction can replace
     * it.
     */
    private StartVideoTransaction startVideoTransaction;

    /**
     * Last status derived from received video status messages; it is replaced only by non-null
     * results and reset by clearLastVideoStatus.
     */
    private VideoStatus mLastVideoStatus;

    public CurrentVideoModel() {

        startVideoTransaction = new StartVideoTransaction(this);

    }

    public void onConnectedDeviceStateChange() {

        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        DeviceInstance changedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();

        // Only DISCONNECTED and SCREEN_CONNECTED are handled; any other state returns before
        // anything in the model changes.
        if (deviceState != CurrentDeviceModel.DeviceState.DISCONNECTED &&
            deviceState != CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            // not a screen connect disconnect case
            return;
        }

        Logger.d(LOG_TAG, "onConnectedDeviceStateChange");

        DeviceInstance currentDevice = getCurrentDevice();

        // Same device as the one already tracked: returning here means addReceiver is not called a
        // second time for it.
        if (null != currentDevice && currentDevice.equals(changedDevice)) {

            /*
             * Device state change on the current connected device
             * Ignore state changes on the current device
             */

            return;

        } else if (null != changedDevice) {

            /*
             * A new screen device is connected:
             *      disconnect the previous device, if any
             *      sync the current video from the new device if it has one playing
             *      start the requested video on the new device if it isn't already playing
             */

            if (null != currentDevice) {
                //Device disconnected
                onDeviceDisconnected();
            }
            
            // Any previous device has already gone through onDeviceDisconnected, so its receiver
            // is removed and the current video cleared before the new device is stored.
            setCurrentDevice(changedDevice);

            // Re-read through the locked getter; from here on this model receives the new device's
            // sync video messages.
            currentDevice = getCurrentDevice();
            currentDevice.mDeviceController.getSyncVideoClient().addReceiver(this);

            if (currentDevice.mDeviceController.isVideoPlaying()) {

                Logger.d(LOG_TAG, String.format("[%s] VIP on device", currentDevice.mFriendlyName));

                // The sync video client must be a SyncStatefulExtension here, or the cast throws
                // ClassCastException. Its sticky state seeds the current video, so a video already
                // playing on the screen is adopted.
                final SyncMessageState stickyState = ((SyncStatefulExtension)(currentDevice.mDeviceController.getSyncVideoClient())).getState();

                // Initialize current video model with sticky state on the device
                updateCurrentVideo(stickyState.mGUID, stickyState.mTitle, stickyState.mDescription, stickyState.mImageURL,
                        stickyState.mIsLive, stickyState.mVideoPosition, stickyState.mIsDVRSupported);

            } else {
                
                Logger.d(LOG_TAG, String.format("[%s] NO VIP on device", currentDevice.mFriendlyName));

            }

            // Read after the sticky-state update. Example: if requested A is already playing on
            // the device, the GUIDs match and nothing starts; if the device plays B or nothing, A
            // is started.
            VideoInfo requestedVideo = getRequestedVideo();
            VideoInfo currentVideo = getCurrentVideo();

            if (requestedVideo != null) {
                /*
                 * A requested video that isn't the current video is started on the new device
                 */

                if (currentVideo == null || !currentVideo.getGUID().equals(requestedVideo.getGUID())) {

                    Logger.v(LOG_TAG, String.format("Starting video from model: [\"%s\" %s on %s", requestedVideo.getTitle(), String.valueOf(getRequestedVideoPosition()), changedDevice.mFriendlyName));
                    // false marks this start as coming from the model rather than the UI; the
                    // callback only logs the outcome.
                    start(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean status) {
                            Logger.v(LOG_TAG, "Start video from model success");
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.e(LOG_TAG, "Start video from model failure");
                        }
                    }, false);

                    return;
                }
            }
        } else {
            // Screen device disconnected
            onDeviceDisconnected();
        }
    }

    /**
     * Does nothing when no device is tracked. Otherwise it detaches, announces
     * STOPPED_ON_DISCONNECT, and clears the current video and device, leaving the requested video
     * in place for the next screen that connects.
     */
    public void onDeviceDisconnected() {

        DeviceInstance currentDevice = getCurrentDevice();

        if (currentDevice == null) {
            return;
        }

        if (null != currentDevice.mDeviceController) {
            // Remove receiver for video messages
            currentDevice.mDeviceController.getSyncVideoClient().removeReceiver(this);
        }

        VideoInfo currentVideo = getCurrentVideo();

        if (null != currentVideo) {

            // Send stop message to video model if the current device disconnects
            VideoStatusMessage videoStatusMessage = new VideoStatusMessage();

            videoStatusMessage.setGUID(currentVideo.getGUID());
            videoStatusMessage.setVideoStatus("STOPPED_ON_DISCONNECT");
            // Emitted before clearCurrentVideo, while the current video's GUID is still available.
            emit(videoStatusMessage);

        }

        clearCurrentVideo();
        setCurrentDevice(null);
    }

    /*
     * Start / stop of video
     */

    // Start video from the requestedVideo in the model
    public void start(final ICommandCallback<Boolean> callback) {
        // The public entry always marks the start as coming from the UI.
        start(callback, true);
    }

    /**
     * Needs a device and a requested video whose GUID differs from the current one. It fetches
     * stream info for the device's screen type and then runs the start transaction. Every path
     * that does not reach the fetch ends in callback.onFailure.
     */
    private void start(final ICommandCallback<Boolean> callback, final boolean fromUI) {
        // Send the start video for current video

        DeviceInstance currentDevice = getCurrentDevice();

        if (null != currentDevice) {

            ScreenType screenType = currentDevice.getDeviceType().getScreenType();

            VideoInfo requestedVideo = getRequestedVideo();
            VideoInfo currentVideo = getCurrentVideo();

            // This comparison ignores case. Example: with requested "abc" and current "ABC" the
            // videos count as the same, so nothing starts and the caller gets a failure.
            if (null != requestedVideo && ((null == currentVideo) || !currentVideo.getGUID().equalsIgnoreCase(requestedVideo.getGUID()))) {

                String requestedVideoDebugString = requestedVideo.getTitle();
                String currentVideoDebugString = null != currentVideo ? currentVideo.getTitle() : "N/A";
                String transactionSourceString = fromUI ? "FROM UI" : "FROM MODEL";
                Logger.v(LOG_TAG, String.format("Transaction [*]: %s - fetching stream info \n\tRequestedVideo = %s\n\tCurrentVideo = %s", transactionSourceString, requestedVideoDebugString, currentVideoDebugString));

                requestedVideo.fetchStreamInfo(screenType, new ICommandCallback<VideoStreamInfo>() {
                    @Override
                    public void onSuccess(VideoStreamInfo videoStreamInfo) {

                        startVideoTransaction.execute(new ICommandCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {

                                // Read when the transaction completes rather than captured
                                // earlier, so STARTED and the metrics view describe whatever is
                                // current at that moment.
                                VideoInfo currentVideo = getCurrentVideo();

                                if (null != currentVideo) {
                                    VideoStatusMessage videoStatusMessage = new VideoStatusMessage();
                                    videoStatusMessage.setGUID(currentVideo.getGUID());
                                    videoStatusMessage.setIsLive(currentVideo.isLive());
                                    videoStatusMessage.setIsDVRSupported(currentVideo.isDVRSupported());
                                    videoStatusMessage.setVideoStatus("STARTED");
                                    emit(videoStatusMessage);
                                    MetricsAdapter.newTVView(currentVideo);
                                }

                                // The callback may be null; success and failure are then not
                                // reported.
                                if (null != callback) {
                                    callback.onSuccess(result);
                                }

                            }

                            @Override
                            public void onFailure(BelsarioError error) {

                                if (null != callback) {
                                    callback.onFailure(error);
                                }

                            }
                        }, fromUI);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Log.w("VZBSDK", "WARNING - Could not fetch streaminfo for %@. Will try to play on phone by default." +
                                requestedVideo);

                        Logger.w("VZBSDK", "WARNING - Could not fetch streaminfo for %@. Will try to play on phone by default." +
                                requestedVideo);

                        // A stream-info failure is passed through to the caller unchanged, and no
                        // start transaction runs.
                        if (null != callback) {
                            callback.onFailure(error);
                        }
                    }
                });

                // Returning here keeps the generic failure at the end from also firing while the
                // fetch is pending.
                return;
            }

            // Reached when there is no requested video or it already matches the current one.
            Logger.e(LOG_TAG, "start: Error - Requesting video\n" + requestedVideo +
                "\nCurrentVideo " + currentVideo + "\n");

        } else {
            Logger.e(LOG_TAG, "start: Error - connectedDevice is null");
        }

        if (null != callback) {
            // Both rejection cases report a failure with an empty message, including when the
            // requested video is already playing.
            callback.onFailure(BelsarioError.newError(""));
        }
    }

    /*
     * public stop
     */
    public boolean stop() {
        return stop("stop_implicit");
    }

    /**
     * Returns false without contacting the device when no video is current. Otherwise it asks the
     * controller to stop if one exists, emits INTERRUPTED and clears the current video even when
     * there is no device or controller.
     */
    public boolean stop(String reason) {

        VideoInfo currentVideo = getCurrentVideo();

        if (null != currentVideo) {

            Logger.d(LOG_TAG, "Calling stop on " + currentVideo);

            DeviceInstance currentDevice = getCurrentDevice();

            if (null != currentDevice && null != currentDevice.mDeviceController) {
                currentDevice.mDeviceController.stop(currentVideo, reason);
            }

            VideoStatusMessage videoStatusMessage = new VideoStatusMessage();

            videoStatusMessage.setGUID(currentVideo.getGUID());
            videoStatusMessage.setVideoStatus("INTERRUPTED");
            emit(videoStatusMessage);

            clearCurrentVideo();

            return true;
        }

        return false;
    }

    /*
     * Video Playback movement
     */
    public void play() {

        // play, pause, seek and setActiveTracks share this pattern: they act only when there is a
        // current video and a device with a controller, and otherwise do nothing and report
        // nothing.
        VideoInfo currentVideo = getCurrentVideo();

        if (null != currentVideo) {

            DeviceInstance currentDevice = getCurrentDevice();

            if (null != currentDevice && null != currentDevice.mDeviceController) {

                Logger.d(LOG_TAG, "Calling play on " + currentVideo);
                currentDevice.mDeviceController.play(currentVideo);

            }

        }
    }

    public void pause() {

        VideoInfo currentVideo = getCurrentVideo();

        if (null != currentVideo) {

            DeviceInstance currentDevice = getCurrentDevice();

            if (null != currentDevice && null != currentDevice.mDeviceController) {

                Logger.d(LOG_TAG, "Calling pause on " + currentVideo);
                currentDevice.mDeviceController.pause(currentVideo);

            }

        }

    }

    public void seek(long seekTarget) {

        VideoInfo currentVideo = getCurrentVideo();

        if (null != currentVideo) {

            DeviceInstance currentDevice = getCurrentDevice();

            if (null != currentDevice && null != currentDevice.mDeviceController) {

                Logger.d(LOG_TAG, "Calling seek on " + currentVideo + " to " + seekTarget);
                // The stored position is not changed here; it moves only when later status
                // messages or setters update it.
                currentDevice.mDeviceController.seek(currentVideo, seekTarget);

            }

        }

    }

    /*
     * Audio subtitles and other tracks
     */
    public void setActiveTracks(List<VideoTrackInfo> mVideoTracks, int mTrackType) {

        VideoInfo currentVideo = getCurrentVideo();

        if (null != currentVideo) {

            DeviceInstance currentDevice = getCurrentDevice();

            if (null != currentDevice && null != currentDevice.mDeviceController) {

                Logger.d(LOG_TAG, "Calling setActiveTracks on " + currentVideo);
                // The tracks and type are forwarded as given; the model keeps no track state of
                // its own.
                currentDevice.mDeviceController.setActiveTracks(currentVideo, mVideoTracks, mTrackType);

            }

        }
    }

    // Receiving sync messages -------------------------------------------------

    @Override
    public void onReceive(SyncMessage message) {

        Logger.v(LOG_TAG, "Sync message update: " + message.toString());

        // Only VideoStatusMessage is handled; any other message is only logged.
        if (message instanceof VideoStatusMessage) {
            VideoStatusMessage videoStatusMessage = (VideoStatusMessage)message;

            // Terminal statuses never update the model. They are forwarded and clear the current
            // video only when the GUID matches it, so a stop for an earlier video is dropped.
            if ("FINISHED".equals(videoStatusMessage.getVideoStatus()) ||
                    "INTERRUPTED".equals(videoStatusMessage.getVideoStatus()) ||
                    "INTERRUPTED".equals(videoStatusMessage.getAdStatus()) ||
                    "STOPPED_ON_DISCONNECT".equals(videoStatusMessage.getVideoStatus()) ||
                    "FAILED".equals(videoStatusMessage.getVideoStatus())) {

                // Check if current video is stopped
                VideoInfo currentVideo = getCurrentVideo();

                if ((null != currentVideo) &&
                        videoStatusMessage.getGUID().equals(currentVideo.getGUID())) {

                    Logger.d(LOG_TAG, "Current video finished/interrupted/failed");

                    emit(videoStatusMessage);

                    clearCurrentVideo();
                }

                return;

            } else if (message instanceof HelloMessage && !((HelloMessage) message).isVideoInProgress()) {

                // Video model should not handle Hello message if a video is not in progress
                return;

            }

            // Any other status makes the message's video current, building it if the GUID differs,
            // and updates the position. The last status is refreshed before the message is
            // re-emitted.
            updateCurrentVideo(videoStatusMessage.getGUID(), videoStatusMessage.getTitle(), videoStatusMessage.getVideoDescription(), videoStatusMessage.getImageURL(),
                    videoStatusMessage.isLive(), videoStatusMessage.getVideoPosition(), videoStatusMessage.isDVRSupported());

            updateLastVideoStatus(videoStatusMessage);

            emit(videoStatusMessage);

        }
    }

    /**
     *
     * @param guid - GUID of the video
     * @param title - Title of the video
     * @param detail - Subtitle of the video
     * @param imageURL - Image url of the video
     * @param isLive - is the stream a live stream
     * @param videoPosition - playback position of the video
     * @param isDVRSupported - does the stream support DVR
     */
    public void updateCurrentVideo(String guid, String title, String detail, String imageURL,
                                   boolean isLive, long videoPosition, boolean isDVRSupported) {

        // For a new GUID, a VideoInfo is built from the fields and then replaced by a copy of the
        // requested video if that has the same GUID; otherwise a full fetch fills it in later.
        // Example: current A with a message for A at 120 only moves the position to 120.
        VideoInfo currentVideo = getCurrentVideo();

        if (null == currentVideo || !currentVideo.getGUID().equals(guid)) {

            currentVideo = new VideoInfo(guid, title, imageURL, isLive, isDVRSupported);
            currentVideo.getMetadata().setSubtitle(detail);
            // Stored before fetchVideoInfo is called, because the fetch fills in a video only
            // while its GUID is still the current one.
            setCurrentVideoInfo(currentVideo, videoPosition);

            VideoInfo requestedVideo = getRequestedVideo();

            if (requestedVideo != null && guid.equals(requestedVideo.getGUID())) {

                // prefer loading the requested video from memory
                setCurrentVideoInfo(requestedVideo.copy(), videoPosition);

            } else {

                // If not found in memory try fetching from API - this will load automatically when it succeeds
                fetchVideoInfo(guid);
            }

            Logger.d(LOG_TAG, "Updated with new video\n " + debugDescription());
        }

        // Applied on every call, so a repeated message for the same video still moves the
        // position.
        setCurrentVideoInfoPosition(videoPosition);

    }

    /*
     * Getter - setter methods --------------------------------------------
     */

    /**
     * Set the requested video
     * @param videoInfo - requested video
     */
    public void setRequestedVideo(VideoInfo videoInfo, long videoPosition) {
        // Passing null clears the request; the null check below then skips the fetch.
        synchronized (this) {
            requestedVideoInfo = videoInfo;
            requestedVideoPosition = videoPosition;
            requestedVideoShouldNotAutoPlay = false; // autoPlay by default
        }

        // intercept nonnull videoInfo so we can fetch more info and fill it in as needed
        final VideoInfo requestedVideo = getRequestedVideo();

        // Incomplete metadata starts an async fetch by GUID. The result replaces the requested
        // video only if its GUID still matches when it arrives.
        if (null != requestedVideo && !requestedVideo.isComplete()) {

            fetchVideoInfo(requestedVideo.getMetadata().getGUID());

        }

        Logger.d(LOG_TAG, "After setRequestedVideo\n" + debugDescription());
    }

    /**
     * Used to replace the requested video with the fetched video info
     * @param videoInfo - new requested video
     */
    private void setRequestedVideoInfo(VideoInfo videoInfo) {
        // Used by the fetch callback. Unlike setRequestedVideo, it keeps the position and
        // auto-play flag and starts no fetch.
        synchronized (this) {
            requestedVideoInfo = videoInfo;
        }
    }

    public synchronized VideoInfo getRequestedVideo() {
        return requestedVideoInfo;
    }

    public synchronized long getRequestedVideoPosition() {
        return requestedVideoPosition;
    }

    // Set the auto play info for requested video
    public void setRequestedVideoShouldNotAutoPlay(boolean shouldNotAutoPlay) {
        // Must be called after setRequestedVideo, because that method resets the flag to false.
        this.requestedVideoShouldNotAutoPlay = shouldNotAutoPlay;
    }

    public boolean shouldRequestedVideoNotAutoPlay() {
        return this.requestedVideoShouldNotAutoPlay;
    }

    /**
     * Unlike setRequestedVideo, this starts no metadata fetch for the cast-icon video.
     */
    public void setRequestedCastIconVideo(VideoInfo videoInfo, long videoPosition) {
        synchronized (this) {
            requestedCastIconVideoInfo = videoInfo;
            requestedCastIconPosition = videoPosition;
        }

        Logger.d(LOG_TAG, "After setRequestedCastIconVideo\n" + debugDescription());
    }

    public synchronized VideoInfo getRequestedCastIconVideo() {
        return requestedCastIconVideoInfo;
    }

    /**
     * videoInfo must be non-null since copy() is called on it. A position of -1 keeps the stored
     * one; fetchVideoInfo passes -1, so a stored 4500 survives the info swap.
     */
    public void setCurrentVideoInfo(VideoInfo videoInfo, long videoPosition) {
        synchronized (this) {
            // Defensive deep copy
            this.currentVideoInfo = videoInfo.copy();
            if (videoPosition != -1) {
                // set, unless the caller passes -1
                // meaning to preserve the current position
                this.currentVideoPosition = videoPosition;
            }
        }
    }

    @Nullable
    public synchronized VideoInfo getCurrentVideo() {
        return currentVideoInfo;
    }

    /**
     * Sets the position unconditionally, -1 included, unlike setCurrentVideoInfo.
     */
    public void setCurrentVideoInfoPosition(long videoPosition) {
        synchronized (this) {
            currentVideoPosition = videoPosition;
        }
    }

    public synchronized long getCurrentVideoPosition() {
        return currentVideoPosition;
    }

    public void clearCurrentVideo() {
        synchronized (this) {
            currentVideoInfo = null;
            currentVideoPosition = 0;
            // Note that requestedVideo is left intact! Will be cleared out in switch or clear when needed
        }
        Logger.d(LOG_TAG, "After clearCurrentVideo\n" + debugDescription());
    }

    /**
     * Move cast icon data out of the way of requested data
     */
    public void switchCastIconVideoToRequestedVideo() {
        // requestedCastIconVideoInfo must be non-null since it is copied, and the auto-play flag
        // keeps its previous value.
        synchronized (this) {
            requestedVideoInfo = requestedCastIconVideoInfo.copy();
            requestedVideoPosition = requestedCastIconPosition;

            requestedCastIconVideoInfo = null;
            requestedCastIconPosition = 0;
        }
        Logger.d(LOG_TAG, "After switchCastIconVideoToRequestedVideo\n" + debugDescription());
    }

    /**
     * Move the requested video to the current video
     */
    public void switchRequestedToCurrentVideo() {
        // requestedVideoInfo must be set since it is copied. Emptying the request afterwards means
        // onConnectedDeviceStateChange will not start it again on the next device.
        synchronized (this) {
            currentVideoInfo = requestedVideoInfo.copy();
            currentVideoPosition = requestedVideoPosition;

            requestedVideoInfo = null;
            requestedVideoPosition = 0;
            requestedVideoShouldNotAutoPlay = false;
        }
        Logger.d(LOG_TAG, "After switchRequestedToCurrentVideo\n" + debugDescription());
    }

    /**
     * Saves the current video state as the requested state
     */
    public void saveCurrentToRequestedVideo() {
        synchronized (this) {
            // currentVideoInfo must be set. The current slot stays as it is, so both slots hold
            // the same GUID, and start treats the video as already current until the current slot
            // is cleared.
            requestedVideoInfo = currentVideoInfo.copy();
            requestedVideoPosition = currentVideoPosition;
            requestedVideoShouldNotAutoPlay = false;
        }
        Logger.d(LOG_TAG, "After saveCurrentToRequestedVideo\n" + debugDescription());
    }

    public void clearRequestedAndCurrentVideo() {
        // Clears the current slot first, with its own lock and log, then the requested slot; the
        // cast-icon slot is untouched.
        clearCurrentVideo();
        synchronized (this) {
            requestedVideoInfo = null;
            requestedVideoPosition = 0;
            requestedVideoShouldNotAutoPlay = false;
        }
        Logger.d(LOG_TAG, "After clearRequestedAndCurrentVideo\n" + debugDescription());
    }

    private DeviceInstance getCurrentDevice() {
        synchronized (this) {
            return connectedDevice;
        }
    }

    @VisibleForTesting
    public void setCurrentDevice(DeviceInstance device) {
        synchronized (this) {
            connectedDevice = device;
        }
    }

    public VideoStatus getLastVideoStatus() {
        return mLastVideoStatus;
    }

    private void updateLastVideoStatus(VideoStatusMessage videoStatusMessage) {
        // The previous status is passed to the helper with the message; a null result leaves the
        // stored status unchanged.
        VideoStatus newVideoStatus = VideoStatusHelper.toVideoStatus(videoStatusMessage, mLastVideoStatus);

        if(null != newVideoStatus) {
            mLastVideoStatus = newVideoStatus;
        }
    }

    public void clearLastVideoStatus() {
        mLastVideoStatus = null;
    }

    /**
     * Results arrive asynchronously and apply only to slots whose GUID still matches, so a fetch
     * that returns after the model has moved to another video changes nothing.
     */
    public void fetchVideoInfo(final String guid) {
        // Fetches the full video info for the GUID and fills it into the current and requested video

        new VideoInfo().fetchVideoInfoForGUID(guid, new ICommandCallback<VideoInfo>() {
            @Override
            public void onSuccess(VideoInfo videoInfo) {

                VideoInfo currentVideoInfo = getCurrentVideo();
                // If this video isn't currently cued, we don't need to do anything
                if (null != currentVideoInfo && currentVideoInfo.getGUID().equals(videoInfo.getGUID())) {
                    // The fetched info is combined with the current entry through updateMetaData
                    // before it replaces that entry.
                    videoInfo.updateMetaData(currentVideoInfo);
                    // Keep the current position while replacing the video info
                    setCurrentVideoInfo(videoInfo, -1);

                    Logger.d(LOG_TAG, "Fetched current video info\n" + debugDescription());

                    // Only changes to the current video are broadcast; replacing the requested
                    // video sends nothing.
                    notifyCurrentVideoInfoUpdated();
                }

                VideoInfo requestedVideoInfo = getRequestedVideo();
                if (null != requestedVideoInfo && requestedVideoInfo.getGUID().equals(videoInfo.getGUID())) {
                    setRequestedVideoInfo(videoInfo);
                    Logger.d(LOG_TAG, "Fetched requested video info\n" + debugDescription());
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, String.format("[%s] Failed to fetch videoInfo  %s", guid, error.getMessage()));

                VideoInfo currentVideoInfo = getCurrentVideo();
                // If this video isn't currently cued, we don't need to do anything
                if (null != currentVideoInfo && currentVideoInfo.getGUID().equals(guid)) {
                    // The broadcast is sent on failure too, so listeners hear back for the current
                    // video either way.
                    notifyCurrentVideoInfoUpdated();
                }
            }
        });
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers registered in this app's
     * process get it.
     */
    private void notifyCurrentVideoInfoUpdated() {
        // Notify the app that the current video info was updated
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                .sendBroadcast(new Intent("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));
    }

    /* Test mocking methods */
    public void test_setStartVideoTransaction(StartVideoTransaction transaction) {
        startVideoTransaction = transaction;
    }

    /**
     * Clears the current slot directly, bypassing clearCurrentVideo and its log, then starts a
     * fetch for the GUID.
     */
    public void test_setCurrentVideoByGUID(String guid) {
        synchronized (this) {
            currentVideoInfo = null;
            currentVideoPosition = 0;
        }
        fetchVideoInfo(guid);
    }

    /**
     * Reads most slots through their synchronized getters; the cast-icon position and auto-play
     * flag are read directly.
     */
    private String debugDescription() {
        return "\n------------------------------------\n" +
                "Current Video Model\n" +
                "------------------------------------\n" +
                "CurrentVideoInfo               = " + getCurrentVideo() + "\n" +
                "CurrentVideoPosition           = " + getCurrentVideoPosition() + "\n" +
                "RequestedCastIconVideoInfo     = " + getRequestedCastIconVideo() + "\n" +
                "RequestedCastIconVideoPosition = " + requestedCastIconPosition + "\n" +
                "RequestedVideoInfo             = " + getRequestedVideo() + "\n" +
                "RequestedVideoPosition         = " + getRequestedVideoPosition() + "\n" +
                "RequestedVideoAutoPlay         = " + !requestedVideoShouldNotAutoPlay + "\n" +
                "------------------------------------\n";
    }

}
