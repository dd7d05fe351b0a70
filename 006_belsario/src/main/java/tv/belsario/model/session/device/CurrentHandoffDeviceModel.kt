/*
 * Tracks the selected device for a handoff flow, with setStateAndDevice as the one place where
 * state and device change. That method filters out stale or contradictory transitions, broadcasts
 * each real change on the UI thread, and reacts to SCREEN_CONNECTED and to terminal states.
 * launchAndConnect sends a SmartHandoffDeviceInstance either down the base connect path or to
 * launch. The launch callbacks feed setStateAndDevice only while their device is still selected. A
 * connected handoff device gets a deeplink and a disconnect two seconds later, and a launched app
 * is dropped to DISCONNECTED after two seconds; reaching a terminal state puts the last workflow
 * state back in CASTING mode.
 */
package tv.belsario.model.session.device

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.api.BelsarioContext
import tv.belsario.core.VideoInfo
import tv.belsario.model.controllers.devices.base.IAppConnectionController
import tv.belsario.model.session.ContinuityMode
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class CurrentHandoffDeviceModel : CurrentDeviceModel() {

    /**
     * Left empty, so this model registers no listeners here.
     */
    override fun addListeners() {
        // do nothing
    }

    /**
     * Returns false only when a transition is rejected, and true otherwise, even if nothing
     * changed. It can re-enter itself, because deeplink and disconnect call back into this method.
     */
    override fun setStateAndDevice(state: DeviceState, device: DeviceInstance?): Boolean {

        // The bitwise test picks states whose value has bit 0x80000 set. SCREEN_SELECTED is
        // exempt, so a new selection can still start from DISCONNECTED or PHONE_CONNECTED.
        if (state.value and 0x80000 != 0) {

            // Do this only for connecting states
            // Ignore the deviceState transition for getting connecting when already disconnected
            if (state != DeviceState.SCREEN_SELECTED && (selectedDeviceState == DeviceState.DISCONNECTED || selectedDeviceState == DeviceState.PHONE_CONNECTED)) {
                Logger.w(LOG_TAG, "Got connecting state when disconnected (IGNORED)")
                return false
            }
        }

        // Ignore a disconnect from a device other than the selected one
        if (device != null && selectedDevice != null && device != selectedDevice) {
            // Only a DISCONNECTED from another device while PHONE_CONNECTED is dropped; any other
            // transition for a different device replaces the selected device below.
            if (selectedDeviceState === DeviceState.PHONE_CONNECTED && state == DeviceState.DISCONNECTED) {
                Logger.w(LOG_TAG, "Got disconnected from device1 when connected to device2 (IGNORED)")
                return false
            }
        }

        // The device is compared by reference, so an equal but distinct instance still counts as a
        // change and sends a broadcast.
        if (selectedDeviceState != state || selectedDevice !== device) {
            Logger.d(LOG_TAG, String.format("Changing state (for device) from %s (%s) => %s (%s)",
                    selectedDeviceState.name, if (selectedDevice != null) selectedDevice!!.mFriendlyName else "NULL",
                    state.name, if (device != null) device!!.mFriendlyName else "NULL"))

            // Do not keep a stale reference to the disconnected
            // device's object
            if (state === DeviceState.DISCONNECTED) {
                selectedDevice = null
            } else {
                selectedDevice = device
            }

            selectedDeviceState = state
            // didReconnect is cleared on every state change except to SCREEN_CONNECTED, so it can
            // only stay true while connected.
            if (selectedDeviceState != DeviceState.SCREEN_CONNECTED) {
                didReconnect = false
            }

            Logger.d(LOG_TAG, debugDescription)

            // Use UI thread but use ApplicationContext
            AsyncManager.runOnUI { LocalBroadcastManager.getInstance(BelsarioContext.getInstance().applicationContext).sendBroadcast(Intent("tv.belsario.action.HANDOFF_SELECTED_DEVICE_STATE_CHANGED")) }
        }
        // This runs even when the state did not change, so a repeated SCREEN_CONNECTED for a
        // handoff device sends another deeplink and schedules another disconnect.
        if (state === DeviceState.SCREEN_CONNECTED) {
            if (device is SmartHandoffDeviceInstance) {
                // On success, deeplink re-enters this method with SCREEN_DEEPLINK_COMPLETED, which
                // is the state the delayed disconnect depends on.
                deeplink(device) // sending to tv
                // After 2000 ms on the main looper, disconnect tears the device down only if the
                // state is still SCREEN_DEEPLINK_COMPLETED; otherwise only the base disconnect
                // runs.
                Handler(Looper.getMainLooper()).postDelayed({
                    Logger.v(LOG_TAG, "Disconnecting after 2 seconds of sending deeplink")
                    disconnect(false, "HANDOFF_FINISHED")
                }, 2000)
            }
        }


        // This checks the incoming state rather than whether it changed, so a repeated
        // DISCONNECTED still resets the last workflow state, if there is one, to CASTING.
        if (isSelectedDeviceInTerminalState(state)) {
            val lastWorkflowState = BelsarioUi.getWorkflowManager().lastWorkflowState
            lastWorkflowState?.setContinuityMode(ContinuityMode.CASTING)
        }

        return true
    }

    /**
     * These are the states in which the handoff has ended: the deeplink was sent, the app was
     * launched, or the device was disconnected.
     */
    private fun isSelectedDeviceInTerminalState(deviceState: DeviceState?): Boolean {
        return deviceState === DeviceState.SCREEN_DEEPLINK_COMPLETED
                || deviceState === DeviceState.SCREEN_LAUNCHED
                || deviceState === DeviceState.DISCONNECTED
    }

    override fun disconnect(stopVideo: Boolean, reason: String?) {

        // Always disconnect in the super class
        super.disconnect(stopVideo, reason)
        // The extra teardown happens only after a completed deeplink; in other states only the
        // base disconnect above applies.
        if (selectedDeviceState === DeviceState.SCREEN_DEEPLINK_COMPLETED) {
            Logger.v(LOG_TAG, String.format("Disconnecting from current device %s", selectedDevice))
            // The device is captured first because the DISCONNECTED transition clears
            // selectedDevice, which would lose the controller that still needs disconnecting.
            val previousDeviceInstance = selectedDevice
            // Passing the selected device means the other-device check cannot reject this
            // transition. It also broadcasts and switches the workflow to CASTING.
            setStateAndDevice(DeviceState.DISCONNECTED, selectedDevice)

            // Disconnect previous device
            if (previousDeviceInstance?.mDeviceController != null) {
                previousDeviceInstance.mDeviceController.disconnect(stopVideo, reason)
            }
        }
    }

    /**
     * Adds the handoff end states, so a completed deeplink or a launched app still counts as
     * connected until the state reaches DISCONNECTED.
     */
    public override fun isSelectedDeviceConnectingOrConnected(): Boolean {
        return super.isSelectedDeviceConnectingOrConnected()
                || selectedDeviceState === DeviceState.SCREEN_DEEPLINK_COMPLETED
                || selectedDeviceState === DeviceState.SCREEN_LAUNCHED
    }

    override fun deselect(stopVideo: Boolean) {

        // The sync disconnect runs before the state change, because DISCONNECTED clears
        // selectedDevice.
        if(selectedDevice?.mDeviceController != null){
            selectedDevice?.mDeviceController?.disconnectFromSync()
        }

        // Passing the current selected device keeps the other-device check from rejecting this
        // transition.
        setStateAndDevice(DeviceState.DISCONNECTED, selectedDevice)
        // DONOT change pre selected device on deselect
    }

    /**
     * shouldDeeplink is checked first, so it wins when both are true. A handoff device that wants
     * neither is left alone, and any other device type is only logged.
     */
    override fun launchAndConnect(device: DeviceInstance, reconnect: Boolean) {
        if (device is SmartHandoffDeviceInstance) {

            if (device.shouldDeeplink()) {
                Logger.v(LOG_TAG, "SmartHandoff device shouldDeeplink")
                // Once the base path brings the state to SCREEN_CONNECTED, setStateAndDevice sends
                // the deeplink and schedules the delayed disconnect.
                super.launchAndConnect(device, reconnect)
            } else if (device.shouldLaunch()) {
                Logger.v(LOG_TAG, "SmartHandoff device shouldLaunch")
                launch(device)
            }
        } else {
            Logger.e(LOG_TAG, "Unsupported device type for handoff flow")
        }
    }

    /**
     * Launches the application for the specified device instance.
     * This method handles the launch logic.
     *
     * @param device The device instance to launch the application for.
     */
    fun launch(device: DeviceInstance) {
        // Ignore duplicate launchAndConnect calls for the same device
        if (device == selectedDevice && selectedDeviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED) {
            Logger.w(LOG_TAG, "Duplicate launchAndConnect detected. Ignoring ...")
            return
        }

        // Verify that the device is valid
        if (device.mDeviceController == null) {
            Logger.w(LOG_TAG, "Trying to launch with an invalid device!")
            return
        }

        // The state and device are set before launchApp, so the callbacks' device ==
        // selectedDevice checks match. If another device is selected later, this launch's
        // callbacks are ignored.
        setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, device)
        device.mDeviceController.launchApp(
            null, false,
            object : IAppConnectionController.IAppConnectionCallback {
                override fun onProgressUpdate(step: Int, name: String?, total: Int) {
                    Logger.d(
                        LOG_TAG,
                        "In launch progressUpdate " + device.mFriendlyName
                    )

                    // Only apply this callback for the selected device
                    if (device == selectedDevice) {
                        // Setting the same state and the same device again changes nothing, so
                        // progress updates send no new broadcast.
                        setStateAndDevice(
                            DeviceState.SCREEN_APP_LAUNCH_STARTED,
                            selectedDevice
                        )
                    } else {
                        Logger.d(LOG_TAG, "Ignored launch progress update callback")
                    }
                }

                override fun onConnectionSuccess() {
                    Logger.d(LOG_TAG, "In launch success " + device.mFriendlyName)

                    // Only apply this callback for the selected device
                    if (device == selectedDevice) {
                        // Mark as launched, then disconnect after 2 seconds
                        setStateAndDevice(DeviceState.SCREEN_LAUNCHED, device)
                        // This runs 2000 ms later on the main looper. SCREEN_LAUNCHED is already
                        // terminal, so CASTING is set before this DISCONNECTED sets it again.
                        Handler(Looper.getMainLooper()).postDelayed({
                            setStateAndDevice(
                                DeviceState.DISCONNECTED,
                                device
                            )
                        }, 2000)
                    } else {
                        Logger.d(LOG_TAG, "Ignored launch success callback")
                    }
                }

                // Passing null instead of the device skips the other-device check, and
                // DISCONNECTED then clears the selection.
                override fun onConnectionFailure(error: BelsarioError?) {
                    Logger.d(LOG_TAG, "In launch failure " + device.mFriendlyName)

                    // Only apply this callback
                    if (device == selectedDevice) {

                        // App launch has failed
                        setStateAndDevice(DeviceState.DISCONNECTED, null)
                    } else {
                        Logger.d(LOG_TAG, "Ignored launch failure callback")
                    }
                }

                // Handled the same way as a failure: DISCONNECTED with null clears the selection
                // and resets the workflow to CASTING.
                override fun onDisconnection(error: BelsarioError?) {

                    Logger.d(LOG_TAG, "In launch disconnection " + device.mFriendlyName)

                    // Only apply this callback
                    if (device == selectedDevice) {

                        // Device might have got disconnected
                        setStateAndDevice(DeviceState.DISCONNECTED, null)
                    } else {
                        Logger.d(LOG_TAG, "Ignored launch disconnection callback")
                    }
                }
            })
    }

    /**
     * Exceptions are logged and swallowed, so the caller's delayed disconnect still runs. Without
     * a sent deeplink the state stays SCREEN_CONNECTED, and disconnect does only the base
     * teardown.
     */
    private fun deeplink(deviceInstance: SmartHandoffDeviceInstance) {
        try {
            val deeplink = deviceInstance.getCampaignDeeplink()
            // An empty deeplink returns before any state change, leaving the state at
            // SCREEN_CONNECTED.
            if (deeplink.isEmpty()) {
                Logger.w(LOG_TAG, "No deeplink configured for SmartHandoff campaign")
                return
            }
            Logger.d(LOG_TAG, "Sending SmartHandoff deeplink: $deeplink to device: ${deviceInstance.mFriendlyName}")
            val videoInfo = VideoInfo()
            videoInfo.metadata.setDeeplink(deeplink)

            // The nested setStateAndDevice marks SCREEN_DEEPLINK_COMPLETED, a terminal state,
            // which also switches the workflow to CASTING right away.
            deviceInstance.mDeviceController?.let {
                deviceInstance.mDeviceController.start(videoInfo)
                Logger.d(LOG_TAG, "Deeplink sent successfully")
                setStateAndDevice(DeviceState.SCREEN_DEEPLINK_COMPLETED, deviceInstance)
            } ?: run {
                Logger.w(LOG_TAG, "Device controller is null, cannot send deeplink")
            }
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Error sending SmartHandoff deeplink: ", e)
        }
    }

    /**
     * Logged by setStateAndDevice after each real change; trimIndent strips the shared leading
     * indentation.
     */
    override fun getDebugDescription(): String =
        """
    
    -------------------------------
    Current Handoff Device Model
    Device Instance = ${selectedDevice?.mFriendlyName ?: "NULL"}
    Device State = $selectedDeviceState
    -------------------------------
    
    """.trimIndent()

}
