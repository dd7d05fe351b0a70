/*
 * Starts a cast home flow on Android. startFlow checks three things: the SDK is active, the
 * options carry an Activity, and the flow type is CAST. It then hands off to handleCastFlow. That
 * method stops if a screen device is already connected or connecting. Otherwise it stores the
 * requested starting state in the shared workflow state. For SELECT_DEVICE, it also pins automatic
 * selection to the allowed cached device that matches the given HomeDevice. Finally it opens the
 * cast entry point.
 */
package tv.belsario.homeos

import android.app.Activity
import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.flows.HomeFlowOptions
import tv.belsario.homeos.flows.HomeFlowState
import tv.belsario.homeos.flows.HomeFlowType
import tv.belsario.homeos.flows.HomeFlows
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState
import tv.belsario.utils.Logger

/**
 * Android-platform implementation of [HomeFlows]. Starts the
 * activity-dependent cast workflow.
 */
class HomeFlowsAndroidImpl : HomeFlows() {

    /**
     * Each failed check returns silently and starts nothing; flow types other than CAST are
     * ignored.
     */
    override fun startFlow(type: HomeFlowType, state: HomeFlowState, options: HomeFlowOptions) {
        if (!BelsarioContext.getInstance().isSDKActive) {
            Logger.i(LOG_TAG, "startFlow invoked while SDK was inactive")
            return
        }

        // A non-Activity context, such as an application context, fails the safe cast and aborts
        // the flow.
        val activity = options.context as? Activity
        if (activity == null) {
            Logger.e(LOG_TAG, "VZBSDK: startFlow - must have valid Activity context")
            return
        }

        if (type == HomeFlowType.CAST) {
            handleCastFlow(activity, state, options)
        }
    }

    private fun handleCastFlow(activity: Activity, state: HomeFlowState, options: HomeFlowOptions) {
        val deviceModel = CurrentDeviceModelFactory.getInstance()
        // A device that is connected and one that is still connecting both block a new flow.
        if (deviceModel.connectedScreenDevice != null ||
            deviceModel.isSelectedDeviceConnecting) {
            Logger.e(LOG_TAG, "VZBSDK: selectDevice - device is already selected.")
            return
        }

        val entryPointManager = BelsarioUi.getWorkflowManager().entryPointManager
        val workflowState = entryPointManager.getWorkflowState()
        // This is stored on the shared workflow state before castIcon runs below.
        workflowState.startingState = state

        if (state == HomeFlowState.SELECT_DEVICE) {
            // Device-level flow: select the given device and reset the
            // current device state to disconnected.
            val instance = homeDeviceToDeviceInstance(options.device)
            // If no allowed device matches, the policy and device state are left unchanged, and
            // castIcon still runs.
            if (instance != null) {
                val automaticDeviceSelectionState = workflowState.automaticDeviceSelectionState
                automaticDeviceSelectionState.setPolicy(
                    AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance,
                    false,
                )
                automaticDeviceSelectionState.policyDeviceInstance = instance
                CurrentDeviceModelFactory.getInstance().setStateAndDevice(
                    CurrentDeviceModel.DeviceState.DISCONNECTED, null,
                )
            }
        }

        entryPointManager.castIcon(activity)
    }

    private fun homeDeviceToDeviceInstance(homeDevice: HomeDevice?): DeviceInstance? {
        if (homeDevice == null) return null
        // Only allowedDeviceList is searched, so a discovered device that is not allowed yields
        // null; the first entry with a matching unique ID wins.
        return DeviceCache.getInstance().allowedDeviceList
            .firstOrNull { it.mBelsarioUniqueDeviceID == homeDevice.deviceId }
    }

    companion object {
        private const val LOG_TAG = "HomeFlowsAndroidImpl"
    }
}
