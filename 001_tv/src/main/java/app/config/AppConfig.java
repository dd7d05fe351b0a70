/*
 * Answers every ConfigSource query by forwarding it to a chain of sources, with a ContextSource
 * outermost and a DefaultSource innermost. One lazily created instance is shared through
 * getInstance. Its chain is built from the ConfigManager singleton, the layouts config that
 * ServiceLocator holds at that moment, and the BelsarioContext context. Nearly every query returns
 * the chain's answer untouched. The layout and style JSON queries also pass through JSONReadHelper
 * and fall back to a new empty JSONObject when the helper yields no value. A test can swap in a
 * chain built from other inputs through setDelegate.
 */
package app.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import app.di.ServiceLocator;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.ui.config.source.CachedSource;
import tv.belsario.ui.config.source.ConfigSource;
import tv.belsario.ui.config.source.ContextSource;
import tv.belsario.ui.config.source.DefaultSource;
import tv.belsario.ui.config.source.FallbackSource;
import tv.belsario.ui.config.source.LayoutSource;
import tv.belsario.ui.config.source.ManagerSource;

public final class AppConfig implements ConfigSource {
    /**
     * Stays null until the first getInstance call and is never cleared by this class, so after
     * that call every caller gets the same object.
     */
    private static @Nullable AppConfig instance;
    /**
     * Evaluated when the instance is constructed, so it captures whatever
     * ServiceLocator.getLayoutsConfig() and the BelsarioContext context hold at that moment. Later
     * ServiceLocator.initialize calls do not rebuild it; only setDelegate does.
     */
    private @NonNull ConfigSource delegate = createDelegate(
            ConfigManager.getInstance(),
            ServiceLocator.getLayoutsConfig(),
            BelsarioContext.getInstance().getContext()
    );

    /**
     * Creates the instance on the first call and returns that same object on every later one.
     * Creating it runs the delegate initializer, which calls ServiceLocator.getLayoutsConfig, so a
     * first call can trigger ServiceLocator's static setup, and that setup calls back into this
     * method.
     */
    public static AppConfig getInstance() {
        if (AppConfig.instance == null) {
            AppConfig.instance = new AppConfig();
        }

        return AppConfig.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance. The delegate initializer
     * runs as part of this constructor, so a new instance already holds a complete chain when it
     * returns.
     */
    private AppConfig() {
    }

    // Builds the chain of sources, each one wrapping the previous one.
    private @NonNull ConfigSource createDelegate(@NonNull ConfigManager manager, @NonNull LayoutsConfig config, @NonNull Context context) {
        // The innermost link is built with no arguments, unlike every other link in the chain.
        DefaultSource defaultSource = new DefaultSource();
        LayoutSource layoutSource = new LayoutSource(defaultSource, config);
        ManagerSource managerSource = new ManagerSource(layoutSource, manager);
        // ManagerSource and CachedSource receive the same ConfigManager, so both links work
        // against one manager.
        CachedSource cachedSource = new CachedSource(managerSource, manager);
        FallbackSource fallbackSource = new FallbackSource(cachedSource);
        // Built last and returned, which makes the context source the outermost link: every call
        // forwarded by the getters below reaches it before any other source.
        ContextSource contextSource = new ContextSource(fallbackSource, context);
        return contextSource;
    }

    /**
     * Every getter from here down returns the delegate's answer unchanged, except getLayoutJson
     * and getStyleJson, so any default, override or caching behaviour comes from the sources
     * rather than from this class.
     */
    @Override
    public boolean isCastingEnabled() {
        return this.delegate.isCastingEnabled();
    }

    @Override
    public boolean isAutoConnectEnabled() {
        return this.delegate.isAutoConnectEnabled();
    }

    @Override
    public boolean isDeviceListEnabled() {
        return this.delegate.isDeviceListEnabled();
    }

    @Override
    public boolean isSmartPlayEnabled() {
        return this.delegate.isSmartPlayEnabled();
    }

    @Override
    public boolean isVolumeControlEnabled() {
        return this.delegate.isVolumeControlEnabled();
    }

    /**
     * No range check is made here: whatever int the chain returns, zero or negative included,
     * reaches the caller as is. The same holds for getDiscoveryTimeout, getRetryCount,
     * getCardDelay and getMaxPromptCount.
     */
    @Override
    public int getMaxDeviceCount() {
        return this.delegate.getMaxDeviceCount();
    }

    @Override
    public boolean isPlayerCardEnabled() {
        return this.delegate.isPlayerCardEnabled();
    }

    @Override
    public boolean isMiniControllerEnabled() {
        return this.delegate.isMiniControllerEnabled();
    }

    @Override
    public int getDiscoveryTimeout() {
        return this.delegate.getDiscoveryTimeout();
    }

    @Override
    public boolean isNotificationEnabled() {
        return this.delegate.isNotificationEnabled();
    }

    @Override
    public int getRetryCount() {
        return this.delegate.getRetryCount();
    }

    @Override
    public boolean isLockScreenEnabled() {
        return this.delegate.isLockScreenEnabled();
    }

    /**
     * Unlike getJson below, this passes the chain's result and the key through JSONReadHelper,
     * then takes the value or, when the helper has none, a new empty JSONObject, so callers need
     * no fallback of their own. The cast narrows the helper's return to JSONObject.
     */
    @Override
    public JSONObject getLayoutJson(String key) {
        // The default object is built on every call, even when the chain returns a value. A caller
        // that adds entries to an empty result therefore cannot change what another caller
        // receives.
        return (JSONObject) JSONReadHelper.readJSONObject(this.delegate.getLayoutJson(key), key)
                .getValueOrDefault(new JSONObject());
    }

    /**
     * Reads style JSON the same way getLayoutJson reads layout JSON, including the fresh empty
     * default.
     */
    @Override
    public JSONObject getStyleJson(String key) {
        return (JSONObject) JSONReadHelper.readJSONObject(this.delegate.getStyleJson(key), key)
                .getValueOrDefault(new JSONObject());
    }

    @Override
    public boolean isSubtitlesEnabled() {
        return this.delegate.isSubtitlesEnabled();
    }

    @Override
    public int getCardDelay() {
        return this.delegate.getCardDelay();
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return this.delegate.isAnalyticsEnabled();
    }

    @Override
    public boolean isDebugLoggingEnabled() {
        return this.delegate.isDebugLoggingEnabled();
    }

    @Override
    public boolean isGuestModeEnabled() {
        return this.delegate.isGuestModeEnabled();
    }

    @Override
    public boolean isPowerControlEnabled() {
        return this.delegate.isPowerControlEnabled();
    }

    @Override
    public boolean isWakeUpEnabled() {
        return this.delegate.isWakeUpEnabled();
    }

    @Override
    public boolean isInstallPromptEnabled() {
        return this.delegate.isInstallPromptEnabled();
    }

    @Override
    public boolean isTroubleshootingEnabled() {
        return this.delegate.isTroubleshootingEnabled();
    }

    @Override
    public boolean isHelpEnabled() {
        return this.delegate.isHelpEnabled();
    }

    @Override
    public boolean isOverlayEnabled() {
        return this.delegate.isOverlayEnabled();
    }

    @Override
    public boolean isWelcomeEnabled() {
        return this.delegate.isWelcomeEnabled();
    }

    @Override
    public int getMaxPromptCount() {
        return this.delegate.getMaxPromptCount();
    }

    @Override
    public boolean isSeekEnabled() {
        return this.delegate.isSeekEnabled();
    }

    @Override
    public boolean isQueueEnabled() {
        return this.delegate.isQueueEnabled();
    }

    @Override
    public boolean isRemoteEnabled() {
        return this.delegate.isRemoteEnabled();
    }

    @Override
    public boolean isDisconnectEnabled() {
        return this.delegate.isDisconnectEnabled();
    }

    @Override
    public boolean isSignInEnabled() {
        return this.delegate.isSignInEnabled();
    }

    @Override
    public boolean isCustomThemeEnabled() {
        return this.delegate.isCustomThemeEnabled();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getWelcomeCardLayout() {
        return this.delegate.getWelcomeCardLayout();
    }

    @Override
    public @NonNull String getWelcomeTitle() {
        return this.delegate.getWelcomeTitle();
    }

    @Override
    public @NonNull String getWelcomeSubtitle() {
        return this.delegate.getWelcomeSubtitle();
    }

    @Override
    public @NonNull String getWelcomeMessage() {
        return this.delegate.getWelcomeMessage();
    }

    @Override
    public @NonNull String getWelcomeButtonText() {
        return this.delegate.getWelcomeButtonText();
    }

    @Override
    public @NonNull String getWelcomeDismissText() {
        return this.delegate.getWelcomeDismissText();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getInstallCardLayout() {
        return this.delegate.getInstallCardLayout();
    }

    @Override
    public @NonNull String getInstallTitle() {
        return this.delegate.getInstallTitle();
    }

    /**
     * Typed as CharSequence, unlike the String getters around it, so the returned text need not be
     * a String and should not be cast to one.
     */
    @Override
    public @NonNull CharSequence getInstallMessage() {
        return this.delegate.getInstallMessage();
    }

    @Override
    public @NonNull String getInstallButtonText() {
        return this.delegate.getInstallButtonText();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getConnectCardLayout() {
        return this.delegate.getConnectCardLayout();
    }

    @Override
    public @NonNull String getConnectTitle() {
        return this.delegate.getConnectTitle();
    }

    /**
     * Also a CharSequence, as with getInstallMessage.
     */
    @Override
    public @NonNull CharSequence getConnectMessage() {
        return this.delegate.getConnectMessage();
    }

    @Override
    public @NonNull String getConnectButtonText() {
        return this.delegate.getConnectButtonText();
    }

    @Override
    public @NonNull String getConnectHelpText() {
        return this.delegate.getConnectHelpText();
    }

    @Override
    public @NonNull String getConnectingText() {
        return this.delegate.getConnectingText();
    }

    @Override
    public @NonNull String getConnectedText() {
        return this.delegate.getConnectedText();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getPlayerCardLayout() {
        return this.delegate.getPlayerCardLayout();
    }

    @Override
    public @NonNull String getPlayerTitle() {
        return this.delegate.getPlayerTitle();
    }

    @Override
    public @NonNull String getPlayerSubtitle() {
        return this.delegate.getPlayerSubtitle();
    }

    @Override
    public @NonNull String getPlayerPlayText() {
        return this.delegate.getPlayerPlayText();
    }

    @Override
    public @NonNull String getPlayerPauseText() {
        return this.delegate.getPlayerPauseText();
    }

    @Override
    public @NonNull String getPlayerStopText() {
        return this.delegate.getPlayerStopText();
    }

    @Override
    public @NonNull String getPlayerDisconnectText() {
        return this.delegate.getPlayerDisconnectText();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getDevicesCardLayout() {
        return this.delegate.getDevicesCardLayout();
    }

    @Override
    public @NonNull String getDevicesTitle() {
        return this.delegate.getDevicesTitle();
    }

    @Override
    public @NonNull String getDevicesSubtitle() {
        return this.delegate.getDevicesSubtitle();
    }

    @Override
    public @NonNull String getDevicesEmptyText() {
        return this.delegate.getDevicesEmptyText();
    }

    @Override
    public @NonNull String getDevicesScanningText() {
        return this.delegate.getDevicesScanningText();
    }

    @Override
    public @NonNull String getDevicesHelpText() {
        return this.delegate.getDevicesHelpText();
    }

    @Override
    public @NonNull String getDevicesCancelText() {
        return this.delegate.getDevicesCancelText();
    }

    @Override
    public @NonNull String getDevicesRetryText() {
        return this.delegate.getDevicesRetryText();
    }

    @Override
    public @NonNull String getDeviceAvailableText() {
        return this.delegate.getDeviceAvailableText();
    }

    @Override
    public @NonNull String getDeviceBusyText() {
        return this.delegate.getDeviceBusyText();
    }

    @Override
    public @NonNull String getDeviceOfflineText() {
        return this.delegate.getDeviceOfflineText();
    }

    @Override
    public @NonNull String getDeviceConnectingText() {
        return this.delegate.getDeviceConnectingText();
    }

    @Override
    public @NonNull String getDeviceConnectedText() {
        return this.delegate.getDeviceConnectedText();
    }

    @Override
    public @NonNull String getDeviceDisconnectText() {
        return this.delegate.getDeviceDisconnectText();
    }

    @Override
    public @NonNull String getDeviceInstallText() {
        return this.delegate.getDeviceInstallText();
    }

    @Override
    public @NonNull String getDeviceLaunchText() {
        return this.delegate.getDeviceLaunchText();
    }

    @Override
    public @NonNull String getDeviceUpdateText() {
        return this.delegate.getDeviceUpdateText();
    }

    @Override
    public @NonNull String getDevicePowerOnText() {
        return this.delegate.getDevicePowerOnText();
    }

    @Override
    public @NonNull String getDeviceWakeUpText() {
        return this.delegate.getDeviceWakeUpText();
    }

    @Override
    public @NonNull String getDeviceErrorText() {
        return this.delegate.getDeviceErrorText();
    }

    @Override
    public @NonNull String getDeviceErrorTitle() {
        return this.delegate.getDeviceErrorTitle();
    }

    @Override
    public @NonNull String getDeviceSupportText() {
        return this.delegate.getDeviceSupportText();
    }

    @Override
    public @NonNull String getDeviceUnsupportedText() {
        return this.delegate.getDeviceUnsupportedText();
    }

    @Override
    public String getCustomTitle() {
        return this.delegate.getCustomTitle();
    }

    @Override
    public String getCustomSubtitle() {
        return this.delegate.getCustomSubtitle();
    }

    @Override
    public String getCustomImageUrl() {
        return this.delegate.getCustomImageUrl();
    }

    @Override
    public String getCustomBackgroundUrl() {
        return this.delegate.getCustomBackgroundUrl();
    }

    @Override
    public @NonNull String getAppName() {
        return this.delegate.getAppName();
    }

    @Override
    public @NonNull String getAppPackageName() {
        return this.delegate.getAppPackageName();
    }

    @Override
    public @NonNull String getAppStoreUrl() {
        return this.delegate.getAppStoreUrl();
    }

    @Override
    public @NonNull String getAppVersion() {
        return this.delegate.getAppVersion();
    }

    @Override
    public @NonNull String getAppIconUrl() {
        return this.delegate.getAppIconUrl();
    }

    @Override
    public @NonNull String getAppDeepLink() {
        return this.delegate.getAppDeepLink();
    }

    @Override
    public @NonNull String getAppScheme() {
        return this.delegate.getAppScheme();
    }

    /**
     * The key is passed to the chain unchanged. How it is looked up, and what an unknown key
     * yields, are left to the sources.
     */
    @Override
    public @NonNull String getText(String key) {
        return this.delegate.getText(key);
    }

    /**
     * Returns the chain's object directly, with no JSONReadHelper step and no empty default,
     * unlike getLayoutJson and getStyleJson.
     */
    @Override
    public @NonNull JSONObject getJson(String key) {
        return this.delegate.getJson(key);
    }

    @Override
    public @NonNull String getPrivacyPolicyText() {
        return this.delegate.getPrivacyPolicyText();
    }

    @Override
    public boolean isPrivacyPolicyEnabled() {
        return this.delegate.isPrivacyPolicyEnabled();
    }

    @Override
    public @NonNull String getSyncTitle() {
        return this.delegate.getSyncTitle();
    }

    @Override
    public @NonNull String getSyncMessage() {
        return this.delegate.getSyncMessage();
    }

    @Override
    public @NonNull String getSyncButtonText() {
        return this.delegate.getSyncButtonText();
    }

    @Override
    public @NonNull String getSyncCancelText() {
        return this.delegate.getSyncCancelText();
    }

    @Override
    public @NonNull String getSyncStartText() {
        return this.delegate.getSyncStartText();
    }

    @Override
    public @NonNull String getSyncStopText() {
        return this.delegate.getSyncStopText();
    }

    @Override
    public @NonNull String getSyncErrorText() {
        return this.delegate.getSyncErrorText();
    }

    @Override
    public @NonNull String getSyncSuccessText() {
        return this.delegate.getSyncSuccessText();
    }

    @Override
    public @NonNull String getSyncPendingText() {
        return this.delegate.getSyncPendingText();
    }

    @Override
    public @NonNull String getSyncHelpText() {
        return this.delegate.getSyncHelpText();
    }

    @Override
    public @NonNull String getSyncSignInText() {
        return this.delegate.getSyncSignInText();
    }

    @Override
    public @NonNull String getSyncSignOutText() {
        return this.delegate.getSyncSignOutText();
    }

    @Override
    public boolean isSyncAutoStartEnabled() {
        return this.delegate.isSyncAutoStartEnabled();
    }

    @Override
    public boolean isSyncSignInRequired() {
        return this.delegate.isSyncSignInRequired();
    }

    @Override
    public @NonNull String getSyncAccountText() {
        return this.delegate.getSyncAccountText();
    }

    @Override
    public boolean isSyncEnabledByDefault() {
        return this.delegate.isSyncEnabledByDefault();
    }

    /**
     * Returns the chain's enum value as is; this class supplies no default sync type of its own.
     */
    @Override
    public @NonNull LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        return this.delegate.getChromecastSyncType();
    }

    /**
     * Replaces the whole chain with one built from the given inputs and drops the chain made at
     * construction. The singleton itself stays the same object, so any code already holding the
     * reference from getInstance reads the new chain on its next call.
     */
    @VisibleForTesting
    public void setDelegate(@NonNull ConfigManager manager, @NonNull LayoutsConfig config, @NonNull Context context) {
        // This is the only assignment to delegate after construction. Because every caller shares
        // this instance, the swap changes answers for the whole process, not just for the test
        // that made it.
        this.delegate = this.createDelegate(manager, config, context);
    }
}
