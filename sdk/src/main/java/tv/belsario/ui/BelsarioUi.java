// Entry point of the SDK UI: the card stack, the workflow manager, the host's layouts config with
// the card factory built from it, and the host's card text configuration.
package tv.belsario.ui;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.uiConfig.UIConfiguration;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;
import tv.belsario.ui.stack.UiStackManager;
import tv.belsario.ui.workflows.UiWorkflowManager;
import tv.belsario.utils.Logger;

public final class BelsarioUi {

    private static final String LOG_TAG = "BelsarioUi";

    private static UiStackManager sStackManager;
    private static UiWorkflowManager sWorkflowManager;
    private static UIConfiguration sUIConfiguration;

    /**
     * Until the host sets one, every layout setting has its default.
     */
    @NonNull
    private static LayoutsConfig sLayoutsConfig = new LayoutsConfig(new JSONObject());
    private static BaseCardsFactory sLayoutsFactory;

    private BelsarioUi() {
    }

    @NonNull
    public static synchronized UiStackManager getStackManager() {
        if (null == sStackManager) {
            sStackManager = new UiStackManager();
        }
        return sStackManager;
    }

    @NonNull
    public static synchronized UiWorkflowManager getWorkflowManager() {
        if (null == sWorkflowManager) {
            sWorkflowManager = new UiWorkflowManager();
        }
        return sWorkflowManager;
    }

    /**
     * Card texts set by the host through BelsarioContext.getUIConfiguration().
     */
    @NonNull
    public static synchronized UIConfiguration getUIConfiguration() {
        if (null == sUIConfiguration) {
            sUIConfiguration = new UIConfiguration();
        }
        return sUIConfiguration;
    }

    @NonNull
    public static synchronized LayoutsConfig getLayoutsConfig() {
        return sLayoutsConfig;
    }

    /**
     * Creates the cards the stack manager shows, as the current layouts config says.
     */
    @NonNull
    public static synchronized BaseCardsFactory getLayoutsFactory() {
        if (null == sLayoutsFactory) {
            sLayoutsFactory = new BaseCardsFactory(sLayoutsConfig);
        }
        return sLayoutsFactory;
    }

    /**
     * Replaces the layouts config. Cards created from now on follow it; cards on screen stay.
     */
    public static synchronized void updateConfig(@NonNull LayoutsConfig layoutsConfig) {
        Logger.d(LOG_TAG, "Updating layouts config");
        sLayoutsConfig = layoutsConfig;
        sLayoutsFactory = new BaseCardsFactory(layoutsConfig);
    }
}
