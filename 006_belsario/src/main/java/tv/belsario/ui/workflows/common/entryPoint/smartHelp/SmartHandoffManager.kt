/*
 * Runs the Smart Handoff subflow as a parent state. On start it asks SmartHandoffChecker, through
 * SmartHelpChecker, whether the flow may proceed, keeps the campaign it returns, and shows the
 * handoff card on the UI thread. While active, it listens for device-cache changes and pushes a
 * refreshed device list for the held campaign into the card's view. Selecting a device dismisses
 * the card and starts PairingCardManager; its finish starts AppInstallCardManager, whose finish
 * ends this state with SmartHandoffDeviceCardManager as the next state. The campaign field is the
 * state shared by show, the receiver, the metrics calls and the view contract.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import tv.belsario.api.BelsarioStatus
import tv.belsario.api.SmartHelpOptions
import tv.belsario.config.api.ConfigManager
import tv.belsario.metrics.MetricsAdapter
import tv.belsario.model.session.ContinuityMode
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffCampaign
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.presentations.cards.implementations.smartHandoff.SmartHandoffCardContract
import tv.belsario.ui.stack.Card
import tv.belsario.ui.workflows.common.deviceSelection.AppInstallCardManager
import tv.belsario.ui.workflows.common.deviceSelection.PairingCardManager
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHandoffChecker
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpUtil
import tv.belsario.ui.workflows.states.types.ParentStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.ui.workflows.v2.SmartHandoffDeviceCardManager
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.SuccessBlock
import tv.belsario.utils.BelsarioError

class SmartHandoffManager(parentStateManager: TreeStateManager) : ParentStateManager(parentStateManager),
    SmartHandoffCardContract.Controller {

    /**
     * Null until the checker succeeds, so show, the device receiver and the metrics calls see no
     * campaign before then.
     */
    private var campaign: SmartHandoffCampaign? = null

    override fun start(nextState: TreeStateManager?): Boolean {
        // Returns true as soon as the check is launched, not when it completes; the card appears
        // later, from the callback.
        if (!super.start(nextState)) return false

        val checker = SmartHelpChecker()
        checker.shouldProceedWithFlow(SmartHandoffChecker(), object : ICommandCallback<Any> {
            override fun onSuccess(result: Any?) {
                if (result is SuccessBlock) {
                    if (result.isSuccessStatus) {
                        // Extract campaign data from SmartHandoffChecker
                        campaign = result.info as? SmartHandoffCampaign
                        
                        if (campaign != null) {
                            // Show the SmartHandoff card with campaign data
                            AsyncManager.runOnUI { show() }
                        } else {
                            Logger.w(LOG_TAG, "SmartHandoff campaign data is null")
                            onFinish()
                        }
                    } else {
                        onFinish()
                    }
                }
            }

            override fun onFailure(error: BelsarioError?) {
                // A failed rule ends this state and also passes a status to the smart-help
                // request's callback, when the last workflow state has one.
                onFinish()
                BelsarioUi.getWorkflowManager().lastWorkflowState?.smartHelpRequest?.getCallback()?.doPlayOnPhone(
                    BelsarioStatus(1)
                )
            }
        })

        return true
    }

    override fun addModelListeners() {
        super.addModelListeners()

        registerBroadcastReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Logger.d(LOG_TAG, "INTENT_DEVICE_CACHE_FOUND_DEVICES_CHANGED_EVENT received")

                // Device updates are dropped while config is not in active mode, and the card
                // keeps its last list.
                if (!ConfigManager.getInstance().isActiveMode) {
                    Logger.d(LOG_TAG, "Ignoring device update event as config is not active")
                    return
                }

                // Before the checker has produced a campaign there is nothing to refresh, so the
                // event is ignored.
                campaign?.let { currentCampaign ->
                    // Refresh the campaign's device list
                    currentCampaign.devices = SmartHandoffDevicesUtil.getDevices(currentCampaign)
                    
                    // Update view with new device list
                    (view as? SmartHandoffCardContract.View)?.onDeviceListUpdated(
                        currentCampaign.devices
                    )
                }
            }

        }, IntentFilter("tv.belsario.action.DEVICE_CACHE_FOUND_DEVICES_CHANGED"))
    }

    override fun show(): Boolean {
        if (!super.show()) return false

        // The workflow state is marked as handoff before the card is built.
        BelsarioUi.getWorkflowManager().getWorkflowState(this).continuityMode =
            ContinuityMode.HANDOFF

        val campaignId =
            campaign?.let { SmartHandoffConfigManager.getInstance().getCampaignId(it.config) } ?: ""
        view = BelsarioUi.getStackManager().showSmartHandoffCard(this, campaignId)

        if (view != null) {
            // Only a card that was actually presented is recorded, has its reset time saved under
            // the handoff subflow and is counted in metrics; a null view ends the state through
            // onFailure.
            BelsarioUi.getWorkflowManager().getWorkflowState(this).addCard(Card.SMART_HANDOFF)
            SmartHelpUtil.saveResetTime(SmartHelpOptions.SUBFLOW_SMART_HANDOFF, "onShow")
            logCardShown()

            return true

        } else {
            onFailure()

            return false
        }
    }

    private fun logCardShown() {
        MetricsAdapter.smartHandoffCardShown(campaign)
    }

    override fun userDidSelectDevice(deviceInstance: DeviceInstance?) {
        Logger.d(LOG_TAG, "User selected device: $deviceInstance")


        // Set before dismissal is requested, so the card leaves through markCardForDismissal
        // below; the same flag is cleared again before the final handoff.
        shouldPopCardOnHide = false

        // Dismiss the current SmartHandoff card
        view?.let { currentView ->
            Logger.d(LOG_TAG, "Marking card for dismissal: $this")
            BelsarioUi.getStackManager().markCardForDismissal(currentView)
        }

        deviceInstance?.let {
            // A null device still continues to pairing; only a non-null one becomes the handoff
            // model's selection.
            CurrentDeviceModelFactory.getHandoffModelInstance().select(it)
        }
        
        // Log device selection metric
        MetricsAdapter.deviceSelected(campaign)

        // Pairing is the first child; onChildFinished chains the later steps.
        startChild(PairingCardManager::class.java)
    }

    override fun getSelectedCampaign(): SmartHandoffCampaign? {
        return campaign
    }

    override fun onChildFinished(nextState: TreeStateManager?): Boolean {
        if (!super.onChildFinished(nextState)) return false

        // Move to next step: App Install
        if (childStateManager is PairingCardManager) {
            startChild(AppInstallCardManager::class.java)
            return true
        }

        if (childStateManager is AppInstallCardManager) {

            shouldPopCardOnHide = false

            // When the app-install step finishes, this state ends and passes a new
            // SmartHandoffDeviceCardManager as the next state; any other child just returns true.
            onFinish(SmartHandoffDeviceCardManager(this))
        }

        return true
    }
}
