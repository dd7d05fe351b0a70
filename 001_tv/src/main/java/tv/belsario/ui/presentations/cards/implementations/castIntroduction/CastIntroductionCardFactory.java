/*
 * Chooses the view for the cast introduction card from the layout read through mUiConfigManager.
 * create returns a new CastIntroductionOverlayCard only when that layout is OVERLAY and returns
 * null for any other layout; the card argument is never read.
 */
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class CastIntroductionCardFactory extends BaseCardsFactory {
    public CastIntroductionCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String card) {
        BaseCardView cardFragment = null;
        LayoutsConfig.CardLayout layoutType = mUiConfigManager.getCardCastIntroductionLayout();

        if (LayoutsConfig.CardLayout.OVERLAY == layoutType) {
            cardFragment = new CastIntroductionOverlayCard();
        }

        return cardFragment;
    }
}
