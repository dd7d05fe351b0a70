// Workflow state that applies the workflow's automatic device selection policy (a given TV, the
// only TV, the first TV...): it may wait for discovery to find the TV, then (once the host has
// signed the user in where it must) selects it, pairs with it and installs the app before the
// device card connects; without a pick the user chooses.
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import tv.belsario.api.BelsarioContext;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.workflows.common.deviceSelection.AppInstallCardManager;
import tv.belsario.ui.workflows.common.deviceSelection.PairingCardManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Finishes with no next state when nothing is selected (the entry point manager then shows the
 * device selection card), with DeviceCardManager once a device is selected and ready, and with
 * PostDeviceSelectionManager (which fails with nothing selected) when pairing or the install failed.
 */
public class AutomaticDeviceSelectionManager extends ParentStateManager
        implements DeviceSelectionCallback, FindingDeviceCardContract.Controller {

    private AutomaticDeviceSelectionWaiter mWaiter;

    public AutomaticDeviceSelectionManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) {
            return false;
        }

        AutomaticDeviceSelectionState selectionState = getSelectionState();
        selectionState.doAutomaticDeviceSelection();

        DeviceInstance device = selectionState.getAutomaticallySelectedDeviceInstance();
        if (null != device) {
            Logger.v(LOG_TAG, "Device selected by policy " + selectionState.policy() + ": " + device.toShortString());
            selectDevice(device);
            return true;
        }

        // Without a policy the user picks among the devices found so far
        if (AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None == selectionState.policy()
                && DeviceCache.getInstance().getAllowedDeviceCount() > 0) {
            onFinish();
            return true;
        }

        // Give discovery its minimum time to find the device the policy asks for
        long remainingWaitInSeconds = getRemainingDiscoveryWaitInSeconds();
        if (selectionState.shouldWaitMinDiscoveryTimeForPolicy() && remainingWaitInSeconds > 0) {
            Logger.v(LOG_TAG, "Waiting " + remainingWaitInSeconds + " s for devices to be discovered");
            mWaiter = new AutomaticDeviceSelectionWaiter(this);
            mWaiter.startWaiting(remainingWaitInSeconds);

            // The finding device card is shown only over the host app
            if (AppStateMonitor.getInstance().isAppInForeground()) {
                show();
            }
            return true;
        }

        Logger.v(LOG_TAG, "Nothing to wait for, going to device selection");
        onFinish();
        return true;
    }

    @Override
    protected boolean show() {
        if (!super.show()) {
            return false;
        }

        view = BelsarioUi.getStackManager().showFindingDeviceCard(this);
        return true;
    }

    /**
     * Seconds left of the UI config's minimum discovery time, counted from when the Wi-Fi came up
     * (discovery starts then); 0 without Wi-Fi.
     */
    private long getRemainingDiscoveryWaitInSeconds() {
        long discoveryStartTime = BelsarioContext.getInstance().mWifiInitTime;
        if (discoveryStartTime < 0) {
            return 0;
        }
        long minimumWaitMs = UiConfigManager.getInstance()
                .getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() * 1000L;
        long remainingMs = minimumWaitMs - (System.currentTimeMillis() - discoveryStartTime);
        // Rounded up, so a wait that has begun is never cut short
        return remainingMs > 0 ? (remainingMs + 999) / 1000 : 0;
    }

    private void selectDevice(DeviceInstance device) {
        // The finding device card goes when the next card is pushed
        shouldPopCardOnHide = false;
        if (null != view) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }

        // The TV is kept, pre-selected, while the host signs the user in where it must
        CurrentDeviceModelFactory.getInstance().preSelect(device);
        startChild(UserAuthStateManager.class);
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {
        if (!super.onChildFinished(nextState)) {
            return false;
        }

        if (!childStateManager.isStateFinished()) {
            // Pairing or the install failed (the user dismissed its card, which closes the card
            // screen): the device is let go, and post device selection, with nothing selected,
            // ends the workflow
            if (null != CurrentDeviceModelFactory.getInstance().getSelectedDevice()) {
                CurrentDeviceModelFactory.getInstance().deselect();
            }
            onFinish(new PostDeviceSelectionManager(this));
        } else if (childStateManager instanceof UserAuthStateManager) {
            if (null == nextState) {
                CurrentDeviceModelFactory.getInstance().select(CurrentDeviceModelFactory.getInstance().getPreSelectedDevice());
                MetricsAdapter.deviceSelected();

                // The app can only be launched on a paired TV that has it installed
                startChild(PairingCardManager.class);
            } else {
                // The host signs the user in; EntryPointManagerV2.postAuth goes on with the TV,
                // and post device selection, with nothing selected, ends the workflow
                onFinish(nextState);
            }
        } else if (childStateManager instanceof PairingCardManager) {
            startChild(AppInstallCardManager.class);
        } else if (childStateManager instanceof AppInstallCardManager) {
            onFinish(new DeviceCardManager(this));
        }
        return true;
    }

    // ----------------------------------------------------------------------
    // Waiting
    // ----------------------------------------------------------------------

    private void stopWaiting() {
        if (null != mWaiter) {
            mWaiter.stopWaiting();
            mWaiter = null;
        }
    }

    @Override
    protected boolean beforeStop() {
        stopWaiting();
        return super.beforeStop();
    }

    @Override
    protected boolean beforeOnFinish() {
        stopWaiting();
        return super.beforeOnFinish();
    }

    @Override
    protected boolean beforeOnFailure() {
        stopWaiting();
        return super.beforeOnFailure();
    }

    // ----------------------------------------------------------------------
    // DeviceSelectionCallback
    // ----------------------------------------------------------------------

    @Override
    public AutomaticDeviceSelectionState getSelectionState() {
        return BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState();
    }

    @Override
    public void onDeviceReady(DeviceInstance deviceInstance) {
        mWaiter = null;
        if (!isStateStartedOrResumed()) {
            return;
        }

        if (null != deviceInstance) {
            Logger.v(LOG_TAG, "Device found while waiting: " + deviceInstance.toShortString());
            selectDevice(deviceInstance);
        } else {
            Logger.v(LOG_TAG, "Wait ended without a device, going to device selection");
            shouldPopCardOnHide = false;
            if (null != view) {
                BelsarioUi.getStackManager().markCardForDismissal(view);
            }
            onFinish();
        }
    }
}
