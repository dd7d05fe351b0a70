// Creates card views by name of the card's contract View class, using the card class (a fragment
// or a per-card factory) that the LayoutsConfig names for it. Per-card factories extend it.
package tv.belsario.ui.presentations.cards.factory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.utils.Logger;

public class BaseCardsFactory {

    private static final String LOG_TAG = "BaseCardsFactory";

    @NonNull
    protected final LayoutsConfig mLayoutsConfig;

    @NonNull
    protected final UiConfigManager mUiConfigManager;

    public BaseCardsFactory(@NonNull LayoutsConfig layoutsConfig) {
        mLayoutsConfig = layoutsConfig;
        mUiConfigManager = UiConfigManager.getInstance();
    }

    /**
     * @param className name of the card's contract View class, e.g.
     *                  PairingCardContract.View.class.getName()
     * @return a new card, or null when no card is configured or it cannot be created
     */
    @Nullable
    public BaseCardView create(String className) {
        String cardClassName = mLayoutsConfig.getCardClassName(className);
        if (null == cardClassName) {
            Logger.w(LOG_TAG, "No card configured for " + className);
            return null;
        }
        try {
            Class<?> cardClass = Class.forName(cardClassName);
            // A per-card factory picks the card itself, for example from the UI config.
            if (BaseCardsFactory.class.isAssignableFrom(cardClass)) {
                BaseCardsFactory factory = (BaseCardsFactory) cardClass
                        .getConstructor(LayoutsConfig.class).newInstance(mLayoutsConfig);
                return factory.create(className);
            }
            return (BaseCardView) cardClass.getConstructor().newInstance();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Cannot create " + cardClassName + " for " + className, e);
            return null;
        }
    }
}
