/*
 * Workflow state that shows the device card while the selected device is launched and connected,
 * then ends itself based on the resulting device state. start() picks one of several paths: hand
 * off to the smart handoff card, show the card and call launchAndConnect, show the card for an
 * already connected device with no video, or finish at once. Afterwards, broadcasts of
 * selected-device-state changes drive onSelectedDeviceStateChanged, which refreshes the view and
 * finishes, fails or schedules a delayed finish. mSelectionTimerTask holds the single pending
 * delayed task. Every path that ends the state early cancels it first, so a stale post cannot call
 * onFinish later.
 */
package tv.belsario.ui.workflows.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModel.DeviceState;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.device.ICurrentDeviceModel;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * State that shows the device card and manages app connect or app launch
 */
public class DeviceCardManager extends ThreadSafeStateManager implements DeviceCardContract.Controller {

    /**
     * The one delayed task currently posted to the UI thread, or null. It must be the exact
     * instance that was posted so cancelUIRunnable can remove it.
     */
    private Runnable mSelectionTimerTask;

    public DeviceCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    protected boolean show() {
        if (!super.show()) {
            return false;
        }

        // view is also read by onSelectedDeviceStateChanged, which checks it for null because some
        // start() paths never call show().
        view = BelsarioUi.getStackManager().showDeviceCard(this);
        return true;
    }

    @Override
    public boolean start(TreeStateManager currentState) {
        if (!super.start(currentState)) {
            return false;
        }

        // HACK: Use device model to determine if sdk should handle launch for the smart handoff device
        ICurrentDeviceModel currentDeviceModel = CurrentDeviceModelFactory.getInstance();
        DeviceInstance device = currentDeviceModel.getSelectedDevice();
        if (device instanceof SmartHandoffDeviceInstance) {
            SmartHandoffDeviceInstance smartHandoffDeviceInstance = (SmartHandoffDeviceInstance) device;
            if (!smartHandoffDeviceInstance.shouldLaunch()) {
                Logger.d(LOG_TAG, "Skipping DeviceCard for SmartHandoff device");
                // Passing SmartHandoffDeviceCardManager as the exit state makes
                // EntryPointManagerV2.onChildFinished start that card instead of showing this one.
                onFinish(new SmartHandoffDeviceCardManager(this));
                return true;
            }
        }

        device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        // Any state other than SCREEN_CONNECTED shows the card and begins launch and connect.
        if (DeviceState.SCREEN_CONNECTED != deviceState) {
            Logger.v(LOG_TAG, "Launching DeviceCard (Starting LaunchAndConnect...) ");

            show();

            currentDeviceModel = CurrentDeviceModelFactory.getInstance();

            // A handoff device that neither deeplinks nor launches still gets the card shown, but
            // launchAndConnect is not called.
            if (device.isHandoffDevice()) {
                SmartHandoffDeviceInstance smartHandoffDevice = (SmartHandoffDeviceInstance) device;
                if (smartHandoffDevice.shouldDeeplink()) {
                    Logger.v(LOG_TAG, "SmartHandoff device shouldDeeplink");
                    currentDeviceModel.launchAndConnect(device);
                } else if (smartHandoffDevice.shouldLaunch()) {
                    Logger.v(LOG_TAG, "SmartHandoff device shouldLaunch");
                    currentDeviceModel.launchAndConnect(device);
                }
            } else {
                Logger.v(LOG_TAG, "Regular device - launchAndConnect");
                currentDeviceModel.launchAndConnect(device);
            }
        } else if (null == CurrentVideoModel.getInstance().getRequestedVideo() &&
                   null == CurrentVideoModel.getInstance().getCurrentVideo()) {
            Logger.v(LOG_TAG, "Launching DeviceCard (Connected but no video)");
            show();
        } else {
            // Connected with a video already requested or playing finishes without showing the
            // card.
            onFinish();
        }
        return true;
    }

    @Override
    protected void onDismissed() {
        // Cancelling first stops a pending timer from calling onFinish after onFailure has run.
        abortSelectionCountdown();
        // User has cancelled this workflow. Just fail
        onFailure();
    }

    @Override
    protected void addModelListeners() {

        super.addModelListeners();

        // Each selected-device-state broadcast re-evaluates the device state through
        // onSelectedDeviceStateChanged.
        registerBroadcastReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onSelectedDeviceStateChanged();
                    }
                }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

    }

    /**
     * SCREEN_LAUNCHED schedules deselect plus finish, SCREEN_CONNECTED goes through
     * onFinishWithDelay, and DISCONNECTED fails. Other states only refresh the view.
     */
    private void onSelectedDeviceStateChanged() {

        ICurrentDeviceModel currentDeviceModel = CurrentDeviceModelFactory.getInstance();

        if (null != view) {
            ((DeviceCardContract.View)view).onDeviceStateChanged();
        }


        // Launch-only completion: after 2000 ms the device is deselected and the state finishes.
        // This delayed post is stored in mSelectionTimerTask, so abortSelectionCountdown cancels
        // it.
        if (DeviceState.SCREEN_LAUNCHED == currentDeviceModel.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App launch completed on " + currentDeviceModel.getSelectedDevice().mFriendlyName);
            // Operation completed successfully.
            // After a delay, deselect the screen and finish
            abortSelectionCountdown();
            // Unlike FinalizeSelectionTask, this anonymous task keeps a strong reference to the
            // manager until it runs or is cancelled.
            mSelectionTimerTask = new Runnable() {
                @Override
                public void run() {
                    // Deselect the screen
                    CurrentDeviceModelFactory.getInstance().deselect();

                    onFinish();
                }
            };
            AsyncManager.runOnUIDelayed(mSelectionTimerTask, 2000);
        } else if (DeviceState.SCREEN_CONNECTED == currentDeviceModel.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App launch success on " + currentDeviceModel.getSelectedDevice().mFriendlyName);
            onFinishWithDelay();
        } else if (DeviceState.DISCONNECTED == currentDeviceModel.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App connection disconnected");
            // Operation did NOT complete successfully
            abortSelectionCountdown();
            onFailure();
        }
    }

    /**
     * Example: connected with no video starts a 2000 ms countdown that ends in onFinish. With a
     * video it finishes immediately, and EntryPointManagerV2 then starts
     * PostDeviceSelectionManager instead of dismissing all cards.
     */
    private void onFinishWithDelay() {
        // Wait before finishing only if no video is requested or playing
        if (null == CurrentVideoModel.getInstance().getRequestedVideo() && null == CurrentVideoModel.getInstance().getCurrentVideo()) {
            startSelectionCountdown();
        } else {
            // Don't pop the card on hide
            shouldPopCardOnHide = false;

            abortSelectionCountdown();
            onFinish();
        }
    }


    /**
     * Holds the manager only weakly, so the pending post does not keep it reachable. If it has
     * been collected, running the task does nothing.
     */
    private static class FinalizeSelectionTask implements Runnable {

        private final WeakReference<DeviceCardManager> deviceCardManagerWeakReference;

        private FinalizeSelectionTask(@NonNull DeviceCardManager deviceCardManager) {
            this.deviceCardManagerWeakReference = new WeakReference<>(deviceCardManager);
        }

        @Override
        public void run() {
            final DeviceCardManager deviceCardManager = this.deviceCardManagerWeakReference.get();
            if (null != deviceCardManager) {
                deviceCardManager.onTimerFinalizedSelection();
            }
            this.deviceCardManagerWeakReference.clear();
        }
    }


    private void startSelectionCountdown() {
        Logger.v(LOG_TAG, "Starting selection count down timer");

        // Aborting first keeps at most one countdown pending when state broadcasts repeat.
        abortSelectionCountdown();

        // Finalize selection on timeout
        mSelectionTimerTask = new FinalizeSelectionTask(this);

        AsyncManager.runOnUIDelayed(mSelectionTimerTask, 2000);
    }

    private void abortSelectionCountdown() {
        Logger.v(LOG_TAG, "Aborting selection count down timer");

        // Setting the field to null afterwards makes repeated aborts harmless.
        if (null != mSelectionTimerTask) {
            AsyncManager.cancelUIRunnable(mSelectionTimerTask);
            mSelectionTimerTask = null;
        }
    }

    private void onTimerFinalizedSelection() {
        Logger.v(LOG_TAG, "Finished selection count down timer");
        onFinish();
    }

    @Override
    public void userDidPressDisconnect() {

        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        DeviceState selectedDeviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        // The cancellation metric is logged only when a device is selected and has not reached
        // SCREEN_CONNECTED, so a user disconnecting an established connection is not counted as a
        // cancelled launch.
        if(null != selectedDevice && selectedDeviceState != DeviceState.SCREEN_CONNECTED) {
            MetricsAdapter.logStageCancelled(MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED,
                    MetricsEvent.APP_LAUNCH_CONNECT_STARTED, 0, 0, "USER_INVOKED_CANCEL", selectedDevice, null);
        }

        // Deselect the device
        CurrentDeviceModelFactory.getInstance().deselect();
        abortSelectionCountdown();
        // Finishes rather than fails, so the parent workflow proceeds through onChildFinished
        // after the user disconnects.
        onFinish();
    }
}
