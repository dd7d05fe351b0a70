/*
 * Pairs the completion card's view and controller types; neither side adds methods beyond the base
 * card contract.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffCompletionCard

import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.base.BaseCardViewController

interface SmartHandoffCompletionCardContract {

    interface View : BaseCardView<Controller>

    interface Controller : BaseCardViewController
}
