/*
 * Builds the completion card: create returns a new SmartHandoffCompletionCardFragment for any
 * className passed, including null.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffCompletionCard

import tv.belsario.api.LayoutsConfig
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory

class SmartHandoffCompletionCardFactory(config: LayoutsConfig) : BaseCardsFactory(
    config
) {
    override fun create(className: String?): BaseCardView<*>? {
        return SmartHandoffCompletionCardFragment()
    }
}
