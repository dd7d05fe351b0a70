/*
 * Drives the player card shown while a video plays on the connected screen device. Starting shows
 * the card unless there is no current video or the layouts config suppresses it. While shown, it
 * listens for device state, video info and route broadcasts, plus sync messages from the current
 * video model. Losing the screen device fails the state, and leaving the PLAYER route finishes it.
 * Card callbacks forward play, pause, seek and stop to the current video model, pick caption
 * tracks on the device controller, and open an audio track selection child whose finish leaves the
 * card in place.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class PlayerCardManager extends ParentStateManager implements PlayerCardContract.Controller, SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Kept so removeModelListeners can unregister the same receiver instance that
     * addModelListeners registered with the current video model.
     */
    private SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver;

    public PlayerCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    // ----------------------------------------------------------------------
    // StateManager overrides
    // ----------------------------------------------------------------------

    @Override
    protected boolean show() {
        // If the base show fails, nothing is displayed and false is returned.
        if (!super.show()) {
            return false;
        }

        // Skip the player card if the layouts config suppresses it
        if(!shouldShowPlayerCard()) {
            // With no video or a suppressed card, the manager finishes at once, but show still
            // reports success.
            onFinish();
            return true;
        }

        view = BelsarioUi.getStackManager().showPlayerCard(this);
        // A null view from the stack manager means the card could not be shown, so the state
        // fails.
        if (null == view) {
            onFailure();
            return false;
        }

        return true;
    }

    @Override
    public boolean start() {

        if (!super.start())
            return false;

        // start returns true whatever show returns; a failed show is reported through onFailure
        // instead.
        show();

        return true;
    }

    @Override
    public boolean stop() {

        if (!super.stop())
            return false;

        // Once the base stop succeeds, stopping always finishes the manager.
        onFinish();

        return true;
    }

    @Override
    protected void addModelListeners() {
        super.addModelListeners();

        // Device State Changes
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceStateChange();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Refreshes the card for the new video info; the update is ignored while no view
                // is shown.
                onVideoInfoUpdated();
            }
        }, new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));

        // Route updates
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRouteUpdated();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_ROUTE_STATE_CHANGED"));

        // Sync Message Receiver Updates
        mSyncMessageReceiver = new SyncMessageReceiver(this);
        // A wrapper holding only a weak reference is registered, so the model's receiver list does
        // not by itself keep this manager reachable; it relays messages to onReceive on the UI
        // thread.
        CurrentVideoModel.getInstance().addReceiver(
                mSyncMessageReceiver);
    }

    @Override
    protected void removeModelListeners() {
        super.removeModelListeners();
        // Unregisters the wrapper created in addModelListeners, which must have run first for the
        // field to be set.
        CurrentVideoModel.getInstance().removeReceiver(mSyncMessageReceiver);
    }

    private void onDeviceStateChange() {
        // Only the loss of the connected screen device matters here; other device state changes
        // are ignored.
        if (CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice() == null) {
            onFailure();
        }
    }

    private void onVideoInfoUpdated() {
        if ( null != view) {
            ((PlayerCardContract.View) view).updateUIForVideo();
        }
    }

    private void onRouteUpdated() {
        CurrentDeviceModel.DeviceRoute route = CurrentDeviceModelFactory.getInstance().getSelectedDeviceRoute();
        Logger.d(LOG_TAG, "Route updated to " + route);

        // Any route other than PLAYER finishes the manager; staying on PLAYER leaves the card up.
        if (route != CurrentDeviceModel.DeviceRoute.PLAYER) {
            // Suppress the hide animation so the player card does not pop out
            // when leaving the player route
            shouldPopCardOnHide = false;
            onFinish();
        }
    }

    // ----------------------------------------------------------------------
    // Sync Message Receiver
    // ----------------------------------------------------------------------

    private static class SyncMessageReceiver implements
            tv.belsario.sync.channel.base.SyncMessageEmitter.SyncMessageReceiver {

        /**
         * Weak, so a message arriving after the manager has been collected is dropped and does not
         * keep it alive.
         */
        final private WeakReference<PlayerCardManager>
                playerCardManagerWeakReference;

        public SyncMessageReceiver(@NonNull final PlayerCardManager playerCardManager) {
            playerCardManagerWeakReference = new WeakReference<>(playerCardManager);
        }

        @Override
        public void onReceive(final SyncMessage msg) {
            // Delivery is posted to the UI thread, and the reference is read there at delivery
            // time rather than when the message arrives.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    PlayerCardManager playerCardManager =
                            playerCardManagerWeakReference.get();

                    // The reference is null once the manager has been collected, and the message
                    // is then discarded.
                    if (null != playerCardManager)
                        playerCardManager.onReceive(msg);
                }
            });
        }
    }

    @Override
    public void onReceive(SyncMessage msg) {

        // Only the status is logged; a null message logs NULL instead of failing.
        Logger.v(LOG_TAG, "Status: " + (msg != null ? msg.getStatus() : "NULL"));
    }

    // -------------------------------------------------------------------------------
    // Override
    // -------------------------------------------------------------------------------

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {

        if (!super.onChildFinished(nextState))
            return false;

        // When audio track selection finishes, control returns to the card, which stays shown.
        if (childStateManager instanceof AudioTrackSelectionManager) {
            // Audio Track Selection Finished
        } else {
            // Stop when any other child finishes
            onFinish();
        }

        return true;
    }

    // -------------------------------------------------------------------------------
    // PlayerCardController
    // -------------------------------------------------------------------------------

    /**
     * Action on clicking the Change Device
     *
     * @param currentVideo The current video
     * @param position The current position
     */
    @Override
    public void onChangedDeviceClick(VideoInfo currentVideo, long position) {

        Logger.d(LOG_TAG, "Change device clicked");
    }


    /**
     * {@link PlayerCardContract.Controller}
     */
    @Override
    public void onPlayButtonClick() {
        Logger.d(LOG_TAG, "Play button clicked");
        CurrentVideoModel.getInstance().play();
    }

    /**
     * {@link PlayerCardContract.Controller}
     */
    @Override
    public void onPauseButtonClick() {
        Logger.d(LOG_TAG, "Pause button clicked");
        CurrentVideoModel.getInstance().pause();
    }

    /**
     * {@link PlayerCardContract.Controller}
     */
    @Override
    public void onStopButtonClick() {
        Logger.d(LOG_TAG, "Stop button clicked");
        // The route is switched to content browsing before the video is stopped with the user stop
        // reason.
        CurrentDeviceModelFactory.getInstance().setSelectedDeviceRoute("content-browsing");

        // Do not pop out the player card when it is hidden
        shouldPopCardOnHide = false;
        CurrentVideoModel.getInstance().stop("stop_by_user");

        onFinish();
    }

    /**
     * {@link PlayerCardContract.Controller}
     */
    @Override
    public void onClosedCaptionsButtonClick(boolean enableCaptions) {
        Logger.d(LOG_TAG, "Closed captions button clicked: enable captions = " + enableCaptions);

        DeviceInstance castDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        // Captions need a connected device; without one nothing is sent.
        if(castDevice == null) {
            Logger.w(LOG_TAG, "Not sending active tracks: connected device = null");
            return;
        }

        DeviceController activeDeviceClient = castDevice.mDeviceController;
        // A missing controller, or one without caption support, makes the click do nothing.
        if(activeDeviceClient != null && activeDeviceClient.supportsClosedCaptions()) {
            // Track type 1 is the text (captions) track
            VideoTrackStatus videoTracksStatus = activeDeviceClient.getTrackStatus(1);
            if(videoTracksStatus == null) {
                Logger.w(LOG_TAG, "Not sending active tracks: VideoTrackStatus = null");
                return;
            }

            List<VideoTrackInfo> availableCCTracks = activeDeviceClient.getTrackStatus(1).getAvailableTracks();
            VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
            // With no current video nothing is sent, since active tracks are set against a video.
            if ( currentVideo != null ) {
                if (enableCaptions) {
                    String language = "en";
                    // Look for the first track that is in "English" language
                    VideoTrackInfo selectedTrack = null;
                    // Matching is a lowercase substring test, so "en-US" becomes "en-us" and
                    // "English" becomes "english", and both contain "en"; the first match in list
                    // order wins.
                    for (VideoTrackInfo track : availableCCTracks) {
                        if (track.getLanguage().toLowerCase().contains(language)) {
                            selectedTrack = track;
                            break;
                        }
                    }

                    // Found something, show it
                    if (null != selectedTrack) {
                        // Only the one chosen track is made active for track type 1; if none
                        // matched, nothing is sent.
                        List<VideoTrackInfo> tracks = new ArrayList<>();
                        tracks.add(selectedTrack);
                        activeDeviceClient.setActiveTracks(currentVideo, tracks, 1);
                    }
                } else {
                    // Turning captions off passes an empty track list for type 1.
                    activeDeviceClient.setActiveTracks(currentVideo, new ArrayList<VideoTrackInfo>(), 1);
                }
            }
        }
    }

    /**
     * {@link PlayerCardContract.Controller}
     */
    @Override
    public void onAudioTrackSelectionButtonClicked() {
        Logger.d(LOG_TAG, "Audio track selection button clicked");
        // The child runs under this manager; its finish is handled in onChildFinished and keeps
        // the card shown.
        startChild(AudioTrackSelectionManager.class);
    }

    /**
     * {@link tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract.Controller}
     *
     * @param timeInSec The position to seek to
     */
    @Override
    public void onSeekVideoPosition(long timeInSec) {
        Logger.d(LOG_TAG, "Seeking to: " + timeInSec);

        // The position is in seconds and goes to the current video model unchanged.
        CurrentVideoModel.getInstance().seek(timeInSec);
    }


    // The player card can be suppressed through the layouts configuration

    private boolean shouldShowPlayerCard() {
         // With no current video there is nothing to control, so the card is skipped.
         VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
         if(null == videoInfo) {
             Logger.d(LOG_TAG, "Current video is null, so not showing the player card");
             return false;
         }
         boolean isLiveContent = videoInfo.isLive();
        // The suppression setting is looked up for live or non-live content; only the exact value
        // "yes" suppresses the card, so null or any other string shows it.
        String ret = BelsarioUi.getLayoutsConfig().getPlayerCardConfiguration("shouldSuppressPlayerCard", isLiveContent);
        if( (ret != null) && (ret.equals("yes")) ) {
            return false;
        }
        else {
            return true;
        }
    }
}
