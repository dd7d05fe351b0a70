// Base of the UI config sources: every value comes from the fallback source given at
// construction; a source overrides the values it provides and calls super for the rest.
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;

/**
 * Without a fallback (the innermost source), a value the source does not override is false, 0,
 * an empty text (null where the text may be null), an empty JSON object (null where it may be
 * null), the OVERLAY layout or the HYBRID sync type.
 */
public abstract class AbstractUiConfigSource implements UiConfigSource {

    /**
     * This is the next source to ask; null makes this source the end of the chain. In
     * UiConfigManager the order is UiConfigManager, EnrichedText, NewApi, Cloud, Default, so a
     * getter none of them overrides walks down to the innermost source and returns the fixed
     * default written in that getter.
     */
    @Nullable
    private final UiConfigSource mFallback;

    /**
     * The fallback is final, so the chain order is fixed when the sources are built. To change
     * which source wins, change the nesting at construction time.
     */
    protected AbstractUiConfigSource(@Nullable UiConfigSource fallback) {
        mFallback = fallback;
    }

    @Override
    public int getFlowSmartHelpMinimumGapInHours() {
        // No range check happens at any level here. Whatever number a fallback returns, negative
        // included, reaches the caller unchanged; 0 appears only at the end of the chain.
        return null != mFallback ? mFallback.getFlowSmartHelpMinimumGapInHours() : 0;
    }

    @Override
    public boolean getFlowSmartHelpResetSmartPlay() {
        // All boolean flow switches follow this pattern, so a switch that no source sets reads as
        // false, which means off.
        return null != mFallback ? mFallback.getFlowSmartHelpResetSmartPlay() : false;
    }

    @Override
    public boolean getFlowCastIconEnable() {
        return null != mFallback ? mFallback.getFlowCastIconEnable() : false;
    }

    @Override
    public boolean getFlowCastIconFastCast() {
        return null != mFallback ? mFallback.getFlowCastIconFastCast() : false;
    }

    @Override
    public boolean getFlowCastIconShouldShowOnNoAvailableDevices() {
        return null != mFallback ? mFallback.getFlowCastIconShouldShowOnNoAvailableDevices() : false;
    }

    @Override
    public boolean getFlowCastIconShouldShowHelp() {
        return null != mFallback ? mFallback.getFlowCastIconShouldShowHelp() : false;
    }

    @Override
    public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() {
        return null != mFallback ? mFallback.getFlowCastIconShouldShowHelpOnAvailableDevices() : false;
    }

    @Override
    public boolean getFlowCastIntroductionEnable() {
        return null != mFallback ? mFallback.getFlowCastIntroductionEnable() : false;
    }

    @Override
    public int getFlowCastIntroductionMinimumGapInDays() {
        return null != mFallback ? mFallback.getFlowCastIntroductionMinimumGapInDays() : 0;
    }

    @Override
    public boolean getFlowSmartInstallEnable() {
        return null != mFallback ? mFallback.getFlowSmartInstallEnable() : false;
    }

    @Override
    public int getFlowSmartInstallMinimumGapInDays() {
        return null != mFallback ? mFallback.getFlowSmartInstallMinimumGapInDays() : 0;
    }

    @Override
    public boolean getFlowSmartInstallIncludeUnpairedDevices() {
        return null != mFallback ? mFallback.getFlowSmartInstallIncludeUnpairedDevices() : false;
    }

    /**
     * The deviceName is handed down unchanged so a lower source can pick per-device content. At
     * the end of the chain the result is null, so callers of this method and
     * getFlowGuidedAppInstall must handle null.
     */
    @Override
    public JSONObject getFlowSmartInstallGuided(String deviceName) {
        return null != mFallback ? mFallback.getFlowSmartInstallGuided(deviceName) : null;
    }

    @Override
    public JSONObject getFlowGuidedAppInstall(String deviceName) {
        return null != mFallback ? mFallback.getFlowGuidedAppInstall(deviceName) : null;
    }

    @Override
    public boolean getFlowSmartInstallShowAllUninstalled() {
        return null != mFallback ? mFallback.getFlowSmartInstallShowAllUninstalled() : false;
    }

    @Override
    public boolean getFlowSmartPlayEnable() {
        return null != mFallback ? mFallback.getFlowSmartPlayEnable() : false;
    }

    @Override
    public int getFlowSmartPlayFrequency() {
        return null != mFallback ? mFallback.getFlowSmartPlayFrequency() : 0;
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {
        return null != mFallback ? mFallback.getFlowSmartPlayPersistAcrossSessions() : false;
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
        return null != mFallback ? mFallback.getFlowSmartPlayRepeatUntilUserSelectsDevice() : false;
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
        return null != mFallback ? mFallback.getFlowSmartPlayInvokePlayOnLocalDevice() : false;
    }

    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {
        return null != mFallback ? mFallback.getFlowDeepLinkShowDeviceSelection() : false;
    }

    @Override
    public boolean getFlowDisconnectPlayOnPhone() {
        return null != mFallback ? mFallback.getFlowDisconnectPlayOnPhone() : false;
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniPlayer() {
        return null != mFallback ? mFallback.getFlowMiniCastControllerEnableMiniPlayer() : false;
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() {
        return null != mFallback ? mFallback.getFlowMiniCastControllerEnableMiniDeviceSelection() : false;
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {
        return null != mFallback ? mFallback.getFlowSwitchVideoShowOnSmartPlay() : false;
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {
        return null != mFallback ? mFallback.getFlowSmartNotificationShowDeviceSelection() : false;
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon() {
        return null != mFallback ? mFallback.getFlowHelpShowFirstTimeOnCastIcon() : false;
    }

    @Override
    public int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() {
        return null != mFallback ? mFallback.getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() : 0;
    }

    @Override
    public boolean getFlowCastBarShowOnlyNonChromeCastDevices() {
        return null != mFallback ? mFallback.getFlowCastBarShowOnlyNonChromeCastDevices() : false;
    }

    @Override
    public boolean getFlowCastBarNoDeviceAvailableVisibility() {
        return null != mFallback ? mFallback.getFlowCastBarNoDeviceAvailableVisibility() : false;
    }

    @Override
    public boolean getFlowCastBarNotConnectedVisibility() {
        return null != mFallback ? mFallback.getFlowCastBarNotConnectedVisibility() : false;
    }

    @Override
    public boolean getFlowCastBarConnectedVisibility() {
        return null != mFallback ? mFallback.getFlowCastBarConnectedVisibility() : false;
    }

    @Override
    public boolean getFlowCastBarConnectingVisibility() {
        return null != mFallback ? mFallback.getFlowCastBarConnectingVisibility() : false;
    }

    @Override
    public boolean getFlowCastBarPlayingVisibility() {
        return null != mFallback ? mFallback.getFlowCastBarPlayingVisibility() : false;
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {
        // The layout getters that return CardLayout default to OVERLAY, while
        // getPairingCardLayout, getCardAppInstallLayout and getCardPlayerLayout return a String
        // and default to "". Changing one kind does not affect the other.
        return null != mFallback ? mFallback.getCardCastIntroductionLayout() : LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    @NonNull
    public String getCardCastIntroductionTitle() {
        return null != mFallback ? mFallback.getCardCastIntroductionTitle() : "";
    }

    @Override
    @NonNull
    public CharSequence getCardCastIntroductionSubtitle() {
        // The return type is CharSequence, so a fallback may return text that is not a plain
        // String. Callers that need a String must convert it themselves.
        return null != mFallback ? mFallback.getCardCastIntroductionSubtitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastIntroductionConfirmActionLabel() {
        return null != mFallback ? mFallback.getCardCastIntroductionConfirmActionLabel() : "";
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getCardSmartInstallLayout() {
        return null != mFallback ? mFallback.getCardSmartInstallLayout() : LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    @NonNull
    public String getCardSmartInstallTitle() {
        return null != mFallback ? mFallback.getCardSmartInstallTitle() : "";
    }

    @Override
    @NonNull
    public CharSequence getCardSmartInstallSubtitle() {
        return null != mFallback ? mFallback.getCardSmartInstallSubtitle() : "";
    }

    @Override
    @NonNull
    public String getCardSmartInstallConfirmActionLabel() {
        return null != mFallback ? mFallback.getCardSmartInstallConfirmActionLabel() : "";
    }

    @Override
    @NonNull
    public String getCardSmartInstallGuidedTitle() {
        return null != mFallback ? mFallback.getCardSmartInstallGuidedTitle() : "";
    }

    @Override
    @NonNull
    public String getCardSmartInstallGuidedSubtitle() {
        return null != mFallback ? mFallback.getCardSmartInstallGuidedSubtitle() : "";
    }

    @Override
    @NonNull
    public String getCardSmartInstallGuidedConfirmActionLabel() {
        return null != mFallback ? mFallback.getCardSmartInstallGuidedConfirmActionLabel() : "";
    }

    @Override
    @NonNull
    public CharSequence getCardSmartInstallMultiDeviceTitle() {
        // Both multi-device texts are CharSequence like the subtitles above. Their end-of-chain
        // value is an empty String.
        return null != mFallback ? mFallback.getCardSmartInstallMultiDeviceTitle() : "";
    }

    @Override
    @NonNull
    public CharSequence getCardSmartInstallMultiDeviceSubtitle() {
        return null != mFallback ? mFallback.getCardSmartInstallMultiDeviceSubtitle() : "";
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getCardCastIconLayout() {
        return null != mFallback ? mFallback.getCardCastIconLayout() : LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    @NonNull
    public String getCardCastIconTextLine() {
        return null != mFallback ? mFallback.getCardCastIconTextLine() : "";
    }

    @Override
    @NonNull
    public String getCardCastIconTitle() {
        return null != mFallback ? mFallback.getCardCastIconTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastIconNoDevicesTitle() {
        return null != mFallback ? mFallback.getCardCastIconNoDevicesTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastIconNoDevicesSubTitle() {
        return null != mFallback ? mFallback.getCardCastIconNoDevicesSubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastIconHelpTitle() {
        return null != mFallback ? mFallback.getCardCastIconHelpTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastIconHelpURL() {
        // The URL is passed on as text without any check. At the end of the chain it is an empty
        // string, so callers should test for emptiness before opening it.
        return null != mFallback ? mFallback.getCardCastIconHelpURL() : "";
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getFindingDeviceLayout() {
        return null != mFallback ? mFallback.getFindingDeviceLayout() : LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    @NonNull
    public String getCardFindingDeviceTitle() {
        return null != mFallback ? mFallback.getCardFindingDeviceTitle() : "";
    }

    @Override
    @NonNull
    public String getCardFindingDeviceSubtitle() {
        return null != mFallback ? mFallback.getCardFindingDeviceSubtitle() : "";
    }

    @Override
    @NonNull
    public String getCardFindingDeviceConfirmActionLabel() {
        return null != mFallback ? mFallback.getCardFindingDeviceConfirmActionLabel() : "";
    }

    @Override
    @NonNull
    public String getCardFindingTextSingleDevice() {
        return null != mFallback ? mFallback.getCardFindingTextSingleDevice() : "";
    }

    @Override
    @NonNull
    public String getCardFindingTextMultipleDevice() {
        return null != mFallback ? mFallback.getCardFindingTextMultipleDevice() : "";
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getCardSmartPlayLayout() {
        return null != mFallback ? mFallback.getCardSmartPlayLayout() : LayoutsConfig.CardLayout.OVERLAY;
    }

    @Override
    @NonNull
    public String getCardSmartPlayTitle() {
        return null != mFallback ? mFallback.getCardSmartPlayTitle() : "";
    }

    @Override
    @NonNull
    public String getCardSmartPlaySubTitle() {
        return null != mFallback ? mFallback.getCardSmartPlaySubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardSmartPlayNotificationTitle() {
        return null != mFallback ? mFallback.getCardSmartPlayNotificationTitle() : "";
    }

    @Override
    @NonNull
    public String getCardSmartPlayNotificationSubtitle() {
        return null != mFallback ? mFallback.getCardSmartPlayNotificationSubtitle() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusSelectedText() {
        return null != mFallback ? mFallback.getCardDeviceStatusSelectedText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusPoweringOnText() {
        return null != mFallback ? mFallback.getCardDeviceStatusPoweringOnText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusPairingText() {
        return null != mFallback ? mFallback.getCardDeviceStatusPairingText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusInstallingText() {
        return null != mFallback ? mFallback.getCardDeviceStatusInstallingText() : "";
    }

    @Override
    @NonNull
    public String getCardLDeviceStatusLaunchingText() {
        // The name is used as declared by UiConfigSource, and any override must keep the same
        // spelling.
        return null != mFallback ? mFallback.getCardLDeviceStatusLaunchingText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusLaunchedText() {
        return null != mFallback ? mFallback.getCardDeviceStatusLaunchedText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusConnectingText() {
        return null != mFallback ? mFallback.getCardDeviceStatusConnectingText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusConnectedText() {
        return null != mFallback ? mFallback.getCardDeviceStatusConnectedText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusNotConnectedText() {
        return null != mFallback ? mFallback.getCardDeviceStatusNotConnectedText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusCancelButtonText() {
        return null != mFallback ? mFallback.getCardDeviceStatusCancelButtonText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusDisconnectButtonText() {
        return null != mFallback ? mFallback.getCardDeviceStatusDisconnectButtonText() : "";
    }

    @Override
    @NonNull
    public String getCardDeviceStatusCompleteButtonText() {
        return null != mFallback ? mFallback.getCardDeviceStatusCompleteButtonText() : "";
    }

    /**
     * This is a String, not a CardLayout, so its end-of-chain value is "" rather than OVERLAY.
     */
    @Override
    @NonNull
    public String getPairingCardLayout() {
        return null != mFallback ? mFallback.getPairingCardLayout() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallLayout() {
        return null != mFallback ? mFallback.getCardAppInstallLayout() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallPromptTitle() {
        return null != mFallback ? mFallback.getCardAppInstallPromptTitle() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallPromptSubTitle() {
        return null != mFallback ? mFallback.getCardAppInstallPromptSubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallPromptConfirmActionLabel() {
        return null != mFallback ? mFallback.getCardAppInstallPromptConfirmActionLabel() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallLaunchAppStoreTitle() {
        return null != mFallback ? mFallback.getCardAppInstallLaunchAppStoreTitle() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallConfirmationTitle() {
        return null != mFallback ? mFallback.getCardAppInstallConfirmationTitle() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallConfirmationKeypadTitle() {
        return null != mFallback ? mFallback.getCardAppInstallConfirmationKeypadTitle() : "";
    }

    @Override
    public String getCardAppInstallWaitingTitle() {
        // This getter and the three after it carry no @NonNull and end the chain with null instead
        // of "", so callers must null-check these texts.
        return null != mFallback ? mFallback.getCardAppInstallWaitingTitle() : null;
    }

    @Override
    public String getCardAppInstallWaitingInstallNotStartedText() {
        return null != mFallback ? mFallback.getCardAppInstallWaitingInstallNotStartedText() : null;
    }

    @Override
    public String getCardAppInstallWaitingRetryActionLabel() {
        return null != mFallback ? mFallback.getCardAppInstallWaitingRetryActionLabel() : null;
    }

    @Override
    public String getCardAppInstallSuccessTitle() {
        return null != mFallback ? mFallback.getCardAppInstallSuccessTitle() : null;
    }

    @Override
    @NonNull
    public String getCardAppInstallFailureTitle() {
        // From here the app install texts return to the non-null pattern and end with "".
        return null != mFallback ? mFallback.getCardAppInstallFailureTitle() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallFailureSubTitle() {
        return null != mFallback ? mFallback.getCardAppInstallFailureSubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardAppInstallFailureConfirmationActionLabel() {
        return null != mFallback ? mFallback.getCardAppInstallFailureConfirmationActionLabel() : "";
    }

    @Override
    @NonNull
    public String getCardManualAppInstallTitle() {
        return null != mFallback ? mFallback.getCardManualAppInstallTitle() : "";
    }

    @Override
    @NonNull
    public String getCardManualAppInstallConfirmActionLabel() {
        return null != mFallback ? mFallback.getCardManualAppInstallConfirmActionLabel() : "";
    }

    @Override
    @NonNull
    public String getCardGuidedAppInstallTitle() {
        return null != mFallback ? mFallback.getCardGuidedAppInstallTitle() : "";
    }

    @Override
    @NonNull
    public String getCardGuidedAppInstallConfirmActionLabel() {
        return null != mFallback ? mFallback.getCardGuidedAppInstallConfirmActionLabel() : "";
    }

    @Override
    @NonNull
    public String getCardGuidedAppInstallRemoteConfigUrl(String deviceName) {
        // Like the other deviceName getters, it forwards the name unchanged. The end value is ""
        // rather than null because the method is declared @NonNull.
        return null != mFallback ? mFallback.getCardGuidedAppInstallRemoteConfigUrl(deviceName) : "";
    }

    @Override
    @NonNull
    public JSONObject getCardGuidedAppInstallInstructions(String deviceName) {
        // This is the only JSON getter that ends with an empty object instead of null. A new
        // JSONObject is built on each call, so a caller that edits the result does not change what
        // later calls return.
        return null != mFallback ? mFallback.getCardGuidedAppInstallInstructions(deviceName) : new JSONObject();
    }

    @Override
    @NonNull
    public String getCardPlayerLayout() {
        return null != mFallback ? mFallback.getCardPlayerLayout() : "";
    }

    @Override
    public boolean getCardMiniPlayerShowProgressBarAtTop() {
        // Mini player and cast bar booleans share the false default, so a progress bar at the top
        // is off unless some source turns it on.
        return null != mFallback ? mFallback.getCardMiniPlayerShowProgressBarAtTop() : false;
    }

    @Override
    @NonNull
    public String getCardCastBarNoDevicesAvailableTitle() {
        return null != mFallback ? mFallback.getCardCastBarNoDevicesAvailableTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarNoDevicesAvailableSubTitle() {
        return null != mFallback ? mFallback.getCardCastBarNoDevicesAvailableSubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarNotConnectedSingleDeviceTitle() {
        return null != mFallback ? mFallback.getCardCastBarNotConnectedSingleDeviceTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarNotConnectedSingleDeviceSubTitle() {
        return null != mFallback ? mFallback.getCardCastBarNotConnectedSingleDeviceSubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarNotConnectedMultipleDeviceTitle() {
        return null != mFallback ? mFallback.getCardCastBarNotConnectedMultipleDeviceTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarNotConnectedMultipleDeviceSubTitle() {
        return null != mFallback ? mFallback.getCardCastBarNotConnectedMultipleDeviceSubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarConnectedTitle() {
        return null != mFallback ? mFallback.getCardCastBarConnectedTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarConnectedSubTitle() {
        return null != mFallback ? mFallback.getCardCastBarConnectedSubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarConnectingTitle() {
        return null != mFallback ? mFallback.getCardCastBarConnectingTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarConnectingSubTitle() {
        return null != mFallback ? mFallback.getCardCastBarConnectingSubTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarPlayingTitle() {
        return null != mFallback ? mFallback.getCardCastBarPlayingTitle() : "";
    }

    @Override
    @NonNull
    public String getCardCastBarPlayingSubTitle() {
        return null != mFallback ? mFallback.getCardCastBarPlayingSubTitle() : "";
    }

    @Override
    public boolean disablePlayPauseButtonForLiveContentCastBar() {
        return null != mFallback ? mFallback.disablePlayPauseButtonForLiveContentCastBar() : false;
    }

    @Override
    public boolean showProgressBarAtTopCastBar() {
        return null != mFallback ? mFallback.showProgressBarAtTopCastBar() : false;
    }

    @Override
    @NonNull
    public String getPlayActionButtonTypeForLiveContent() {
        // This is a String value with an empty default, so callers must treat "" as no configured
        // button type.
        return null != mFallback ? mFallback.getPlayActionButtonTypeForLiveContent() : "";
    }

    @Override
    public boolean shouldSyncReconnect() {
        // A chain with no source setting this reads false.
        return null != mFallback ? mFallback.shouldSyncReconnect() : false;
    }

    @Override
    @NonNull
    public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        // This is the only enum default besides the OVERLAY layouts. An unset sync type reads as
        // HYBRID, not null, as the @NonNull contract requires.
        return null != mFallback ? mFallback.getChromecastSyncType() : LayoutsConfig.ChromecastSyncType.HYBRID;
    }
}
