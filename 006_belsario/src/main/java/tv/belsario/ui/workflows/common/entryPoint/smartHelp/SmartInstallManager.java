/*
 * Decides whether to offer installing the app on a device and, if so, shows the smart install card
 * for that device. start runs the smart install check asynchronously. On a successful SuccessBlock
 * with a host activity present, it stores the device, writes a specific-device policy into the
 * workflow state and shows the card on the UI thread. A yes from the user hands off to an
 * AutomaticDeviceSelectionManager with that policy already in place, and a no finishes this
 * manager.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpUtil;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartInstallChecker;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.SuccessBlock;
import tv.belsario.utils.BelsarioError;

public class SmartInstallManager extends ThreadSafeStateManager implements SmartInstallCardContract.Controller {
    /**
     * Set from the check result on the UI thread and read by the card through getAppInstallDevice;
     * null until a successful check.
     */
    @VisibleForTesting
    public DeviceInstance appInstallDevice;

    /**
     * Holds this manager so the anonymous Runnable can pass the manager itself, not the Runnable,
     * when looking up the workflow state.
     */
    private ThreadSafeStateManager self;

    public SmartInstallManager(TreeStateManager p) {
        super(p);
    }

    @Override
    public boolean start(TreeStateManager parent) {
        if (!super.start(parent)) {
            return false;
        }

        // Assigned before the check starts, because the check's callback reads it.
        self = this;

        // Check whether the smart install card should be shown

        SmartHelpChecker checker = new SmartHelpChecker();
        checker.shouldProceedWithFlow(new SmartInstallChecker(), new ICommandCallback<Object>() {
            @Override
            public void onSuccess(final @NonNull Object data) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // The device is taken from the block's info only when the data is a
                        // SuccessBlock and its status is success.
                        if( data instanceof SuccessBlock ) {
                            SuccessBlock sb = (SuccessBlock) data;
                            if ( sb.isSuccessStatus() ) {
                                // show smart install card
                                appInstallDevice = (DeviceInstance) sb.getInfo();

                                // Without a host activity the card cannot be shown, so the manager
                                // finishes without one.
                                Activity presentingActivity = BelsarioUi.getStackManager().getHostActivity();
                                if (null != presentingActivity) {
                                    // The policy is written before show, so it is already in the
                                    // workflow state when the user answers yes.
                                    AutomaticDeviceSelectionState automaticDeviceSelectionState = BelsarioUi.getWorkflowManager().getWorkflowState(self).getAutomaticDeviceSelectionState();
                                    automaticDeviceSelectionState.setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
                                    automaticDeviceSelectionState.setPolicyDeviceInstance(appInstallDevice);
                                    show();
                                } else {
                                    onFinish();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                onFinish();
            }
        });

        return true;
    }

    @Override
    protected boolean show() {
        if (!super.show()) {
            return false;
        }

        // Show the smart install card
        view = BelsarioUi.getStackManager().showSmartInstallCard(this);

        // A null view means the stack manager did not present the card, and this is reported as a
        // failure rather than a finish.
        if (null == view) {
            onFailure();
            return false;
        }
        // Records the smart install card and saves a reset time for the smart install subflow
        // tagged onShow, only after the card exists.
        UIWorkflowState uiWorkflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);
        uiWorkflowState.addCard(Card.SMART_INSTALL);
        SmartHelpUtil.INSTANCE.saveResetTime(SmartHelpOptions.SUBFLOW_SMART_INSTALL, "onShow");
        return true;
    }

    @Override
    public void getAppInstallableDevices(SmartInstallCardContract.Callback callback) {

    }

    /**
     * Returns the device stored from the check, or null before the check succeeds.
     */
    @Override
    public DeviceInstance getAppInstallDevice() {
        return appInstallDevice;
    }

    @Override
    public void userDidYes() {
        // The card is marked for dismissal rather than popped on hide; the next manager then works
        // from the policy stored during start.
        shouldPopCardOnHide = false;
        if( view != null ) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }

        onFinish(new AutomaticDeviceSelectionManager(this));
    }

    @Override
    public void userDidNo() {
        // Declining ends this manager without naming a next manager.
        onFinish();
    }

    @Override
    public void userDidSelectDevice(DeviceInstance deviceInstance) {

    }

}
