/*
 * Pairs a card view bound to its controller with a controller that handles the OK tap and supplies
 * the target device.
 */
package tv.belsario.ui.presentations.cards.implementations.guidedAppInstall

import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.base.BaseCardViewController

interface GuidedAppInstallCardContract {


    interface View : BaseCardView<Controller>

    interface Controller : BaseCardViewController {
        fun userDidTapOkButton()
        /**
         * May return null, so callers must handle there being no device.
         */
        fun getAppInstallDevice(): DeviceInstance?
    }

}
