/*
 * Shows the handoff completion card as soon as the state manager starts, then finishes it after a
 * configured number of seconds. start calls show, which pushes the card onto the stack manager and
 * schedules a delayed task on the UI thread. That task reaches the manager through a weak
 * reference and calls onFinish. If the user dismisses the card first, the pending task is
 * cancelled and onFailure is reported instead.
 */
package tv.belsario.ui.workflows.v2

import java.lang.ref.WeakReference

import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.implementations.smartHandoffCompletionCard.SmartHandoffCompletionCardContract
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Logger

class SmartHandoffCompletionCardManager(parentStateManager: TreeStateManager) :
    ThreadSafeStateManager(parentStateManager), SmartHandoffCompletionCardContract.Controller {

    /**
     * Pending auto-finish task, or null when none is scheduled; kept so it can be cancelled.
     */
    private var mSelectionTimerTask: Runnable? = null

    override fun start(): Boolean {
        if (!super.start()) {
            return false
        }

        show()

        return true
    }

    override fun show(): Boolean {
        if (!super.show()) {
            return false
        }
        view = BelsarioUi.getStackManager().showSmartHandoffCompletionCard(this) as BaseCardView<*>

        // Start the timer to finish the card
        val timeout =
            SmartHandoffConfigManager.getInstance().installedStatusAutoDismissTimeoutSeconds.toLong()
        // The config value is in seconds and is multiplied by 1000, so a setting of 5 gives a
        // delay of 5000.
        onFinishWithDelay(timeout * 1000)

        return true
    }

    private fun onFinishWithDelay(timeout: Long) {
        startSelectionCountdown(timeout)
    }

    override fun onDismissed() {
        // Cancelling first stops the timer from calling onFinish after the failure has been
        // reported.
        abortSelectionCountdown()
        onFailure()
    }

    private fun startSelectionCountdown(timeout: Long) {
        Logger.v(LOG_TAG, "Starting selection count down timer")
        // Any earlier timer is dropped, so at most one is pending.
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

    private class FinalizeSelectionTask(deviceCardManager: SmartHandoffCompletionCardManager) :
        Runnable {
        /**
         * Held weakly so a queued task does not keep the manager alive; run does nothing if the
         * manager has been collected.
         */
        private val smartHandoffDeviceCardManagerWeakReference: WeakReference<SmartHandoffCompletionCardManager>

        init {
            this.smartHandoffDeviceCardManagerWeakReference = WeakReference<SmartHandoffCompletionCardManager>(deviceCardManager)
        }

        override fun run() {
            val deviceCardManager = smartHandoffDeviceCardManagerWeakReference.get()
            if (deviceCardManager != null) {
                deviceCardManager.onTimerFinalizedSelection()
            }
            smartHandoffDeviceCardManagerWeakReference.clear()
        }
    }
}
