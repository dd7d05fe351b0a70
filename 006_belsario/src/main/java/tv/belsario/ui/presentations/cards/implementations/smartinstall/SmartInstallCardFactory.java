/*
 * Chooses which smart install card to build from UI config values read through the base factory's
 * mUiConfigManager.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class SmartInstallCardFactory extends BaseCardsFactory {

    public SmartInstallCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    public BaseCardView create(String cardName) {
        BaseCardView cardView = null;

        // When the show-all-uninstalled flow flag is on, the multi-device overlay is built
        // whatever the card layout setting says.
        boolean overlayTypeEnabled = mUiConfigManager.getFlowSmartInstallShowAllUninstalled();

        if (overlayTypeEnabled) {
            cardView = new MultiDeviceSmartInstallCardOverlayFragment();
        } else {

            LayoutsConfig.CardLayout smartInstallCardLayout = mUiConfigManager.getCardSmartInstallLayout();
            // With the flag off, only the OVERLAY layout yields a card; any other layout, or none,
            // leaves cardView null, so callers get null back.
            if (LayoutsConfig.CardLayout.OVERLAY == smartInstallCardLayout) {
                cardView = new SmartInstallOverlayFragment();
            }
        }

        return cardView;
    }
}
