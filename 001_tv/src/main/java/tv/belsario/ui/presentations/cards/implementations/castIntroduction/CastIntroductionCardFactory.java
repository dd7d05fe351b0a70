package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.Card;
import tv.belsario.ui.presentations.cards.factory.CardFactory;

/**
 * Chooses the cast introduction card according to the configured card layout.
 */
public class CastIntroductionCardFactory extends CardFactory {
    public CastIntroductionCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public Card createCard(String card) {
        Card cardFragment = null;
        LayoutsConfig.CardLayout layoutType = layoutsConfig.getCastIntroductionCardLayout();

        // Only the OVERLAY layout produces a card. Any other layout, or a null one, returns null,
        // so callers must handle a missing card.
        if (LayoutsConfig.CardLayout.OVERLAY == layoutType) {
            cardFragment = new CastIntroductionOverlayCard();
        }

        return cardFragment;
    }
}
