/*
 * Runs the device card step of the cast workflow, which connects the selected device and hands off
 * to playback. start() either shows the card and calls launchAndConnect, or finishes at once when
 * the device is already screen-connected and there is video to play. While the card is up, two
 * inputs can end it: device-state broadcasts, which go through onSelectedDeviceStateChanged, and
 * sync messages from CurrentVideoModel. Both consult shouldStayOnDeviceCard before calling
 * onFinish. The sync receiver is added in show() and removed in onDismissed() and
 * removeModelListeners().
 */
package tv.belsario.ui.workflows.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Works as a child state under a parent TreeStateManager and is also the controller the device
 * card view calls back into.
 */
public class DeviceCardManager extends ThreadSafeStateManager implements DeviceCardContract.Controller {

    /**
     * Holds the pending delayed task so abortSelectionCountdown can cancel it; it is null when no
     * countdown is pending.
     */
    private Runnable mSelectionTimerTask;

    public DeviceCardManager(TreeStateManager parentStateManager)
    {
        super(parentStateManager);
    }

    /********************
     * State Management
     ********************/

    @Override
    protected boolean show()
    {
        if (!super.show()) return false;

        // The view reference set here is null-checked before every cast to
        // DeviceCardContract.View, because messages and state changes can arrive before show()
        // runs or after the card is gone.
        view = BelsarioUi.getStackManager().showDeviceCard(this);

        // The receiver is registered only once the card is visible, so sync messages cannot end
        // this state before it has shown anything.
        CurrentVideoModel.getInstance().addReceiver(mSyncMessageReceiver);

        return true;
    }

    /**
     * Sync messages are handed to the UI thread before onFinish or any view method runs, since
     * they are not assumed to arrive on it.
     */
    private SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver = (SyncMessage message) ->
    {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run()
            {
                Logger.d(LOG_TAG, "Received sync message: " + message.getName() + ", " + message);
                // Playback counts as under way for a HelloMessage reporting video in progress, or
                // for any VideoStatusMessage whose status is not "INTERRUPTED", including a null
                // status.
                if ((message instanceof HelloMessage && ((HelloMessage)message).isVideoInProgress()) ||
                        (message instanceof VideoStatusMessage && !"INTERRUPTED".equals(((VideoStatusMessage) message).getVideoStatus())))
                {
                    // Check to see if we should be staying on the device card
                    if (shouldStayOnDeviceCard()) {
                        return;
                    }
                    // Start player presentation
                    if (null != view) {
                        ((DeviceCardContract.View)view).onFinishing();
                    }
                    // Clearing this flag before onFinish keeps the card from being popped when it
                    // hides, so the player presentation can take its place.
                    shouldPopCardOnHide = false;
                    Logger.d(LOG_TAG, "[SWITCH TO PLAYER SCENARIO] Video is now playing, we should switch to the player");
                    onFinish();
                }
            }
        });
    };

    /**
     * Returns true when nothing playable can be shown. For example, requested null, current video
     * set and route PLAYER gives false, so the card finishes. The same video state with route not
     * PLAYER gives true, so the card stays.
     */
    private boolean shouldStayOnDeviceCard() {
        VideoInfo requestedVideoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        VideoInfo currentVideoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
        CurrentDeviceModel.DeviceRoute deviceRoute = CurrentDeviceModelFactory.getInstance().getSelectedDeviceRoute();

        // Rare scenario
        if (requestedVideoInfo == null && currentVideoInfo == null) {
            Logger.d(LOG_TAG, "[NO VIDEO SCENARIO] Rare scenario! No requested video and no current video, lets stay on the device status card");
            return true;
        }

        // If requested video is null, check if we are in player route. If not, stay on the card.
        else if (requestedVideoInfo == null && deviceRoute != CurrentDeviceModel.DeviceRoute.PLAYER) {
            Logger.d(LOG_TAG, "[PREVIEW MODE SCENARIO] We have just joined a video but the TV app says the route is not player, lets stay on the device status card");
            return true;
        }

        // A requested video is always enough to leave the card, whatever the route.
        return false;
    }

    /********************
     * Device Selection
     ********************/

    @Override
    public boolean start(TreeStateManager nextState)
    {
        if (!super.start(nextState)) return false;

        // The device, state and route are read once and used for the whole branch choice below.
        DeviceInstance selectedDeviceInstance = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        CurrentDeviceModel.DeviceRoute deviceRoute = CurrentDeviceModelFactory.getInstance().getSelectedDeviceRoute();

        // Kick off the DeviceCard immediately if the App is not connected
        if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED != deviceState)
        {
            Logger.v(LOG_TAG, "Launching DeviceCard (Starting LaunchAndConnect...) ");

            // Shown before launchAndConnect so the card is on screen while the connection
            // proceeds; the outcome returns later as a state-change broadcast.
            show();

            CurrentDeviceModel manager = CurrentDeviceModelFactory.getInstance();
            manager.launchAndConnect(selectedDeviceInstance);

        } else if (null == CurrentVideoModel.getInstance().getRequestedVideo()
                && null == CurrentVideoModel.getInstance().getCurrentVideo()) {

            // Connected with no video at all, so the card stays up as a status view rather than
            // finishing.
            Logger.v(LOG_TAG, "Launching DeviceCard (Connected but no video)");
            show();

        } else if (null == CurrentVideoModel.getInstance().getRequestedVideo() && deviceRoute != CurrentDeviceModel.DeviceRoute.PLAYER) {

            // If requested video is null, check if we are in player route. If not, show the card.
            Logger.v(LOG_TAG, "Launching DeviceCard (Connected, no requested video and not in player route)");
            show();
        }
        // Otherwise the App is connected and has a video to play, dismiss
        // the DeviceCard
        else
        {
            // Reached only when connected and either a requested video exists or the route is
            // PLAYER with a current video, so there is nothing to wait for.
            onFinish();
        }
        return true;
    }

    @Override
    protected void onDismissed()
    {
        // The countdown is cancelled first, so its delayed task cannot fire after the card has
        // failed out.
        abortSelectionCountdown();
        onFailure();

        Logger.d(LOG_TAG, "onDismissed() called");
        // Removes the same receiver that removeModelListeners removes; the receiver is a single
        // field instance, so both calls refer to the same object.
        CurrentVideoModel.getInstance().removeReceiver(mSyncMessageReceiver);
    }

    /**************************
     * Model Event Handling
     **************************/

    @Override
    protected void addModelListeners()
    {
        super.addModelListeners();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                DeviceCardManager.this.onSelectedDeviceStateChanged();
            }
        };
        // Each selected-device state broadcast sends the card through
        // onSelectedDeviceStateChanged, which updates the view and may end this state.
        registerBroadcastReceiver(receiver, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }

    @Override
    protected void removeModelListeners() {
        super.removeModelListeners();
        Logger.d(LOG_TAG, "Removing sync message receiver");
        CurrentVideoModel.getInstance().removeReceiver(mSyncMessageReceiver);
    }

    /**************************
     * Device State Handling
     **************************/

    private void onSelectedDeviceStateChanged()
    {
        CurrentDeviceModel manager = CurrentDeviceModelFactory.getInstance();

        Logger.d(LOG_TAG, "Device state changed " + manager.getSelectedDeviceState());
        if (null != view)
        {
            ((DeviceCardContract.View)view).onDeviceStateChanged();
        }

        // SCREEN_CONNECTED returns right away, so the checks below run only for other states.
        if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == manager.getSelectedDeviceState())
        {
            Logger.v(LOG_TAG, "App launch success on " + manager.getSelectedDevice().mFriendlyName);
            onFinishWithDelay();
            return;
        } else if (CurrentDeviceModel.DeviceState.DISCONNECTED == manager.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App connection disconnected");
            onFailure();
        }

        // DISCONNECTED and PHONE_CONNECTED both end the step with onFailure. Any other state only
        // refreshes the view and leaves the card up.
        if (CurrentDeviceModel.DeviceState.PHONE_CONNECTED == manager.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App connection Phone connected");
            onFailure();
        }
    }

    /****************************************
     * Finalize App Launch and Device Select
     *****************************************/

    // Finish with a delay to show the status card
    @Override
    public void onFinishWithDelay()
    {
        Logger.d(LOG_TAG, "onFinishWithDelay() called");
        // If we don't have requested video payload spin the countdown timer
        if (null == CurrentVideoModel.getInstance().getRequestedVideo() && null == CurrentVideoModel.getInstance().getCurrentVideo()) {
            Logger.v(LOG_TAG, "Finishing with delay");
            // With no video in either slot there is no player to open, so a timed countdown runs
            // instead of an immediate finish.
            startSelectionCountdown();

        } else {
            // Uses the same test as the sync receiver, so both paths agree on when to stay on the
            // card.
            if (shouldStayOnDeviceCard()) {
                return;
            }

            // Start player presentation
            Logger.v(LOG_TAG, "Finishing without delay: shouldPopCardOnHide");
            if (null != view) {
                ((DeviceCardContract.View)view).onFinishing();
            }
            // Mirrors the sync receiver: the view is told it is finishing and the card is not
            // popped, then the state finishes.
            shouldPopCardOnHide = false;
            onFinish();
        }
    }

    private void startSelectionCountdown()
    {
        Logger.v(LOG_TAG, "Starting selection count down timer");

        // Cancelling any earlier task first leaves at most one countdown pending when this is
        // called repeatedly.
        abortSelectionCountdown();
        mSelectionTimerTask = new FinalizeSelectionTask(this);
        // The delay is 2 * 1000 = 2000 ms, posted on the UI thread.
        AsyncManager.runOnUIDelayed(mSelectionTimerTask, 2 * 1000);
    }

    private void abortSelectionCountdown()
    {
        Logger.v(LOG_TAG, "Aborting selection count down timer");
        // Safe to call with no countdown pending; it does nothing then, which lets onDismissed
        // call it on every path.
        if (null != mSelectionTimerTask)
        {
            AsyncManager.cancelUIRunnable(mSelectionTimerTask);
            mSelectionTimerTask = null;
        }
    }

    private void onTimerFinalizedSelection()
    {
        Logger.v(LOG_TAG, "Finished selection count down timer");
    }

    /**
     * This is a static inner class to prevent potential memory leaks since the Android Handler is
     * not closed automatically.
     */
    private static class FinalizeSelectionTask implements Runnable {

        /**
         * The weak reference lets the manager be collected while the task waits in the UI queue;
         * run() then does nothing.
         */
        private final WeakReference<DeviceCardManager> deviceCardManagerWeakReference;

        private FinalizeSelectionTask(@NonNull DeviceCardManager deviceCardManager) {
            this.deviceCardManagerWeakReference = new WeakReference<>(deviceCardManager);
        }

        @Override
        public void run() {
            DeviceCardManager deviceCardManager = this.deviceCardManagerWeakReference.get();
            if (null != deviceCardManager) {
                deviceCardManager.onTimerFinalizedSelection();
            }
            // Cleared after one run, so the task never reaches the manager twice.
            this.deviceCardManagerWeakReference.clear();
        }
    }

    /************************
     * UI Layer Contract
     ************************/

    ///////////
    // Views //
    ///////////
    @Override
    public void userDidPressDisconnect() {

        DeviceInstance currentDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        Logger.d(LOG_TAG, "User pressed disconnect on device card. State: " + deviceState + " Device: " + currentDevice);

        // The cancellation metric is logged only while a device is selected and not yet
        // screen-connected, that is, while a launch and connect is still in progress; the two
        // zeros and null are passed as they stand.
        if (null != currentDevice) {
            if (deviceState != CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {

                /******* METRICS **********/
                MetricsAdapter.logStageCancelled(MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED,
                        MetricsEvent.APP_LAUNCH_CONNECT_STARTED,
                        0,
                        0,
                        "USER_INVOKED_CANCEL",
                        currentDevice,
                        null);
            }
        }

        // Deselect and onFinish run on every press, even with no selected device or an already
        // connected one.
        CurrentDeviceModelFactory.getInstance().deselect();
        onFinish();
    }

    @Override
    public void cardWasDismissed(Fragment deviceCard)
    {
        // Adds nothing to the base handling of the card's dismissal.
        super.cardWasDismissed(deviceCard);
    }
}
