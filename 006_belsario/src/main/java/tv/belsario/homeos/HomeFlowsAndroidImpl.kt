/*
 * Starts home flows through the SDK's UI workflow manager, and only the cast flow type is acted
 * on. startFlow first requires an active SDK and an Activity in the options. handleCastFlow then
 * refuses if a screen device is already connected or connecting. Otherwise it records the starting
 * state and, for SELECT_DEVICE, preselects the matching cached device. Last, it opens the cast UI
 * through castIcon.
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

class HomeFlowsAndroidImpl : HomeFlows() {

    companion object {
        private const val LOG_TAG = "HomeFlowsAndroidImpl"
    }

    /**
     * Flow types other than CAST pass the checks and then return without doing anything.
     */
    override fun startFlow(type: HomeFlowType, state: HomeFlowState, options: HomeFlowOptions) {
        val belsarioContext = BelsarioContext.getInstance()
        if (!belsarioContext.isSDKActive) {
            Logger.i(LOG_TAG, "startFlow invoked while SDK was inactive")
            return
        }

        // A null or non-Activity context logs an error and ends the call.
        val activity = options.context as? Activity ?: run {
            Logger.e(LOG_TAG, "VZBSDK: startFlow - must have valid Activity context")
            return
        }

        if (type == HomeFlowType.CAST) {
            handleCastFlow(activity, state, options)
        }
    }

    private fun handleCastFlow(activity: Activity, state: HomeFlowState, options: HomeFlowOptions) {
        val connectedScreenDevice = CurrentDeviceModelFactory.getCastModelInstance().connectedScreenDevice
        // A device that is still connecting counts as already selected, just like a connected one.
        if (connectedScreenDevice != null || CurrentDeviceModelFactory.getCastModelInstance().isSelectedDeviceConnecting()) {
            Logger.e(LOG_TAG, "VZBSDK: selectDevice - device is already selected.")
            return
        }

        val entryPointManager = BelsarioUi.getWorkflowManager().entryPointManager
        val workflowState = entryPointManager.getWorkflowState()

        // This must be set before castIcon below, which opens the UI flow from this workflow
        // state.
        workflowState.setStartingState(state)

        // When the device is null or not in the cache, the policy is left as it was and the cast
        // UI still opens.
        if (state == HomeFlowState.SELECT_DEVICE) {
            // Map the device
            homeDeviceToDeviceInstance(options.device)?.let { selectedDevice ->
                // If successfully mapped, update the policy
                workflowState.automaticDeviceSelectionState.apply {
                    setPolicy(
                        AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance,
                        false
                    )
                    // After the policy points at this instance, the cast model is reset to
                    // DISCONNECTED with no device.
                    setPolicyDeviceInstance(selectedDevice)
                }
                // Put the device model in disconnected state
                CurrentDeviceModelFactory.getCastModelInstance().setStateAndDevice(
                    CurrentDeviceModel.DeviceState.DISCONNECTED,
                    null
                )
            }
        }

        // Start the UI flow from the cast icon
        entryPointManager.castIcon(activity)
    }

    /**
     * Linear search of the allowed devices by unique ID, where the first match wins. For example,
     * an ID missing from the cache returns null, so handleCastFlow skips preselection.
     */
    private fun homeDeviceToDeviceInstance(homeDevice: HomeDevice?): DeviceInstance? {
        if (homeDevice == null) return null

        var device: DeviceInstance? = null
        for (instance in DeviceCache.getInstance().allowedDeviceList) {
            if (instance.mBelsarioUniqueDeviceID == homeDevice.deviceId) {
                device = instance
                break
            }
        }
        return device
    }

}
