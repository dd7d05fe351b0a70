package tv.belsario.ui.workflows.common.deviceSelection

import androidx.fragment.app.Fragment
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.implementations.guidedAppInstall.GuidedAppInstallCardContract
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.utils.Logger

/**
 * This workflow handles the Guided App Install experience for users
 */
class GuidedAppInstallCardManager(parentStateManager: TreeStateManager) : ThreadSafeStateManager(parentStateManager), GuidedAppInstallCardContract.Controller {
    private var appInstallDevice: DeviceInstance? = null
    override fun getAppInstallDevice(): DeviceInstance? = appInstallDevice

    /**
     * If the parent state manager declines to show, this returns false and no card is shown.
     */
    override fun show(): Boolean {
        if (!super.show()) return false

        // This manager is passed as the card's controller, so the card's button taps come back to
        // it.
        view = BelsarioUi.getStackManager()
            .showGuidedAppInstallCard(this) as BaseCardView<*>

        return true
    }

    override fun start(): Boolean {
        if (!super.start()) return false

        // usually this would be the only selected device
        // just before the app install would start
        appInstallDevice = CurrentDeviceModelFactory.getInstance().selectedDevice

        // show the Guided App Install Card
        show()

        return true
    }

    //--------------------------------------------//
    // User Actions
    //--------------------------------------------//

    override fun userDidTapOkButton() {
        // Only logs the tap and changes no state here.
        Logger.d(LOG_TAG, "userDidTapOkButton")
    }

    //--------------------------------------------//
    // Views Lifecycle
    //--------------------------------------------//

    override fun cardWasDismissed(fragment: Fragment?) {
        // Deselect the device before calling super.cardWasDismissed
        CurrentDeviceModelFactory.getInstance().deselect()

        super.cardWasDismissed(fragment)
    }
}
