/*
 * Checks that the app is present on the currently selected device before the flow continues. start
 * asks the selected device's controller whether the app is installed. If it is installed, the
 * workflow finishes; a failed check or a missing controller makes it fail. If the app is missing,
 * the workflow shows the inline install card or moves to a tutorial or prompt workflow, depending
 * on device-type config. While active, a broadcast receiver fails the workflow if the selected
 * device disconnects. Install results, card dismissal and errors arrive through the
 * AppInstallCard.Listener methods, which finish or fail the workflow.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import app.di.ServiceLocator;
import app.config.AppConfig;
import state.StackState;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.DeviceSessionManager;
import tv.belsario.model.session.device.DeviceSessionState;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCard;
import tv.belsario.ui.workflows.states.types.StateManager;
import tv.belsario.ui.workflows.states.types.WorkflowState;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointWorkflow;
import tv.belsario.ui.stack.StackEntry;

public class AppInstallWorkflow extends WorkflowState
        implements AppInstallCard.Listener {

    public AppInstallWorkflow(StateManager parentStateManager) {
        super(parentStateManager);
    }

    /**
     * Called for each selected-device state broadcast. Only DISCONNECTED fails the workflow; other
     * states are ignored.
     */
    private void checkDisconnected() {

        if (DeviceSessionManager.getInstance().getState().equals(DeviceSessionState.ConnectionState.DISCONNECTED)) {
            onFailure();
        }
    }

    private void getAppStatus(final DeviceInstance device) {
        Logger.d(LOG_TAG, "STEP 1: GetAppStatus device=" + device);
        // Fail when there is no device or the device has no controller

        DeviceController controller = device != null ? device.controller : null;
        // A null device, or one with no controller, fails without querying anything.
        if (controller != null) {
            controller.checkAppInstalled(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean installed) {
                    if (installed) {
                        Logger.d(LOG_TAG, "App is already installed");
                        onFinish();
                    } else {
                        Logger.d(LOG_TAG, "App is not installed, proceeding with install");
                        launchAppInstallCard(device);
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "App Install check failed: " + error.getMessage());
                    // Qualified so that the workflow's onFailure runs, not this callback's method
                    // of the same name.
                    AppInstallWorkflow.this.onFailure();
                }
            });
        } else {
            onFailure();
        }
    }

    private void launchAppInstallCard(DeviceInstance device) {
        Logger.d(LOG_TAG, "Launching app install card " + device);

        DeviceController controller = device.controller;
        if (controller != null) {
            // Controllers that can install inline get the card here; the rest hand off to a
            // separate workflow.
            if (controller.canInstallAppInline()) {
                showCard();
            } else {
                // Reads the "enable" flag from this device type's config. When no value is
                // available it falls back to false, which selects the prompt workflow.
                boolean isDeviceCustomerTutorialEnabled = JSONReadHelper.readBoolean(
                        AppConfig.getInstance().getDeviceConfig(device.deviceInfo.type),
                        "enable")
                        .getValueOrDefault(Boolean.FALSE);
                if (isDeviceCustomerTutorialEnabled) {
                    // Workflow with customer tutorial enabled
                    transitionTo(AppInstallTutorialWorkflow.class);
                } else {
                    // Workflow with customer tutorial disabled
                    transitionTo(AppInstallPromptWorkflow.class);
                }
            }
        } else {
            onFailure();
        }
    }

    @Override
    protected boolean showCard() {
        if (!super.showCard()) {
            return false;
        }

        // Reached only if the base class showed the card; otherwise nothing is pushed and false is
        // returned.
        stackHandle = ServiceLocator.getStack().push(this);

        return true;
    }

    @Override
    protected void registerStateReceiver() {
        IntentFilter disconnectFilter = new IntentFilter();
        disconnectFilter.addAction("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED");

        BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkDisconnected();
            }
        };
        // A new receiver is created on each registration and handed to the base class helper.
        registerReceiver(disconnectReceiver, disconnectFilter);
    }

    @Override
    public boolean start(StateManager stateManagerCallback) {
        if (!super.start(stateManagerCallback)) {
            return false;
        }

        // Uses the device selected at start; a later selection change is caught in
        // onAppInstallCompleted.
        getAppStatus(DeviceSessionManager.getInstance().getSelectedDevice());

        return true;
    }

    ////////////////////////////////////////////////////////
    // AppInstallCard.Listener
    ////////////////////////////////////////////////////////

    @Override
    public void onAppInstallCompleted(boolean success, DeviceInstance device) {
        Logger.d(LOG_TAG, String.format("App install completed on %s, success = %s", device.name, success));

        if (success) {
            // A success for a device that is no longer selected is dropped, leaving the workflow
            // waiting for the current device's result.
            if (!device.equals(DeviceSessionManager.getInstance().getSelectedDevice())) {
                // Ignore callback from outdated selections
                Logger.d(LOG_TAG, "Ignoring callback from outdated selection " + device);
                return;
            }
            busy = false;
            onFinish();
        } else {
            onFailure();
        }
    }

    @Override
    public void onAppInstallFailed(String error) {
        Logger.d(LOG_TAG, "App install failed with error: " + error);
        // The selection is cleared before failing, so a device whose install failed does not stay
        // selected.
        DeviceSessionManager.getInstance().clearSelectedDevice();
        onFailure();
    }

    @Override
    public int getStackPosition() {

        StackState mStackState = ServiceLocator.getSettings().getStackState(this);

        // The help entry point always stacks at position 1, whatever the stack contains.
        if (mStackState.getEntryPoint() == EntryPointWorkflow.EntryPoint.SMART_HELP) {
            return 1;
        }

        // Otherwise the position is 1 only when one of these steps is already on the stack, and 0
        // if none is.
        boolean shouldStack = mStackState.contains(StackEntry.SMART_INSTALL) ||
                mStackState.contains(StackEntry.CAST_INTRODUCTION) ||
                mStackState.contains(StackEntry.PAIRING);
        return shouldStack ? 1 : 0;
    }

    @Override
    protected void onCardDismissed() {
        Logger.d(LOG_TAG, "App install card was dismissed");

        // Dismissing the card is handled like a failed install: the selection is cleared, then the
        // workflow fails.
        DeviceSessionManager.getInstance().clearSelectedDevice();

        onFailure();
    }
}
