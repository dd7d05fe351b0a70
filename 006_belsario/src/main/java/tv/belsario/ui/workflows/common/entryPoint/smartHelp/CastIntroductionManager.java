/*
 * Shows the cast introduction card when a smart help check allows it, and turns the user's device
 * choice into an automatic device selection step. start runs the check asynchronously: success
 * shows the card on the UI thread, and failure finishes without a card. While the card is up, a
 * broadcast receiver pushes the allowed device list into it whenever the device cache changes.
 * Choosing a device marks the card for dismissal, writes a specific-device policy into the
 * workflow state, and finishes with an AutomaticDeviceSelectionManager as the next step.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.CastIntroductionChecker;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpUtil;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CastIntroductionManager extends ThreadSafeStateManager implements CastIntroductionCardContract.Controller {

    public CastIntroductionManager(TreeStateManager p) {
        super(p);
    }

    @Override
    public boolean start(TreeStateManager parent) {
        if (!super.start(parent)) {
            return false;
        }

        // The Boolean delivered on success is not read; any success leads to showing the card.
        SmartHelpChecker checker = new SmartHelpChecker();
        checker.shouldProceedWithFlow(new CastIntroductionChecker(), new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // Showing the card is posted to the UI thread because the check's callback is not
                // assumed to run there.
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        show();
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
        // The base show decides whether showing is allowed; a refusal returns false before any
        // card is created.
        if (!super.show()) {
            return false;
        }

        // Show the cast introduction card
        view = BelsarioUi.getStackManager().showCastIntroductionCard(this);

        // A null view means the stack manager did not present the card, and this is reported as a
        // failure rather than a normal finish.
        if (null == view) {
            onFailure();
            return false;
        }
        // Only once the card exists does this record it in the workflow state, save a reset time
        // for the cast introduction subflow tagged onShow, and log the shown metric.
        UIWorkflowState uiWorkflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);
        uiWorkflowState.addCard(Card.CAST_INTRODUCTION);
        SmartHelpUtil.INSTANCE.saveResetTime(SmartHelpOptions.SUBFLOW_CAST_INTRODUCTION, "onShow");

        MetricsAdapter.castIntroductionCardShown();

        return true;
    }

    @Override
    protected void addModelListeners() {

        super.addModelListeners();

        // The receiver is registered through the base class and filtered on the device cache
        // change action, so the card's device list follows cache updates.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");

                onAllowedDeviceListChanged();
            }
        },
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

    }

    private void onAllowedDeviceListChanged() {
        // Updates that arrive before the card is shown are dropped, because view is still null
        // then.
        if (null != view) {
            ((CastIntroductionCardContract.View) view).onDeviceListUpdated(DeviceCache.getInstance().getAllowedDeviceList());
        }
    }

    @Override
    public void onDeviceSelected(DeviceInstance deviceInstance) {
        // shouldPopCardOnHide is cleared and the card is handed to markCardForDismissal instead;
        // the null check covers a selection arriving when no card exists.
        shouldPopCardOnHide = false;
        if( view != null ) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }

        // Set up a device selection policy & hand it over to the device selector
        BelsarioUi.getWorkflowManager().getWorkflowState(this)
                .getAutomaticDeviceSelectionState()
                .setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
        // The policy and its device are both written into the shared workflow state before
        // onFinish passes control to the AutomaticDeviceSelectionManager.
        BelsarioUi.getWorkflowManager().getWorkflowState(this)
                .getAutomaticDeviceSelectionState()
                .setPolicyDeviceInstance(deviceInstance);

        onFinish(new AutomaticDeviceSelectionManager(this));
    }

}
