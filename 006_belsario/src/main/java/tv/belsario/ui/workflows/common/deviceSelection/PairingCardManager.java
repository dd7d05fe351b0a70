/*
 * Runs the pairing step for the device held as selected by CurrentDeviceModelFactory. On start, a
 * device whose controller needs no pairing is passed straight on. Otherwise the controller is
 * asked whether the device is paired: a paired device finishes the step, and an unpaired one
 * brings up the pairing card. A PIN the user enters is confirmed through the same controller. A
 * rejected PIN triggers a fresh check 500 ms later, which resets the PIN field. Controller errors,
 * or the selected device reaching DISCONNECTED, end the step through onFailure. The pending retry
 * in retryTask is cancelled when the card is dismissed.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import tv.belsario.model.controllers.devices.base.IPairingCheckController;
import tv.belsario.model.controllers.devices.base.IPairingController;
import tv.belsario.model.session.ContinuityMode;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PairingCardManager extends ThreadSafeStateManager implements PairingCardContract.Controller {

    //******************************************************
    // RETRY TASK

    private Runnable retryTask;

    //******************************************************
    // LIFE CYCLE

    public PairingCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    //******************************************************
    // THREAD SAFE STATE MANAGER


    @Override
    protected boolean show() {
        if (!super.show()) return false;

        view = BelsarioUi.getStackManager().showPairingCard(this);
        // Besides pushing the card onto the stack, each show records Card.PAIRING in this
        // manager's workflow state.
        UIWorkflowState state = BelsarioUi.getWorkflowManager().getWorkflowState(this);
        state.addCard(Card.PAIRING);
        return true;
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) return false;

        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // The shortcut needs a device, a controller and requiresPairing() returning false. A
        // missing device or controller takes the else branch, and checkPairing then does nothing
        // for them.
        if ((null != device) && (null != device.mDeviceController) && (!device.mDeviceController.requiresPairing())) {
            // The state is set before onFinish, so it is already in place when the parent reacts
            // to this step finishing. In the parent's onChildFinished, a finished pairing step
            // leads to the app install step.
            CurrentDeviceModelFactory.getInstance().setSelectedDeviceState(
                    CurrentDeviceModel.DeviceState.SCREEN_PAIRING_STARTED);
            // Move to next state
            onFinish();
        } else {
            // false means no card is on screen yet, so an unpaired result shows a new card instead
            // of resetting a PIN field.
            checkPairing(false);
        }
        return true;
    }

    @Override
    protected void onDismissed() {

        // Clean up retry task, if present
        if (retryTask != null) {
            // Cancelling here stops a delayed checkPairing(true) from running after the card is
            // gone; nulling the field means a second dismissal skips the cancel.
            AsyncManager.cancelUIRunnable(retryTask);
            retryTask = null;
        }

        super.onDismissed();
    }

    @Override
    protected void addModelListeners() {
        // The continuity mode picks which broadcast action reports the selected device's state. In
        // any mode other than CASTING or HANDOFF, no receiver is registered here.
        ContinuityMode mode = BelsarioUi.getWorkflowManager().getWorkflowState(this).getContinuityMode();
        if (mode == ContinuityMode.CASTING) {
            registerBroadcastReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onDeviceStateChanged();
                }
            }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
        } else if (mode == ContinuityMode.HANDOFF) {
            registerBroadcastReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onDeviceStateChanged();
                }
            }, new IntentFilter("tv.belsario.action.HANDOFF_SELECTED_DEVICE_STATE_CHANGED"));
        }

    }

    //******************************************************
    // EVENT HANDLING

    private void onDeviceStateChanged() {
        CurrentDeviceModel.DeviceState currentState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        // Only DISCONNECTED is acted on. Every other state, SCREEN_CONNECTED included, leaves this
        // step running.
        switch (currentState) {
            case DISCONNECTED: {
                // lost connection to device unexpectedly, not the result of user interaction on device selection view
                // close overlay
                onFailure();
                break;
            }
        }
    }

    //******************************************************
    // PAIRING

    /**
     * Checks if a device requires pairing:
     *
     * If the device is already paired, then do nothing and move on
     * Otherwise, we show the pairing card with an empty PIN field, and re-prompt the user to
     * make sure the entered PIN was the correct one.
     */
    private void checkPairing(final boolean isFragmentShowing) {

        // Make sure we have a legitimate device.

        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // With no selected device or controller, no check is made and no callback runs, so this
        // call neither finishes nor fails the step.
        if ((null != selectedDevice) && (null != selectedDevice.mDeviceController)) {

            IPairingCheckController iPairingCheckController = selectedDevice.mDeviceController;
            iPairingCheckController.checkPairing(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {

                    boolean isPaired = result.booleanValue();

                    if (isPaired) {

                        /**
                         * The device is paired. Cool.
                         */

                        if (isFragmentShowing) {
                            // With the card showing, the view's confirmation and onFinish are
                            // posted together to the UI thread, so the view is told the PIN was
                            // accepted before the step ends.
                            AsyncManager.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != view) {
                                        ((PairingCardContract.View) view).confirmPINAccepted();
                                    }
                                    PairingCardManager.this.onFinish();
                                }
                            });
                        } else {
                            Logger.d(LOG_TAG, "Device is already paired");
                            // With no card showing there is no view to update, so the step
                            // finishes straight from the callback.
                            PairingCardManager.this.onFinish();
                        }
                    } else {

                        // A device failed pairing - add and update the UI.

                        if (!isFragmentShowing) {
                            Logger.d(LOG_TAG, "Device requires pairing: starting new Pairing Fragment");

                            // let the event chain finish before trying to show a fragment
                            AsyncManager.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    show();
                                }
                            });
                        } else {
                            Logger.d(LOG_TAG, "Device requires pairing: updating existing Pairing Fragment");
                            // The existing card is kept; only its PIN field is cleared and asked
                            // to be entered again.
                            AsyncManager.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != view) {
                                        ((PairingCardContract.View) view).resetPINWithReenterMessage();
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    // This error code adds a short toast on top of the normal failure handling
                    // below, which still runs and ends the step.
                    if ((null != error) && ("COMMAND_FAILED_PAIRING_IN_PROGRESS".equals(error.getError()))) {
                        Logger.w(LOG_TAG, "Start pairing failed because pairing is already in progress");

                        Activity activity = BelsarioUi.getStackManager().getPresentingActivity();
                        // The toast is skipped when no presenting activity is available.
                        if (null != activity) {
                            final String errorMsg = "Pairing is already in progress. Try again later.";
                            AsyncManager.runOnUI(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.v(LOG_TAG, "Showing pairing already in progress toast");
                                            Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }
                    // Both branches fail the step. With the card showing, the failure is posted to
                    // the UI thread instead of being called directly.
                    if (!isFragmentShowing) {
                        Logger.d(LOG_TAG, "Cannot check pairing. No ClassicPairingCardFragment created. Error=" + (null != error ? error.getMessage() : null));
                        PairingCardManager.this.onFailure();
                    } else {
                        Logger.d(LOG_TAG, "Cannot check pairing. Closing ClassicPairingCardFragment. Error=" + (null != error ? error.getMessage() : null));
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                PairingCardManager.this.onFailure();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * After a short delay, check the pairing again.
     */
    private void recheckPairingAfterShortTimeGap(long timeout) {
        // Each call replaces the stored reference. A task posted earlier is no longer held in the
        // field, so onDismissed can cancel only the latest one.
        retryTask = new Runnable() {
            @Override
            public void run() {
                checkPairing(true);
            }
        };
        // For example, a rejected PIN calls this with 500, so checkPairing(true) runs on the UI
        // thread half a second later.
        AsyncManager.runOnUIDelayed(retryTask, timeout);
    }

    //******************************************************
    // PAIRING CARD CONTROLLER

    @Override
    public void userEnteredPIN(final String pin) {

        // Make sure we have a legitimate device.
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        if ((null != selectedDevice) && (null != selectedDevice.mDeviceController)) {

            // The message stays on the card while the controller confirms the PIN, until the card
            // is reset, confirmed or closed.
            if (null != view) {
                ((PairingCardContract.View) view).setMessage("Checking...");
            }

            IPairingController iPairingController = selectedDevice.mDeviceController;
            iPairingController.confirmPairing(pin, new ICommandCallback<Boolean>() {

                @Override
                public void onSuccess(Boolean result) {
                    boolean isPaired = result.booleanValue();

                    if (isPaired) {

                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(LOG_TAG, "Finished (success) - pin was accepted.");

                                // The user entered correct PIN. Close card
                                shouldPopCardOnHide = false;
                                if (null != view) {
                                    Logger.v(LOG_TAG, "Mark card for dismissal");
                                    BelsarioUi.getStackManager().markCardForDismissal(view);
                                }
                                if (null != view) {
                                    ((PairingCardContract.View) view).confirmPINAccepted();
                                }
                                PairingCardManager.this.onFinish();
                            }
                        });
                    } else {
                        // Trace: the PIN is rejected, and 500 ms later checkPairing(true) asks
                        // again. If the device is still unpaired, the PIN field is reset with the
                        // re-enter message. If it now reports paired, the card confirms the PIN
                        // and the step finishes.
                        Logger.d(LOG_TAG, "Entered incorrect PIN, try again");

                        // display the updated pin dialog after a brief pause
                        recheckPairingAfterShortTimeGap(500L);
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "Confirm pairing failed with error=" + error.getMessage());
                    // A confirm error ends the step on the UI thread, the same way a failed
                    // pairing check does while the card is showing.
                    AsyncManager.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            PairingCardManager.this.onFailure();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void userRequestedRefresh() {
        // A refresh re-runs the check as though the card is already showing. An unpaired result
        // therefore resets the PIN field instead of stacking a second pairing card.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                checkPairing(true);
            }
        });
    }
}
