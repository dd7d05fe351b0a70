/*
 * Pairs a card controller, which is told which device the user picked, with a card view that
 * receives refreshed device lists. The view is typed to this controller through BaseCardView.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoff

import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.base.BaseCardViewController

internal interface SmartHandoffCardContract {
    interface Controller : BaseCardViewController {
        /**
         * The parameter is nullable, so implementations must handle a call made without a device.
         */
        fun userDidSelectDevice(deviceInstance: DeviceInstance?)
    }

    interface View : BaseCardView<Controller> {
        fun onDeviceListUpdated(list: List<DeviceInstance>)
    }
}
