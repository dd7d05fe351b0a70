/*
 * Builds track selection overlay cards: the layouts config goes to the base factory, and each
 * create call returns a new overlay fragment.
 */
package tv.belsario.ui.presentations.cards.implementations.trackSelection;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

/**
 * Card Factory for {@link TrackSelectionCardOverlayFragment}
 *
 */

public class TrackSelectionCardFactory extends BaseCardsFactory {

    public TrackSelectionCardFactory(LayoutsConfig pLayoutsConfig) {
        super(pLayoutsConfig);
    }

    @Override
    public BaseCardView create(String className) {
        // The class name argument is ignored, and every call returns a fresh instance.
        return new TrackSelectionCardOverlayFragment();
    }
}
