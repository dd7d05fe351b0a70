/*
 * Drives the Smart Handoff card step of a workflow as a thread-safe tree state manager. start runs
 * the Smart Handoff eligibility check; on success it shows the card on the UI thread, and on
 * failure it finishes this step. While listeners are registered, a broadcast receiver refreshes
 * the card's device list whenever the device cache reports a change. Choosing a device on the card
 * dismisses the card, points the workflow's automatic device selection at that device and hands
 * control to an AutomaticDeviceSelectionManager.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.Fragment

import tv.belsario.config.api.ConfigManager
import tv.belsario.model.smartHandoff.SmartHandoffDeviceManager
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.implementations.smartHandoff.SmartHandoffCardContract
import tv.belsario.ui.stack.Card
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHandoffChecker
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class SmartHandoffManager(parentStateManager: TreeStateManager) :
    ThreadSafeStateManager(parentStateManager), SmartHandoffCardContract.Controller {

    override fun start(nextState: TreeStateManager?): Boolean {
        // When the base state refuses to start, no check is run and nothing is shown.
        if (!super.start(nextState)) {
            return false
        }

        // Gate the flow on the SmartHandoff eligibility checker.
        val flowChecker = SmartHelpChecker()
        flowChecker.shouldProceedWithFlow(SmartHandoffChecker(), object : ICommandCallback<Boolean?> {
            override fun onSuccess(result: Boolean?) {
                // show() touches the card stack, so it is posted to the UI thread. The Boolean
                // result is not read; reaching onSuccess is enough to show the card.
                AsyncManager.runOnUI { show() }
            }

            override fun onFailure(error: BelsarioError?) {
                // A failed check ends this step without ever showing the card.
                onFinish()
            }
        })

        // Returns true without waiting for the eligibility check to finish, so true means only
        // that the state started.
        return true
    }

    override fun addModelListeners() {
        super.addModelListeners()

        /**
         * Reset the devices on smart handoff card
         */
        registerBroadcastReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Logger.d(LOG_TAG, "INTENT_DEVICE_CACHE_FOUND_DEVICES_CHANGED_EVENT received")
                val configManager = ConfigManager.getInstance()

                // Only handle device changes when config is active
                if (configManager.isActiveMode) {
                    // Virtual devices are rebuilt on every change event. The view gets a fresh
                    // mutable copy and only receives it when it implements the card's View
                    // contract.
                    val virtualDevices = SmartHandoffDeviceManager.getInstance().createVirtualDevices()
                    (view as? SmartHandoffCardContract.View)?.onDeviceListUpdated(
                        virtualDevices.toMutableList()
                    )
                } else {
                    Logger.d(LOG_TAG, "Ignoring device update event as config is not active")
                }
            }
        }, IntentFilter("tv.belsario.action.DEVICE_CACHE_FOUND_DEVICES_CHANGED"))
    }

    override fun show(): Boolean {
        if (!super.show()) {
            return false
        }

        val selectedAppRank = SmartHandoffConfigManager.getInstance().selectedAppRank
        // The rank is passed to the stack manager as a string.
        view = BelsarioUi.getStackManager()
            .showSmartHandoffCard(
                this,
            selectedAppRank.toString()
            ) as BaseCardView?

        if (view == null) {
            // A card that could not be shown counts as a failure of this step.
            onFailure()
            return false
        }

        // Recording the card in the workflow state happens only after the view exists.
        BelsarioUi.getWorkflowManager().getWorkflowState(this)
            .addCard(Card.SMART_HANDOFF)

        return true
    }

    override fun cardWasDismissed(fragment: Fragment?) {
        super.cardWasDismissed(fragment)
    }


    override fun onDismissed() {
        super.onDismissed()
    }

    override fun userDidSelectDevice(deviceInstance: DeviceInstance?) {
        // The card is marked for dismissal below rather than popped when this state hides.
        shouldPopCardOnHide = false

        val stackManager = BelsarioUi.getStackManager()

        // Mark Smart Handoff card for dismissal
        if (view != null) {
            stackManager.markCardForDismissal(view)
        }

        // The policy is set to a specific device instance first, and the next call supplies that
        // instance. A null device instance is passed through unchanged.
        BelsarioUi.getWorkflowManager()
            .getWorkflowState(this)
            .automaticDeviceSelectionState
            .setPolicy(
                AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance,
            false
            )
        BelsarioUi.getWorkflowManager().getWorkflowState(this).automaticDeviceSelectionState
            .setPolicyDeviceInstance(deviceInstance)

        // Transition to automatic device selection
        onFinish(AutomaticDeviceSelectionManager(this))
    }

    /**
     * Keeps the constructor's parent, which is also handed to the superclass.
     */
    val parentStateManager: TreeStateManager

    init {
        this.parentStateManager = parentStateManager
    }
}
