/*
 * Holds process-wide layout services in static fields: a layouts config, the settings and card
 * factory built from it, and one stack controller. Loading the class applies a default layout.
 * Each initialize call replaces the config, settings and factory, while the stack stays the same
 * object.
 */
package app.di;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import app.config.AppConfig;

import layout.LayoutSettings;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.factory.CardFactory;
import tv.belsario.ui.stack.StackController;

public final class ServiceLocator {
    private static LayoutsConfig layoutsConfig;
    private static LayoutSettings settings;
    private static CardFactory cardFactory;

    private static final StackController stack = new StackController();

    static {
        initialize(LayoutsConfig.getDefaultLayoutForBelsarioFutura());
    }

    public static @NonNull LayoutsConfig getLayoutsConfig() {
        return layoutsConfig;
    }

    public static @NonNull LayoutSettings getSettings() {
        return settings;
    }

    public static @NonNull CardFactory getCardFactory() {
        return cardFactory;
    }

    public static @NonNull StackController getStack() {
        return stack;
    }

    public static void initialize(@NonNull LayoutsConfig config) {
        layoutsConfig = config;
        settings = new LayoutSettings(layoutsConfig);
        cardFactory = new CardFactory(layoutsConfig);
        // When getInstance creates the AppConfig instance here, its chain reads getLayoutsConfig
        // back. That is why this line runs after layoutsConfig is assigned: the read then sees the
        // config just set.
        cardFactory.setConfigSource(AppConfig.getInstance());
    }

    @VisibleForTesting
    public static void setSettings(LayoutSettings settings) {
        ServiceLocator.settings = settings;
    }
}
