/*
 * Builds the smart handoff device card: create ignores the card name and returns a new
 * SmartHandoffDeviceCardFragment on every call, while the layouts config is only handed to the
 * base factory.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class SmartHandoffDeviceCardFactory extends BaseCardsFactory {

    public SmartHandoffDeviceCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    public BaseCardView create(String cardName) {
        BaseCardView cardView;
        cardView = new SmartHandoffDeviceCardFragment();
        return cardView;
    }
}
