/*
 * Builds the guided app install card view for the card system, with LayoutsConfig passed through
 * to the base factory.
 */
package tv.belsario.ui.presentations.cards.implementations.guidedAppInstall

import tv.belsario.api.LayoutsConfig
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory

/**
 * Factory for creating instances of GuidedAppInstallCardOverlayFragment.
 */

class GuidedAppInstallCardFactory(config: LayoutsConfig) : BaseCardsFactory(config) {

    /**
     * className is ignored, and each call returns a new fragment.
     */
    override fun create(className: String): BaseCardView<*> {
        return GuidedAppInstallCardOverlayFragment()
    }
}
