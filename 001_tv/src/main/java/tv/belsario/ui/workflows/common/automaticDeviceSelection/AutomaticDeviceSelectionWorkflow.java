/*
 * Decides at start whether device selection can proceed at once or must wait for discovery. start
 * runs the stored selection state's policy. A picked device, or a None policy with devices already
 * cached, finishes straight away. A waiting policy with search time left hands off to
 * AutomaticDeviceSelectionWaiter and may show a finding-device card. The waiter reports through
 * onDeviceReady, which removes the stack entry and moves to DeviceSelectionWorkflow. That move is
 * deferred until setFragmentCreated if the card was shown but its fragment is not ready. Skipping
 * from the card selects an empty device and goes to PostDeviceSelectionWorkflow.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import app.di.ServiceLocator;
import app.config.AppConfig;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.device.DeviceSessionManager;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCard;
import tv.belsario.ui.workflows.states.types.StateManager;
import tv.belsario.ui.workflows.states.types.WorkflowState;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionWorkflow;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionWorkflow;

/**
 * This workflow embodies the different logic checks made to determine
 * if a device should be preselected.
 */
public class AutomaticDeviceSelectionWorkflow extends WorkflowState
        implements DeviceSelectionCallback, FindingDeviceCard.Listener {

    /**
     * Set by setFragmentCreated; together with cardShown it decides whether finishing happens now
     * or is deferred.
     */
    private boolean fragmentCreated = false;
    /**
     * Set when the wait ended before the card's fragment existed; setFragmentCreated consumes it
     * once.
     */
    private boolean finishPending = false;
    private boolean cardShown = false;
    /**
     * Assigned only when start decides to wait; otherwise null, which the exit and skip hooks
     * check for.
     */
    AutomaticDeviceSelectionWaiter waiter;

    public AutomaticDeviceSelectionWorkflow(StateManager parentStateManager) {
        super(parentStateManager);
    }

    private void invokeOnFinish() {
        Logger.d(LOG_TAG, "invokeOnFinish");
        busy = false;

        if (stackHandle != null) {
            ServiceLocator.getStack().remove(stackHandle);
        }

        // Finish now if the card is ready or was never shown. fragmentCreated is cleared so that a
        // later run starts from not-created.
        if (fragmentCreated || !cardShown) {
            fragmentCreated = false;
            finishWithDeviceSelection();
        } else {
            // If the card was shown but its fragment is not yet created, this stays pending until setFragmentCreated is called.
            finishPending = true;
        }
    }

    private void finishWithDeviceSelection() {
        onFinish(new DeviceSelectionWorkflow(this));
    }

    @Override
    protected boolean showCard() {
        if (!super.showCard()) {
            return false;
        }

        // The handle is kept so that invokeOnFinish can remove this entry from the stack.
        stackHandle = ServiceLocator.getStack().push(this);

        return true;
    }

    @Override
    public boolean start(StateManager stateManagerCallback) {
        if (!super.start(stateManagerCallback)) {
            return false;
        }

        final AutomaticDeviceSelectionState mDeviceSelectionState = ServiceLocator.getSettings().getStackState(this).getAutomaticDeviceSelectionState();
        // Recomputed on each start, so the decision uses the current device cache rather than an
        // earlier run's result.
        mDeviceSelectionState.autoSelectDevice();

        AutomaticDeviceSelectionState mState = mDeviceSelectionState;

        // If we have some automatic device selected, then proceed to further steps
        if (mState.getAutoSelectedDevice() != null) {
            Logger.v(LOG_TAG, "invoking OnFinish as getAutomaticallySelectedDeviceInstance is not null");
            onFinish();
            return true;
        }

        // If we have none policy then directly proceed if there are any allowed devices
        if (mState.getPolicy() == AutomaticDeviceSelectionState.Policy.None) {
            if (DeviceCache.getInstance().getSortedDeviceCount() > 0) {
                Logger.v(LOG_TAG, "invoking OnFinish as AutomaticDeviceSelectionPolicy is none and there are available devices");
                onFinish();
                return true;
            }
        }

        // Wait for upto search timeout for the devices to be discovered
        if (mState.isShouldWait()) {
            // Time left in the discovery window is the configured timeout minus the time since the
            // search started. For example, a timeout of 10000 with a search begun 4000 earlier
            // leaves 6000. Once the elapsed time reaches the timeout, the result is zero or less
            // and no wait starts.
            long remainingTime = AppConfig.getInstance().getDiscoveryTimeout() - (System.currentTimeMillis() - DiscoveryManager.getInstance().getSearchStartTime());
            if (remainingTime > 0) {
                Logger.v(LOG_TAG, "Wait for devices to be discovered remainingTime=" + remainingTime);
                AutomaticDeviceSelectionWaiter mWaiter = new AutomaticDeviceSelectionWaiter(this);
                waiter = mWaiter;
                mWaiter.startWaiting(remainingTime);

                /** We have to wait but show the findingDeviceCard only if our app is in foreground */
                cardShown = false;
                // In the background the wait still runs but no card is shown, so cardShown stays
                // false and the finish is never deferred.
                if (AppStateMonitor.getInstance().isAppInForeground()) {
                    Logger.v(LOG_TAG, "Show finding device card");
                    cardShown = showCard();
                }

                return true;
            }
        }

        // Proceed automatically as there is nothing to wait for
        Logger.d(LOG_TAG, "Invoking onFinish as we don't have to wait for the devices to be discovered");
        // Reached when the policy does not wait or the discovery window has already passed; the
        // flow goes on to manual selection.
        finishWithDeviceSelection();
        return true;

    }

    /**
     * Finishing Waiting on devices
     */
    @Override
    protected boolean onExitWhileWaiting() {
        if (waiter != null) {
            // Stops the timeout and broadcast listener so they cannot call onDeviceReady after the
            // workflow is left.
            waiter.stopWaiting();
        }
        return super.onExitWhileWaiting();
    }

    @Override
    protected boolean onSkipWhileWaiting() {
        if (waiter != null) {
            // Same stop as on exit, done before the base class handles the skip.
            waiter.stopWaiting();
        }
        return super.onSkipWhileWaiting();
    }

    ////////////////////////////////////////////////////////
    // DeviceSelectionCallback / FindingDeviceCard.Listener
    ////////////////////////////////////////////////////////

    @Override
    public AutomaticDeviceSelectionState getSelectionState() {
        return ServiceLocator.getSettings().getStackState(this).getAutomaticDeviceSelectionState();
    }

    @Override
    public void onDeviceReady(DeviceInstance deviceInstance) {
        invokeOnFinish();
    }

    @Override
    public void onSkipDeviceSelection() {
        // Records an empty device as the selection before bypassing DeviceSelectionWorkflow.
        DeviceSessionManager.getInstance().setSelectedDevice(DeviceInstance.empty());

        onFinish(new PostDeviceSelectionWorkflow(this));
    }

    @Override
    public void setFragmentCreated(boolean fragmentCreated) {
        this.fragmentCreated = fragmentCreated;

        // Completes a finish that invokeOnFinish deferred because the card's fragment did not
        // exist yet. The flag is cleared first so this runs once.
        if (finishPending) {
            finishPending = false;
            finishWithDeviceSelection();
        }
    }
}
