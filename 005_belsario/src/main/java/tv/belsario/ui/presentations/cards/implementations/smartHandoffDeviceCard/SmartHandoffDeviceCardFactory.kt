/*
 * Supplies the handoff device card fragment to the card factory machinery, passing the layouts
 * config to the base factory.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard

import tv.belsario.api.LayoutsConfig
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory

internal class SmartHandoffDeviceCardFactory(
    config: LayoutsConfig,
) : BaseCardsFactory(config) {

    /**
     * The class name is ignored, and each call returns a new fragment, never null.
     */
    override fun create(className: String?): BaseCardView<*>? {
        return SmartHandoffDeviceCardFragment()
    }
}
