/*
 * Drives the card shown while a handoff device launches and connects, and decides when to finish,
 * fail or move on. start reads the selected device from the handoff model and takes one of three
 * paths. A SmartHandoff device that should not launch goes straight to the completion card. A
 * device already connected or launched finishes at once. Any other device shows the card and calls
 * launchAndConnect. State-change broadcasts then feed onSelectedDeviceStateChanged. It refreshes
 * the view and schedules a delayed onFinish after launch or deep-link completion. It calls
 * onFailure on a disconnect that followed neither.
 */
package tv.belsario.ui.workflows.v2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import java.lang.ref.WeakReference

import tv.belsario.metrics.MetricsAdapter
import tv.belsario.metrics.MetricsEvent
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard.SmartHandoffDeviceCardContract
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Logger

class SmartHandoffDeviceCardManager(parentStateManager: TreeStateManager?) :
    ThreadSafeStateManager(parentStateManager), SmartHandoffDeviceCardContract.Controller {

    /**
     * Pending delayed-finish task, null when none; replaced or cancelled only through
     * abortSelectionCountdown.
     */
    private var mSelectionTimerTask: Runnable? = null
    /**
     * State from the previous broadcast, read while handling the next one to tell a disconnect
     * after success from a failed connection; null until the first broadcast is handled.
     */
    private var previousState: CurrentDeviceModel.DeviceState? = null

    /**
     * Device and state the view renders through getLastDevice and getLastDeviceState; left
     * unchanged on DISCONNECTED so the card keeps showing the last known target.
     */
    private var lastDeviceForUI: DeviceInstance? = null
    private var lastDeviceStateForUI: CurrentDeviceModel.DeviceState? = null


    override fun show(): Boolean {
        if (!super.show()) {
            return false
        }
        view =
            BelsarioUi.getStackManager().showSmartHandoffDeviceCard(this) as BaseCardView<*>
        return true
    }

    override fun start(nextState: TreeStateManager?): Boolean {
        if (!super.start(nextState)) {
            return false
        }

        val selectedDevice =
            CurrentDeviceModelFactory.getHandoffModelInstance().selectedDevice

        // Check if SmartHandoff device should launch
        if (selectedDevice is SmartHandoffDeviceInstance && !selectedDevice.shouldLaunch()) {
            Logger.d(LOG_TAG, "Skipping DeviceCard for SmartHandoff device")
            // The completion card manager becomes the next state, and this card is never shown on
            // this path.
            onFinish(SmartHandoffCompletionCardManager(this))
            return true
        }

        val currentTargetDeviceState =
            CurrentDeviceModelFactory.getHandoffModelInstance().selectedDeviceState
        // Set before show is called below, so the getters already return the current target when
        // the card is displayed.
        lastDeviceForUI = selectedDevice
        lastDeviceStateForUI = currentTargetDeviceState

        // If we have a connection when start is called, we don't change the UI.  We want to stop here.
        if ((CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == currentTargetDeviceState)
            || (CurrentDeviceModel.DeviceState.SCREEN_DEEPLINK_COMPLETED == currentTargetDeviceState)
            || (CurrentDeviceModel.DeviceState.SCREEN_LAUNCHED == currentTargetDeviceState)
        ) {
            // These three states mean the launch already happened, so the card finishes without
            // being shown.
            Logger.w(LOG_TAG, "Finishing DeviceCard (" + currentTargetDeviceState + ")")
            onFinish()
        } else {
            Logger.v(LOG_TAG, "Launching DeviceCard (Starting LaunchAndConnect...) ")

            // Start by showing the UI
            show()

            // Invoke the launch..which will trigger state changes that will update the UI
            CurrentDeviceModelFactory.getHandoffModelInstance().launchAndConnect(selectedDevice)
        }

        // Returns true on every path once super.start succeeded, including the skip and
        // immediate-finish branches.
        return true
    }

    override fun onDismissed() {
        // Cancelling first stops a pending timer from calling onFinish after onFailure.
        abortSelectionCountdown()
        onFailure()
    }

    override fun addModelListeners() {
        super.addModelListeners()

        // Whenever the device state has changed, update the UI
        registerBroadcastReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // No data is read from the intent; the current state is pulled from the
                    // handoff model instead.
                    val newState =
                        CurrentDeviceModelFactory.getHandoffModelInstance()
                            .selectedDeviceState
                    Logger.v(LOG_TAG, "Device state changed to $newState")
                    onSelectedDeviceStateChanged(newState)
                    // Stored only after handling, so onSelectedDeviceStateChanged still sees the
                    // state from before this change.
                    previousState = newState
                    Logger.v(LOG_TAG, "Updated previous state to $previousState")
                }
            },
            IntentFilter("tv.belsario.action.HANDOFF_SELECTED_DEVICE_STATE_CHANGED")
        )
    }

    /**
     * The view update and the finish or fail decision are independent, so the timers and the
     * failure path still run when view is null.
     */
    private fun onSelectedDeviceStateChanged(newState: CurrentDeviceModel.DeviceState) {
        // Update the UI if the view is still around
        if (view != null) {

            // Update the device and its state for the UI
            // On disconnect, keep the last device and state shown in the UI
            if (CurrentDeviceModel.DeviceState.DISCONNECTED != newState) {
                // Re-read alongside the state, since the selected device may differ from the one
                // cached in start.
                lastDeviceForUI =
                    CurrentDeviceModelFactory.getHandoffModelInstance().selectedDevice
                lastDeviceStateForUI = newState

                (view as SmartHandoffDeviceCardContract.View).onDeviceStateChanged()
            }
        }

        // Logic to dismiss the card
        // After SCREEN_LAUNCHED or SCREEN_DEEPLINK_COMPLETED, dismiss the card after the configured timeout
        if (CurrentDeviceModel.DeviceState.SCREEN_LAUNCHED == newState) {
            val timeout =
                SmartHandoffConfigManager.getInstance().launchedStatusAutoDismissTimeoutSeconds
            Logger.v(LOG_TAG, "Finish with delay = " + timeout + " as the state is " + newState)
            // Seconds from config become milliseconds, so 3 gives 3000; a new timer replaces any
            // pending one.
            onFinishWithDelay(timeout * 1000L)
        } else if (CurrentDeviceModel.DeviceState.SCREEN_DEEPLINK_COMPLETED == newState) {
            val timeout =
                SmartHandoffConfigManager.getInstance().deepLinkedStatusAutoDismissTimeoutSeconds
            Logger.v(LOG_TAG, "Finish with delay = " + timeout + " as the state is " + newState)
            onFinishWithDelay(timeout * 1000L)
        } else if (CurrentDeviceModel.DeviceState.DISCONNECTED == newState) {
            // SCREEN_LAUNCHED followed by DISCONNECTED leaves the launch timer running, so the
            // card still finishes normally. Any other prior state, including null before the first
            // broadcast, fails instead.
            if (previousState == CurrentDeviceModel.DeviceState.SCREEN_LAUNCHED
                || previousState == CurrentDeviceModel.DeviceState.SCREEN_DEEPLINK_COMPLETED
            ) {
                // If the device is disconnected after a successful handoff, we do not close
                // the card immediately.
                Logger.v(
                    LOG_TAG,
                    "Not closing the card immediately as previous state was " + previousState
                )
            } else {
                Logger.v(LOG_TAG, "App connection disconnected")
                onFailure()
            }
        }
    }

    private fun onFinishWithDelay(timeout: Long) {
        startSelectionCountdown(timeout)
    }

    private fun startSelectionCountdown(timeout: Long) {
        Logger.v(LOG_TAG, "Starting selection count down timer")
        // Cancelling first means only the latest launch or deep-link timeout applies.
        abortSelectionCountdown()

        mSelectionTimerTask = FinalizeSelectionTask(this)
        AsyncManager.runOnUIDelayed(mSelectionTimerTask, timeout)
    }

    private fun abortSelectionCountdown() {
        Logger.v(LOG_TAG, "Aborting selection count down timer")
        if (mSelectionTimerTask != null) {
            AsyncManager.cancelUIRunnable(mSelectionTimerTask)
            mSelectionTimerTask = null
        }
    }

    private fun onTimerFinalizedSelection() {
        Logger.v(LOG_TAG, "Finished selection count down timer")
        onFinish()
    }

    private class FinalizeSelectionTask(deviceCardManager: SmartHandoffDeviceCardManager) : Runnable {
        /**
         * Weak, so a queued task does not keep the manager alive. run does nothing if the manager
         * has been collected, and it clears the reference after one run.
         */
        private val smartHandoffDeviceCardManagerWeakReference: WeakReference<SmartHandoffDeviceCardManager>

        init {
            this.smartHandoffDeviceCardManagerWeakReference =
                WeakReference<SmartHandoffDeviceCardManager>(deviceCardManager)
        }

        override fun run() {
            val deviceCardManager = smartHandoffDeviceCardManagerWeakReference.get()
            if (deviceCardManager != null) {
                deviceCardManager.onTimerFinalizedSelection()
            }
            smartHandoffDeviceCardManagerWeakReference.clear()
        }
    }

    override fun getLastDevice(): DeviceInstance? {
        return lastDeviceForUI
    }

    override fun getLastDeviceState(): CurrentDeviceModel.DeviceState? {
        return lastDeviceStateForUI
    }

    override fun userDidPressDisconnect() {
        val deviceInstance =
            CurrentDeviceModelFactory.getHandoffModelInstance().selectedDevice
        val deviceState =
            CurrentDeviceModelFactory.getHandoffModelInstance().selectedDeviceState

        // Cancellation is logged only when a device is selected and it is not in SCREEN_CONNECTED.
        if ((deviceInstance != null) &&
            (deviceState != CurrentDeviceModel.DeviceState.SCREEN_CONNECTED)
        ) {
            MetricsAdapter.logStageCancelled(
                MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED,
                MetricsEvent.APP_LAUNCH_CONNECT_STARTED,
                0L,
                0L,
                "USER_INVOKED_CANCEL",
                deviceInstance,
                null
            )
        }

        // Deselection happens whether or not the metric was logged, and the card then finishes
        // rather than fails.
        CurrentDeviceModelFactory.getHandoffModelInstance().deselect()
        onFinish()
    }
}
