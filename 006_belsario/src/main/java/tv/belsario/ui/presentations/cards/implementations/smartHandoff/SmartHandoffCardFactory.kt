/*
 * Builds the smart handoff overlay card: create returns a new SmartHandoffOverlayFragment for any
 * className, including null.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoff

import tv.belsario.api.LayoutsConfig
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory

class SmartHandoffCardFactory(config: LayoutsConfig) : BaseCardsFactory(
    config
) {
    override fun create(className: String?): BaseCardView<*>? {
        return SmartHandoffOverlayFragment()
    }
}
