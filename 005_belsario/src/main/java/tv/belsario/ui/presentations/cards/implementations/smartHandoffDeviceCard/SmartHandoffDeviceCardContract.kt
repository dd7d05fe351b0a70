/*
 * Ties the device card's view to its controller type through the shared base card view and
 * controller interfaces.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard

import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.base.BaseCardViewController

internal interface SmartHandoffDeviceCardContract {

    interface View : BaseCardView<Controller>
    interface Controller : BaseCardViewController
}
