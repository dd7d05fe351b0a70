/*
 * Declares the full set of UI settings a config source must answer: flow flags and timing numbers,
 * card layouts, and card texts grouped by card. Callers depend only on these getters, so an
 * implementation such as DefaultUiConfigSource can be swapped for another without changing them.
 * Most text getters are marked @NonNull, so an implementation must return an empty string rather
 * than null when it has no text; the few unmarked ones carry no such promise.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;

/**
 * Interface to be implemented by all different kinds of
 * UI config providers
 */
public interface UiConfigSource {

    /**
     * Flow settings come first; each number getter states its unit in the name (hours, days or
     * seconds), so a caller comparing two of them with elapsed time must convert them to one unit.
     */
    int getFlowSmartHelpMinimumGapInHours();
    boolean getFlowSmartHelpResetSmartPlay();
    boolean getFlowCastIconEnable();
    boolean getFlowCastIconFastCast();
    boolean getFlowCastIconShouldShowOnNoAvailableDevices();
    boolean getFlowCastIconShouldShowHelp();
    boolean getFlowCastIconShouldShowHelpOnAvailableDevices();
    boolean getFlowCastIntroductionEnable();
    int getFlowCastIntroductionMinimumGapInDays();
    boolean getFlowSmartInstallEnable();
    int getFlowSmartInstallMinimumGapInDays();
    boolean getFlowSmartInstallIncludeUnpairedDevices();
    JSONObject getFlowSmartInstallGuided(String deviceName);
    JSONObject getFlowGuidedAppInstall(String deviceName);
    boolean getFlowSmartInstallShowAllUninstalled();
    boolean getFlowSmartPlayEnable();
    int getFlowSmartPlayFrequency();
    boolean getFlowSmartPlayPersistAcrossSessions();
    boolean getFlowSmartPlayRepeatUntilUserSelectsDevice();
    boolean getFlowSmartPlayInvokePlayOnLocalDevice();
    boolean getFlowDeepLinkShowDeviceSelection();
    boolean getFlowDisconnectPlayOnPhone();
    boolean getFlowMiniCastControllerEnableMiniPlayer();
    boolean getFlowMiniCastControllerEnableMiniDeviceSelection();
    boolean getFlowSwitchVideoShowOnSmartPlay();
    boolean getFlowSmartNotificationShowDeviceSelection();
    boolean getFlowHelpShowFirstTimeOnCastIcon();
    /**
     * Measured in seconds from the start of discovery, unlike the hour and day gaps around it.
     */
    int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();
    boolean getFlowCastBarShowOnlyNonChromeCastDevices();
    boolean getFlowCastBarNoDeviceAvailableVisibility();
    boolean getFlowCastBarNotConnectedVisibility();
    boolean getFlowCastBarConnectedVisibility();
    boolean getFlowCastBarConnectingVisibility();
    boolean getFlowCastBarPlayingVisibility();

    /**
     * Card getters are grouped per card: its layout first, then its title, subtitle and confirm
     * action label.
     */
    @NonNull LayoutsConfig.CardLayout getCardCastIntroductionLayout();
    @NonNull String getCardCastIntroductionTitle();
    /**
     * Typed as CharSequence, so an implementation may return either a String or styled text; an
     * override may narrow this to String.
     */
    @NonNull CharSequence getCardCastIntroductionSubtitle();
    @NonNull String getCardCastIntroductionConfirmActionLabel();

    @NonNull LayoutsConfig.CardLayout getCardSmartInstallLayout();
    @NonNull String getCardSmartInstallTitle();
    @NonNull CharSequence getCardSmartInstallSubtitle();
    @NonNull String getCardSmartInstallConfirmActionLabel();

    @NonNull String getCardSmartInstallGuidedTitle();
    @NonNull String getCardSmartInstallGuidedSubtitle();
    @NonNull String getCardSmartInstallGuidedConfirmActionLabel();
    @NonNull CharSequence getCardSmartInstallMultiDeviceTitle();
    @NonNull CharSequence getCardSmartInstallMultiDeviceSubtitle();


    @NonNull LayoutsConfig.CardLayout getCardCastIconLayout();
    /**
     * Text line and title are separate getters, even when an implementation gives them equal
     * values.
     */
    @NonNull String getCardCastIconTextLine();
    @NonNull String getCardCastIconTitle();
    @NonNull String getCardCastIconNoDevicesTitle();
    @NonNull String getCardCastIconNoDevicesSubTitle();
    @NonNull String getCardCastIconHelpTitle();
    @NonNull String getCardCastIconHelpURL();

    @NonNull LayoutsConfig.CardLayout getFindingDeviceLayout();
    @NonNull String getCardFindingDeviceTitle();
    @NonNull String getCardFindingDeviceSubtitle();
    @NonNull String getCardFindingDeviceConfirmActionLabel();

    //Finding Text Single Device Title
    @NonNull String getCardFindingTextSingleDevice();
	//Finding Text Multiple Device Title
    @NonNull String getCardFindingTextMultipleDevice();

    @NonNull LayoutsConfig.CardLayout getCardSmartPlayLayout();
    @NonNull String getCardSmartPlayTitle();
    @NonNull String getCardSmartPlaySubTitle();

    @NonNull String getCardSmartPlayNotificationTitle();
    @NonNull String getCardSmartPlayNotificationSubtitle();

    /**
     * One label per device status, from selection through powering on, pairing, installing,
     * launching and connecting, followed by the cancel, disconnect and done button texts.
     */
    @NonNull String getCardDeviceStatusSelectedText();
    @NonNull String getCardDeviceStatusPoweringOnText();
    @NonNull String getCardDeviceStatusPairingText();
    @NonNull String getCardDeviceStatusInstallingText();
    @NonNull String getCardLDeviceStatusLaunchingText();
    @NonNull String getCardDeviceStatusLaunchedText();
    @NonNull String getCardDeviceStatusConnectingText();
    @NonNull String getCardDeviceStatusConnectedText();
    @NonNull String getCardDeviceStatusNotConnectedText();
    @NonNull String getCardDeviceStatusCancelButtonText();
    @NonNull String getCardDeviceStatusDisconnectButtonText();
    @NonNull String getCardDeviceStatusCompleteButtonText();

    //Pairing card
    @NonNull String getPairingCardLayout();


    /**
     * The app install layout is a String rather than a LayoutsConfig.CardLayout, so its values are
     * not checked by the compiler.
     */
    @NonNull String getCardAppInstallLayout();
    @NonNull String getCardAppInstallPromptTitle();
    @NonNull String getCardAppInstallPromptSubTitle();
    @NonNull String getCardAppInstallPromptConfirmActionLabel();
    @NonNull String getCardAppInstallLaunchAppStoreTitle();
    @NonNull String getCardAppInstallConfirmationTitle();
    @NonNull String getCardAppInstallConfirmationKeypadTitle();
    String getCardAppInstallWaitingTitle();
    String getCardAppInstallWaitingInstallNotStartedText();
    String getCardAppInstallWaitingRetryActionLabel();
    String getCardAppInstallSuccessTitle();
    @NonNull String getCardAppInstallFailureTitle();
    @NonNull String getCardAppInstallFailureSubTitle();
    @NonNull String getCardAppInstallFailureConfirmationActionLabel();

    @NonNull String getCardManualAppInstallTitle();
    @NonNull String getCardManualAppInstallConfirmActionLabel();

    @NonNull String getCardGuidedAppInstallTitle();
    @NonNull String getCardGuidedAppInstallConfirmActionLabel();
    /**
     * Both guided-install getters take a device name, letting the remote image and the step list
     * differ per device.
     */
    @NonNull String getCardGuidedAppInstallRemoteConfigUrl(String deviceName);
    @NonNull JSONObject getCardGuidedAppInstallInstructions(String deviceName);

    //Default Player
    @NonNull String getCardPlayerLayout();
    //Mini Player
    boolean getCardMiniPlayerShowProgressBarAtTop();

    //Card Cast Bar
    @NonNull String getCardCastBarNoDevicesAvailableTitle();
    @NonNull String getCardCastBarNoDevicesAvailableSubTitle();
    /**
     * Each cast bar state has its own title and subtitle pair, and the not-connected state splits
     * further by whether one device or several are found.
     */
    @NonNull String getCardCastBarNotConnectedSingleDeviceTitle();
    @NonNull String getCardCastBarNotConnectedSingleDeviceSubTitle();
    @NonNull String getCardCastBarNotConnectedMultipleDeviceTitle();
    @NonNull String getCardCastBarNotConnectedMultipleDeviceSubTitle();
    @NonNull String getCardCastBarConnectedTitle();
    @NonNull String getCardCastBarConnectedSubTitle();
    @NonNull String getCardCastBarConnectingTitle();
    @NonNull String getCardCastBarConnectingSubTitle();
    @NonNull String getCardCastBarPlayingTitle();
    @NonNull String getCardCastBarPlayingSubTitle();

    //Flag to disable the Play/Pause button on Cast Bar
    //if the content is a live channel
    boolean disablePlayPauseButtonForLiveContentCastBar();
    //Flag to enable/disable showing progress bar at the top of the Cast Bar
    boolean showProgressBarAtTopCastBar();

    //Play Action Button
    @NonNull String getPlayActionButtonTypeForLiveContent();


    //Flag to help decide whether the sync reconnects or not
    boolean shouldSyncReconnect();

    //Chromecast sync type
    @NonNull LayoutsConfig.ChromecastSyncType getChromecastSyncType();
}
