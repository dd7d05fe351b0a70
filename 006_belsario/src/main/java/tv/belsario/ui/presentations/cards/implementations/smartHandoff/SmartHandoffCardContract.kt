/*
 * Defines the two sides of the smart handoff card. The view receives device lists to show, and the
 * controller supplies the selected campaign and takes the user's device choice.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoff

import java.util.ArrayList

import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffCampaign
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.base.BaseCardViewController

interface SmartHandoffCardContract {

    interface View : BaseCardView<Controller> {
        fun onDeviceListUpdated(devices: ArrayList<SmartHandoffDeviceInstance>)
    }

    interface Controller : BaseCardViewController {
        fun userDidSelectDevice(deviceInstance: DeviceInstance?)

        /**
         * May return null, and then the overlay loads no creative or devices when its view is
         * created.
         */
        fun getSelectedCampaign(): SmartHandoffCampaign?
    }
}
