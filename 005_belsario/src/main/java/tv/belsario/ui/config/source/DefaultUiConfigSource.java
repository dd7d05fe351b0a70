/*
 * Supplies a fixed set of built-in UI settings: on/off flags and timing numbers for the cast,
 * install, play and help flows, plus layout choices and display texts for the cards. Each getter
 * returns a constant or a freshly built JSON object, and no getter changes any state, so they can
 * be called in any order and any number of times. Display strings carry angle-bracket tokens such
 * as <app_name> and <screen_device_type> that nothing in this class fills in; they reach callers
 * exactly as written. The only constructor outside code can reach gives the base class a null
 * fallback source.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.utils.Logger;

/**
 * UI config source supplying the built-in default values.
 */
public final class DefaultUiConfigSource extends AbstractUiConfigSource {

	
	/**
	 * Tag passed to Logger when building a JSON setting fails; it is declared per instance rather
	 * than static, though every instance holds the same literal.
	 */
	private final String LOG_TAG = "DefaultUiConfigSource";
	//Default constructor
	public DefaultUiConfigSource() {
		// Delegates with a null fallback, so an instance built this way has no other
		// UiConfigSource behind it; because the one-argument constructor is private, outside code
		// cannot give this class a fallback.
		this(null);
	}
	
	//Private constructor
	private DefaultUiConfigSource(@Nullable UiConfigSource fallbackUiConfigSource) {

		// The fallback, null when reached from the public constructor, is handed to the base
		// class; none of the getters below read it.
		super(fallbackUiConfigSource);
	}

	@Override
	public boolean getFlowCastIconEnable() {
		return true;
	}

	@Override
	public boolean getFlowCastIconFastCast() {
		return true;
	}

	@Override
	public boolean getFlowCastIconShouldShowOnNoAvailableDevices() {
		return true;
	}

	@Override
	public boolean getFlowCastIconShouldShowHelp() {
		return true;
	}

	@Override
	public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() {
		// The only cast-icon flag here that defaults to false; the other four cast-icon flags
		// above return true.
		return false;
	}

	/**
	 * Minimum gap in hours for the smart help flow
	 * @return minimum gap in hours
	 */
	@Override
	public int getFlowSmartHelpMinimumGapInHours() {
		// Counted in hours, unlike the cast introduction and smart install gaps below, which are
		// in days.
		return 2;
	}

	/**
	 * Enable config to determine whether smart help resets smart play
	 */
	@Override
	public boolean getFlowSmartHelpResetSmartPlay() {
		return true;
	}

	@Override
	public boolean getFlowCastIntroductionEnable() {
		return true;
	}

	@Override
	public int getFlowCastIntroductionMinimumGapInDays() {
		// Sixty days; a caller comparing this with the smart help gap must convert units first,
		// e.g. 60 days is 1,440 hours against the 2 hours above.
		return 60;
	}

	@Override
	public boolean getFlowSmartInstallEnable() {
		return true;
	}

	@Override
	public int getFlowSmartInstallMinimumGapInDays() {
		// Thirty days, half the cast introduction gap, in the same unit.
		return 30;
	}

	@Override
	public boolean getFlowSmartInstallIncludeUnpairedDevices() {
		return true;
	}

	@Override
	public JSONObject getFlowSmartInstallGuided(String deviceName) {
        // A new object is built on every call, so a caller that changes the result does not alter
        // what later calls return; deviceName is not read, so every device gets the same {"roku":
        // {"enable": true}} shape.
        JSONObject jsonObject = new JSONObject();

        try {
            // The inner put returns its own JSONObject, which lets the nested object be built and
            // inserted in one expression.
            jsonObject.put("roku",
                    new JSONObject().put("enable", true));
        } catch (JSONException e) {
            // On a JSONException the error is only logged at verbose level, and the object is
            // returned as built so far, possibly empty, rather than null.
            Logger.v(LOG_TAG, "Exception updating the jsonObject, "+e.getMessage());
        }
        return jsonObject;
    }

	@Override
	public JSONObject getFlowGuidedAppInstall(String deviceName) {
        // Builds the same structure as getFlowSmartInstallGuided but on its own, so changing one
        // of these two defaults does not change the other.
        JSONObject jsonObject = new JSONObject();
        try {
			jsonObject.put("roku",
					new JSONObject().put("enable", true));
        } catch (JSONException e) {
            Logger.v(LOG_TAG, "Exception updating the jsonObject, "+e.getMessage());
        }
        return jsonObject;
    }

	@Override
	public boolean getFlowSmartInstallShowAllUninstalled() {
		return true;
	}

	@Override
	public boolean getFlowSmartPlayEnable() {
		// Smart play defaults to off; its frequency is 0 and its repeat and local-play flags below
		// are also false.
		return false;
	}

	/**
	 * Enable config to decide how often to display the smart play card
	 * @return smart play frequency
	 */
	@Override
	public int getFlowSmartPlayFrequency() {
		return 0;
	}

	/**
	 * Enable config to persist the smart play state across user sessions
	 */
	@Override
	public boolean getFlowSmartPlayPersistAcrossSessions() {
		return true;
	}

	/**
	 * Enable config to decide whether to repeat smart play until the user selects a device
	 */
	@Override
	public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
		return false;
	}

	/**
	 * Enable config to invoke play action on local device
	 */
	@Override
	public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
		return false;
	}

	@Override
	public boolean getFlowDeepLinkShowDeviceSelection() {
		return true;
	}

	@Override
	public boolean getFlowDisconnectPlayOnPhone() {
		return true;
	}

	@Override
	public boolean getFlowMiniCastControllerEnableMiniPlayer() {
		return true;
	}

	@Override
	public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() {
		return true;
	}

	@Override
	public boolean getFlowSwitchVideoShowOnSmartPlay() {
		return false;
	}

	@Override
	public boolean getFlowSmartNotificationShowDeviceSelection() {
		return false;
	}

	@Override
	public boolean getFlowHelpShowFirstTimeOnCastIcon() {
		return false;
	}

	@Override
	public boolean getFlowCastBarShowOnlyNonChromeCastDevices() {
		return false;
	}

	@Override
	public boolean getFlowCastBarNoDeviceAvailableVisibility() {
		return false;
	}

	@Override
	public boolean getFlowCastBarNotConnectedVisibility() {
		return false;
	}

	@Override
	public boolean getFlowCastBarConnectedVisibility() {
		return false;
	}

	@Override
	public boolean getFlowCastBarConnectingVisibility() {
		return false;
	}

	@Override
	public boolean getFlowCastBarPlayingVisibility() {
		// Of the five cast bar visibility flags, only the playing state defaults to visible.
		return true;
	}

	@NonNull
	@Override
	public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {
		// Card layouts here are enum values, while the pairing, app install and player layouts
		// further down are plain strings that the compiler cannot check.
		return LayoutsConfig.CardLayout.OVERLAY;
	}

	@NonNull
	@Override
	public String getCardCastIntroductionTitle() {
		return "Cast To TV";
	}

	@NonNull
	@Override
	public String getCardCastIntroductionSubtitle() {
		// Declared as String although the interface allows any CharSequence; a narrower return
		// type is a legal override.
		return "Use <icon_cast> icon to cast videos from <app_name> app to nearby streaming devices and smart TVs.";
	}

	@NonNull
	@Override
	public String getCardCastIntroductionConfirmActionLabel() {
		return "Cast Now";
	}

	@NonNull
	@Override
	public LayoutsConfig.CardLayout getCardSmartInstallLayout() {return LayoutsConfig.CardLayout.OVERLAY;
	}

	@NonNull
	@Override
	public String getCardSmartInstallTitle() {
		return "<screen_device_type> Detected";
	}

	@NonNull
	@Override
	public String getCardSmartInstallSubtitle() {
		return "Do you want to automatically install the <app_name> app on '<screen_friendly_name>'?";
	}

	@NonNull
	@Override
	public String getCardSmartInstallConfirmActionLabel() {
		return "Install App";
	}

	@NonNull
	@Override
	public String getCardSmartInstallGuidedTitle() {
		return "<screen_device_type> Detected";
	}

	@NonNull
	@Override
	public String getCardSmartInstallGuidedSubtitle() {
		return "Follow the steps to install the <app_name> app on your <screen_device_type>";
	}

	@NonNull
	@Override
	public String getCardSmartInstallGuidedConfirmActionLabel() {
		return "Continue";
	}

	@NonNull
	@Override
	public CharSequence getCardSmartInstallMultiDeviceTitle() {
		// Returned as CharSequence, matching the interface, unlike most other title getters here,
		// which return String.
		return "Streaming Devices Detected";
	}

	@NonNull
	@Override
	public CharSequence getCardSmartInstallMultiDeviceSubtitle() {
		return "Do you want to install the <app_name> app on a streaming device near you?";
	}

	@NonNull
	@Override
	public LayoutsConfig.CardLayout getCardCastIconLayout() {
		return LayoutsConfig.CardLayout.INTERSTITIAL;
	}

	@NonNull
	@Override
	public String getCardCastIconTextLine() { return "Connect To"; }

	@NonNull
	@Override
	public String getCardCastIconTitle() {
		return "Connect To";
	}

	@NonNull
	@Override
	public String getCardCastIconNoDevicesTitle() {
		return "No Devices Found";
	}

	@NonNull
	@Override
	public String getCardCastIconNoDevicesSubTitle() {
		// Empty rather than null, which keeps the @NonNull contract on this getter.
		return "";
	}

	@NonNull
	@Override
	public String getCardCastIconHelpTitle() {
		return "Need Help?";
	}

	@NonNull
	@Override
	public String getCardCastIconHelpURL() {
		// A fixed address of a help image; the string is only returned, and no network access
		// happens here.
		return "https://static.vendor.example/remote/cards/cast-icon-card/casting_help.png";
	}

	@NonNull
	@Override
	public LayoutsConfig.CardLayout getFindingDeviceLayout() {
		return LayoutsConfig.CardLayout.OVERLAY;
	}

	@NonNull
	@Override
	public LayoutsConfig.CardLayout getCardSmartPlayLayout() {
		return LayoutsConfig.CardLayout.OVERLAY;
	}

	@NonNull
	@Override
	public String getCardSmartPlayTitle() {
		return "Select a Device";
	}

	@NonNull
	@Override
	public String getCardSmartPlaySubTitle() {
		return "Cast to TV or play on <remote_device_screen_type>";
	}

	@NonNull
	@Override
	public String getCardSmartPlayNotificationTitle() {
		return "Select a Device";
	}

	@NonNull
	@Override
	public String getCardSmartPlayNotificationSubtitle() {
		return "Cast to TV or play on <remote_device_screen_type>";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusSelectedText() {
		return "Selected";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusPoweringOnText() {
		return "Powering On";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusPairingText() {
		return "Pairing With";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusInstallingText() {
		return "Installing App On";
	}

	@NonNull
	@Override
	public String getCardLDeviceStatusLaunchingText() {
		// The name must stay exactly getCardLDeviceStatusLaunchingText, as the interface declares
		// it, for the @Override to compile.
		return "Launching App On";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusLaunchedText() {
		return "Launch Successful";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusConnectingText() {
		return "Connecting To";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusConnectedText() {
		return "Connected To";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusNotConnectedText() {
		return "Not Connected";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusCancelButtonText() {
		return "Cancel";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusDisconnectButtonText() {
		return "Disconnect";
	}

	@NonNull
	@Override
	public String getCardDeviceStatusCompleteButtonText() {
		return "Done";
	}

	@NonNull
	@Override
	public String getPairingCardLayout() {
		// A layout given as text, so a misspelled value is not caught at compile time.
		return "fixed";
	}

	@NonNull
	@Override
	public String getCardAppInstallLayout() {
		return "interstitial_v1";
	}

	@NonNull
	@Override
	public String getCardAppInstallPromptTitle() {
		return "You can cast videos from this mobile app directly to your <screen_device_type>";
	}

	@NonNull
	@Override
	public String getCardAppInstallPromptSubTitle() {
		return "Tap below to automatically install the <app_name> app on your <screen_device_type> to start casting";
	}

	@NonNull
	@Override
	public String getCardAppInstallPromptConfirmActionLabel() {
		return "Yes, Install App";
	}

	@NonNull
	@Override
	public String getCardAppInstallLaunchAppStoreTitle() {
		return "Launching the app install screen on your <screen_device_type>";
	}

	@NonNull
	@Override
	public String getCardAppInstallConfirmationTitle() {
		return "For your security, press 'Select' on your <screen_device_type> remote to confirm <app_name> app install";
	}

	@NonNull
	@Override
	public String getCardAppInstallConfirmationKeypadTitle() {
		return "Use the keypad below to confirm <app_name> app install on your <screen_device_type>";
	}

	@Override
	public String getCardAppInstallWaitingTitle() {
		return "Waiting for app install to complete on your <screen_device_type>";
	}

	@Override
	public String getCardAppInstallWaitingInstallNotStartedText() {
		return "App install not started on <screen_device_type>?";
	}

	@Override
	public String getCardAppInstallWaitingRetryActionLabel() {
		return "Retry";
	}

	@Override
	public String getCardAppInstallSuccessTitle() {
		return "<app_name> app successfully installed on your <screen_device_type>";
	}

	@NonNull
	@Override
	public String getCardAppInstallFailureTitle() {
		return "Could not complete automatic app install.";
	}

	@NonNull
	@Override
	public String getCardAppInstallFailureSubTitle() {
		return "Please try again or install <app_name> manually with the <screen_device_type> remote.";
	}

	@NonNull
	@Override
	public String getCardAppInstallFailureConfirmationActionLabel() {
		return "OK";
	}

	@NonNull
	@Override
	public String getCardManualAppInstallTitle() {
		return "Install the <app_name> app from the app store on your <screen_device_type> to start casting.";
	}

	@NonNull
	@Override
	public String getCardManualAppInstallConfirmActionLabel() {
		return "Ok, Got It!";
	}

	@Override
	public String getCardGuidedAppInstallTitle() {
		return "Follow the steps to install the <app_name> on your <screen_device_type>";
	}

	@NonNull
	@Override
	public String getCardGuidedAppInstallConfirmActionLabel() {
		return "Got it";
	}

	@NonNull
	@Override
	public String getCardGuidedAppInstallRemoteConfigUrl(String deviceName) {
		// Ignores deviceName and returns the same image address for any device.
		return "https://origin.vendor.example/remote/cards/guided-install-card/roku-remote.png";
	}

	@NonNull
	@Override
	public JSONObject getCardGuidedAppInstallInstructions(String deviceName) {

		// Steps are keyed "1", "2" and "3" as strings, so a caller reads each step by its key; a
		// new object is made per call, and deviceName is not read.
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("1", "Open the streaming store on your <screen_device_type>");
			jsonObject.put("2", "Search for the <app_name> app");
			// The quote marks around add app are typographic characters, not ASCII quotes, so they
			// need no escaping inside the Java literal.
			jsonObject.put("3", "Select “add app” to download the channel");

		} catch (JSONException e) {
			// Unlike the other JSON builders, this prints the stack trace instead of going through
			// Logger; keys added before the failure are kept, e.g. a failure on step 2 would
			// return only "1".
			e.printStackTrace();
		}

		return jsonObject;
	}

	@NonNull
	@Override
	public String getCardPlayerLayout() {
		return "default_interstitial";
	}

	@Override
	public boolean getCardMiniPlayerShowProgressBarAtTop() {
		return true;
	}

	@NonNull
	@Override
	public String getCardCastBarNoDevicesAvailableTitle() {
		return "";
	}

	@NonNull
	@Override
	public String getCardCastBarNoDevicesAvailableSubTitle() {
		return "";
	}

	@NonNull
	@Override
	public String getCardCastBarNotConnectedSingleDeviceTitle() {
		// The not-connected, connected and connecting titles are all this single device-name
		// token; only their subtitles differ.
		return "<screen_friendly_name>";
	}

	@NonNull
	@Override
	public String getCardCastBarNotConnectedSingleDeviceSubTitle() {
		return "Start casting now";
	}

	@NonNull
	@Override
	public String getCardCastBarNotConnectedMultipleDeviceTitle() {
		return "<screen_friendly_name>";
	}

	@NonNull
	@Override
	public String getCardCastBarNotConnectedMultipleDeviceSubTitle() {
		return "Tap to select device";
	}

	@NonNull
	@Override
	public String getCardCastBarConnectedTitle() {
		return "<screen_friendly_name>";
	}

	@NonNull
	@Override
	public String getCardCastBarConnectedSubTitle() {
		return "You're Connected";
	}

	@NonNull
	@Override
	public String getCardCastBarConnectingTitle() {
		return "<screen_friendly_name>";
	}

	@NonNull
	@Override
	public String getCardCastBarConnectingSubTitle() {
		return "Casting...";
	}

	@NonNull
	@Override
	public String getCardCastBarPlayingTitle() {
		// The playing state moves the device-name token into the subtitle and leaves the title
		// empty.
		return "";
	}

	@NonNull
	@Override
	public String getCardCastBarPlayingSubTitle() {
		return "Casting to <screen_friendly_name>";
	}

	//Flag to disable the Play/Pause button on Cast Bar
	//if the content is a live channel
	@Override
	public boolean disablePlayPauseButtonForLiveContentCastBar() {
		return true;
	}

	//Flag to show progress bar at top of CastBar
	@Override
	public boolean showProgressBarAtTopCastBar() {
		return true;
	}

	@NonNull
	@Override
	public String getPlayActionButtonTypeForLiveContent() {
		// Returned as text, so any code comparing it must match the exact lowercase value.
		return "stop";
	}

	@Override
	public boolean shouldSyncReconnect() {
		return true;
	}

	@NonNull
	@Override
	public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
		return LayoutsConfig.ChromecastSyncType.HYBRID;
	}
}
