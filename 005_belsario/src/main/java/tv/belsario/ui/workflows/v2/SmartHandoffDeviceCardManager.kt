/*
 * Shows the smart handoff device card and starts a 3 second timer on the main thread. If the card
 * is not hidden first, the timer deselects the current device and finishes the manager. start
 * shows the card, and hide cancels the timer.
 */
package tv.belsario.ui.workflows.v2

import android.os.Handler
import android.os.Looper
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard.SmartHandoffDeviceCardContract
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager

class SmartHandoffDeviceCardManager(parentStateManager: TreeStateManager) :
    ThreadSafeStateManager(parentStateManager), SmartHandoffDeviceCardContract.Controller {

   /**
    * Posts to the main looper, so the timeout runs on the UI thread.
    */
   private val autoFinishHandler = Handler(Looper.getMainLooper())

   private val autoFinishRunnable = Runnable {
      // The device is deselected before finishing.
      CurrentDeviceModelFactory.getInstance().deselect()
      onFinish()
   }

   override fun start(): Boolean {
      val canStart = super.start()
      if (!canStart) {
         return false
      }
      show()
      return true
   }

   override fun show(): Boolean {
      val canShow = super.show()
      if (!canShow) {
         return false
      }
      view = BelsarioUi.getStackManager().showSmartHandoffDeviceCard(this@SmartHandoffDeviceCardManager) as BaseCardView<*>

      // Any pending timeout is removed before a new one is posted, so showing again restarts the 3
      // seconds instead of queuing a second deselect.
      autoFinishHandler.removeCallbacks(autoFinishRunnable)
      autoFinishHandler.postDelayed(autoFinishRunnable, 3000) // 3000 milliseconds = 3 seconds

      return true
   }

   override fun hide(): Boolean {
      // Cancelling here keeps a hidden card from later deselecting the device.
      autoFinishHandler.removeCallbacks(autoFinishRunnable)
      return super.hide()
   }
}
