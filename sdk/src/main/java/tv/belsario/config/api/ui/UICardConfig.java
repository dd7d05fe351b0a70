// "uiConfig.cardConfig": one object of texts and layout per card of the SDK UI. Each getter of a
// card node reads the key named like it without "get" (getPromptTitle() reads "promptTitle").
package tv.belsario.config.api.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigValue;
import tv.belsario.config.controller.JSONReadHelper;

/**
 * A null json becomes an empty object in ConfigNode, so all thirteen card nodes always exist and
 * every getter on them simply reads empty.
 */
public class UICardConfig extends ConfigNode {

    /**
     * These nodes are created once in the constructor and returned by reference on each getter
     * call. Callers share the same instances.
     */
    @NonNull private final AppInstallCardConfig mAppInstallCardConfig;
    @NonNull private final CastBarCardConfig mCastBarCardConfig;
    @NonNull private final CastIconCardConfig mCastIconCardConfig;
    @NonNull private final CastIntroductionCardConfig mCastIntroductionCardConfig;
    @NonNull private final DeviceStatusCardConfig mDeviceStatusCardConfig;
    @NonNull private final FindingCardConfig mFindingCardConfig;
    @NonNull private final GuidedAppInstallCardConfig mGuidedAppInstallCardConfig;
    @NonNull private final ManualAppInstallCardConfig mManualAppInstallCardConfig;
    @NonNull private final MiniCastControllerCardConfig mMiniCastControllerCardConfig;
    @NonNull private final PairingCardConfig mPairingCardConfig;
    @NonNull private final PlayerCardConfig mPlayerCardConfig;
    @NonNull private final SmartInstallCardConfig mSmartInstallCardConfig;
    @NonNull private final SmartPlayCardConfig mSmartPlayCardConfig;

    /**
     * child() yields an empty object both for a missing key and for a non-object value. Example:
     * "castBar": "x" still gives a CastBarCardConfig whose getters all return empty values.
     */
    public UICardConfig(@Nullable JSONObject json) {
        super(json);
        // Each JSON key is the class name without "CardConfig", starting lowercase. Changing a key
        // string here changes which section that card reads.
        mAppInstallCardConfig = new AppInstallCardConfig(child("appInstall"));
        mCastBarCardConfig = new CastBarCardConfig(child("castBar"));
        mCastIconCardConfig = new CastIconCardConfig(child("castIcon"));
        mCastIntroductionCardConfig = new CastIntroductionCardConfig(child("castIntroduction"));
        mDeviceStatusCardConfig = new DeviceStatusCardConfig(child("deviceStatus"));
        mFindingCardConfig = new FindingCardConfig(child("finding"));
        mGuidedAppInstallCardConfig = new GuidedAppInstallCardConfig(child("guidedAppInstall"));
        mManualAppInstallCardConfig = new ManualAppInstallCardConfig(child("manualAppInstall"));
        mMiniCastControllerCardConfig = new MiniCastControllerCardConfig(child("miniCastController"));
        mPairingCardConfig = new PairingCardConfig(child("pairing"));
        mPlayerCardConfig = new PlayerCardConfig(child("player"));
        mSmartInstallCardConfig = new SmartInstallCardConfig(child("smartInstall"));
        mSmartPlayCardConfig = new SmartPlayCardConfig(child("smartPlay"));
    }

    /**
     * No parsing happens in these getters; they hand back the node built in the constructor.
     */
    @NonNull
    public AppInstallCardConfig getAppInstallCardConfig() {
        return mAppInstallCardConfig;
    }

    @NonNull
    public CastBarCardConfig getCastBarCardConfig() {
        return mCastBarCardConfig;
    }

    @NonNull
    public CastIconCardConfig getCastIconCardConfig() {
        return mCastIconCardConfig;
    }

    @NonNull
    public CastIntroductionCardConfig getCastIntroductionCardConfig() {
        return mCastIntroductionCardConfig;
    }

    @NonNull
    public DeviceStatusCardConfig getDeviceStatusCardConfig() {
        return mDeviceStatusCardConfig;
    }

    @NonNull
    public FindingCardConfig getFindingCardConfig() {
        return mFindingCardConfig;
    }

    @NonNull
    public GuidedAppInstallCardConfig getGuidedAppInstallCardConfig() {
        return mGuidedAppInstallCardConfig;
    }

    @NonNull
    public ManualAppInstallCardConfig getManualAppInstallCardConfig() {
        return mManualAppInstallCardConfig;
    }

    @NonNull
    public MiniCastControllerCardConfig getMiniCastControllerCardConfig() {
        return mMiniCastControllerCardConfig;
    }

    @NonNull
    public PairingCardConfig getPairingCardConfig() {
        return mPairingCardConfig;
    }

    @NonNull
    public PlayerCardConfig getPlayerCardConfig() {
        return mPlayerCardConfig;
    }

    @NonNull
    public SmartInstallCardConfig getSmartInstallCardConfig() {
        return mSmartInstallCardConfig;
    }

    @NonNull
    public SmartPlayCardConfig getSmartPlayCardConfig() {
        return mSmartPlayCardConfig;
    }

    /** "appInstall" */
    public static class AppInstallCardConfig extends ConfigNode {

        /**
         * The constructor is package-private, so nodes are made only inside this package.
         * UICardConfig always passes a child() result, which is never null.
         */
        AppInstallCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getCardAppInstallLayout() {
            // Each string getter looks the key up anew on every call and returns a fresh
            // ConfigValue. The caller supplies any built-in text through getValueOrDefault.
            return string("cardAppInstallLayout");
        }

        @NonNull
        public ConfigValue<String> getConfirmationKeypadTitle() {
            return string("confirmationKeypadTitle");
        }

        @NonNull
        public ConfigValue<String> getConfirmationTitle() {
            return string("confirmationTitle");
        }

        @NonNull
        public ConfigValue<String> getFailureConfirmActionLabel() {
            return string("failureConfirmActionLabel");
        }

        @NonNull
        public ConfigValue<String> getFailureSubTitle() {
            // Spelled "failureSubTitle" with a capital T, while "promptSubtitle" below uses a
            // lowercase t. JSON keys are case-sensitive, so the config must match each spelling
            // exactly.
            return string("failureSubTitle");
        }

        @NonNull
        public ConfigValue<String> getFailureTitle() {
            return string("failureTitle");
        }

        @NonNull
        public ConfigValue<String> getInstallNotStartedText() {
            return string("installNotStartedText");
        }

        @NonNull
        public ConfigValue<String> getLaunchAppStoreTitle() {
            return string("launchAppStoreTitle");
        }

        @NonNull
        public ConfigValue<String> getPromptConfirmActionLabel() {
            return string("promptConfirmActionLabel");
        }

        @NonNull
        public ConfigValue<String> getPromptSubtitle() {
            // Lowercase "promptSubtitle", unlike "failureSubTitle" above.
            return string("promptSubtitle");
        }

        @NonNull
        public ConfigValue<String> getPromptTitle() {
            return string("promptTitle");
        }

        @NonNull
        public ConfigValue<String> getRetryActionLabel() {
            return string("retryActionLabel");
        }

        @NonNull
        public ConfigValue<String> getSuccessTitle() {
            return string("successTitle");
        }

        @NonNull
        public ConfigValue<String> getWaitingTitle() {
            return string("waitingTitle");
        }
    }

    /** "castBar" */
    public static class CastBarCardConfig extends ConfigNode {

        CastBarCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * This getter lacks the "get" prefix, and its name matches the key exactly. An unset key
         * gives an empty value, not false, so callers choose the default.
         */
        @NonNull
        public ConfigValue<Boolean> disablePlayPauseButtonForLiveContent() {
            return bool("disablePlayPauseButtonForLiveContent");
        }

        @NonNull
        public ConfigValue<String> getConnectedSubTitle() {
            // The castBar titles come in pairs per state (connected, connecting,
            // noDeviceAvailable, notConnected single or multiple, playing), and every subtitle key
            // uses "SubTitle".
            return string("connectedSubTitle");
        }

        @NonNull
        public ConfigValue<String> getConnectedTitle() {
            return string("connectedTitle");
        }

        @NonNull
        public ConfigValue<String> getConnectingSubTitle() {
            return string("connectingSubTitle");
        }

        @NonNull
        public ConfigValue<String> getConnectingTitle() {
            return string("connectingTitle");
        }

        @NonNull
        public ConfigValue<String> getNoDeviceAvailableSubTitle() {
            return string("noDeviceAvailableSubTitle");
        }

        @NonNull
        public ConfigValue<String> getNoDeviceAvailableTitle() {
            return string("noDeviceAvailableTitle");
        }

        /**
         * The multiple-device and single-device texts are separate keys. Leaving one unset gives
         * an empty value without falling back to the other.
         */
        @NonNull
        public ConfigValue<String> getNotConnectedMultipleDeviceSubTitle() {
            return string("notConnectedMultipleDeviceSubTitle");
        }

        @NonNull
        public ConfigValue<String> getNotConnectedMultipleDeviceTitle() {
            return string("notConnectedMultipleDeviceTitle");
        }

        @NonNull
        public ConfigValue<String> getNotConnectedSingleDeviceSubTitle() {
            return string("notConnectedSingleDeviceSubTitle");
        }

        @NonNull
        public ConfigValue<String> getNotConnectedSingleDeviceTitle() {
            return string("notConnectedSingleDeviceTitle");
        }

        @NonNull
        public ConfigValue<String> getPlayActionButtonTypeForLiveContent() {
            // Read as a plain string; no set of allowed values is checked here.
            return string("playActionButtonTypeForLiveContent");
        }

        @NonNull
        public ConfigValue<String> getPlayingSubTitle() {
            return string("playingSubTitle");
        }

        @NonNull
        public ConfigValue<String> getPlayingTitle() {
            return string("playingTitle");
        }

        /**
         * This key lives in "castBar". MiniCastControllerCardConfig reads its own
         * "showProgressBarAtTop" from "miniCastController", so the two are set independently.
         */
        @NonNull
        public ConfigValue<Boolean> showProgressBarAtTop() {
            return bool("showProgressBarAtTop");
        }
    }

    /** "castIcon" */
    public static class CastIconCardConfig extends ConfigNode {

        CastIconCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getHelpTitle() {
            return string("helpTitle");
        }

        @NonNull
        public ConfigValue<String> getHelpURL() {
            // The key is "helpURL" with "URL" in capitals, so a config using "helpUrl" leaves this
            // empty.
            return string("helpURL");
        }

        @NonNull
        public ConfigValue<String> getLayoutType() {
            // Several cards have a "layoutType" getter. Each reads the key from its own card
            // object, so the values never cross between cards.
            return string("layoutType");
        }

        @NonNull
        public ConfigValue<String> getNoDevicesSubTitle() {
            // Uses "SubTitle" with a capital T, matching castBar's style rather than
            // castIntroduction's "subtitle".
            return string("noDevicesSubTitle");
        }

        @NonNull
        public ConfigValue<String> getNoDevicesTitle() {
            return string("noDevicesTitle");
        }

        @NonNull
        public ConfigValue<String> getTextLine() {
            return string("textLine");
        }

        @NonNull
        public ConfigValue<String> getTitle() {
            return string("title");
        }
    }

    /** "castIntroduction" */
    public static class CastIntroductionCardConfig extends ConfigNode {

        CastIntroductionCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getConfirmActionLabel() {
            return string("confirmActionLabel");
        }

        @NonNull
        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        @NonNull
        public ConfigValue<String> getSubtitle() {
            // Lowercase "subtitle" here, unlike the castIcon and castBar keys.
            return string("subtitle");
        }

        @NonNull
        public ConfigValue<String> getTitle() {
            return string("title");
        }
    }

    /** "deviceStatus" */
    public static class DeviceStatusCardConfig extends ConfigNode {

        DeviceStatusCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * The deviceStatus texts are flat keys of one object, one per status or button. None of
         * them is derived from another.
         */
        @NonNull
        public ConfigValue<String> getCancelButtonText() {
            return string("cancelButtonText");
        }

        @NonNull
        public ConfigValue<String> getCompleteButtonText() {
            return string("completeButtonText");
        }

        @NonNull
        public ConfigValue<String> getConnectedText() {
            return string("connectedText");
        }

        @NonNull
        public ConfigValue<String> getConnectingText() {
            return string("connectingText");
        }

        @NonNull
        public ConfigValue<String> getDisconnectButtonText() {
            return string("disconnectButtonText");
        }

        @NonNull
        public ConfigValue<String> getInstallingText() {
            return string("installingText");
        }

        @NonNull
        public ConfigValue<String> getLaunchedText() {
            return string("launchedText");
        }

        @NonNull
        public ConfigValue<String> getLaunchingText() {
            return string("launchingText");
        }

        @NonNull
        public ConfigValue<String> getNotConnectedText() {
            return string("notConnectedText");
        }

        @NonNull
        public ConfigValue<String> getPairingText() {
            return string("pairingText");
        }

        @NonNull
        public ConfigValue<String> getPoweringOnText() {
            return string("poweringOnText");
        }

        @NonNull
        public ConfigValue<String> getSelectedText() {
            return string("selectedText");
        }
    }

    /** "finding" */
    public static class FindingCardConfig extends ConfigNode {

        FindingCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getCardFindingDeviceConfirmActionLabel() {
            // Inside "finding" the keys keep a "cardFindingDevice" prefix, so the full path is
            // "uiConfig.cardConfig.finding.cardFindingDeviceConfirmActionLabel".
            return string("cardFindingDeviceConfirmActionLabel");
        }

        @NonNull
        public ConfigValue<String> getCardFindingDeviceSubtitle() {
            return string("cardFindingDeviceSubtitle");
        }

        @NonNull
        public ConfigValue<String> getCardFindingDeviceTitle() {
            return string("cardFindingDeviceTitle");
        }

        @NonNull
        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        @NonNull
        public ConfigValue<String> getMultipleDevice() {
            // Both "multipleDevice" and "singleDevice" are read as plain strings with no further
            // structure.
            return string("multipleDevice");
        }

        @NonNull
        public ConfigValue<String> getSingleDevice() {
            return string("singleDevice");
        }
    }

    /** "guidedAppInstall" */
    public static class GuidedAppInstallCardConfig extends ConfigNode {

        GuidedAppInstallCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getConfirmActionLabel() {
            return string("confirmActionLabel");
        }

        @NonNull
        public ConfigValue<String> getTitle() {
            return string("title");
        }

        /** "instructions.<deviceName>" */
        @NonNull
        public ConfigValue<JSONObject> getInstructions(String deviceName) {
            // Reads an object from the nested "instructions" map keyed by device name, e.g. "roku"
            // reads "instructions.roku". A missing "instructions" object, or a device without an
            // entry, gives an empty value.
            return JSONReadHelper.readJSONObject(child("instructions"), deviceName);
        }

        /** "remoteImageUrl.<deviceName>" */
        @NonNull
        public ConfigValue<String> getRemoteImageUrl(String deviceName) {
            // Same lookup pattern as getInstructions, but the value under the device name must be
            // a string. An object found there yields an empty value instead.
            return JSONReadHelper.readString(child("remoteImageUrl"), deviceName);
        }
    }

    /** "manualAppInstall" */
    public static class ManualAppInstallCardConfig extends ConfigNode {

        ManualAppInstallCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getConfirmActionLabel() {
            // "manualAppInstall" has only these two keys; its confirmActionLabel is independent of
            // the guidedAppInstall one.
            return string("confirmActionLabel");
        }

        @NonNull
        public ConfigValue<String> getTitle() {
            return string("title");
        }
    }

    /** "miniCastController" */
    public static class MiniCastControllerCardConfig extends ConfigNode {

        MiniCastControllerCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<Boolean> showProgressBarAtTop() {
            // This card object has just this one flag, and it stays empty when unset.
            return bool("showProgressBarAtTop");
        }
    }

    /** "pairing" */
    public static class PairingCardConfig extends ConfigNode {

        PairingCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getLayoutType() {
            // "pairing" has only a layoutType key.
            return string("layoutType");
        }
    }

    /** "player" */
    public static class PlayerCardConfig extends ConfigNode {

        PlayerCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getCardPlayerLayout() {
            // The key is "cardPlayerLayout", not "layoutType", in the same way that appInstall
            // uses "cardAppInstallLayout".
            return string("cardPlayerLayout");
        }
    }

    /** "smartInstall" */
    public static class SmartInstallCardConfig extends ConfigNode {

        SmartInstallCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getConfirmActionLabel() {
            // One "smartInstall" object holds three sets of texts: the plain keys, the
            // "guided"-prefixed keys and the "multiDevice"-prefixed keys. Each set is read
            // separately.
            return string("confirmActionLabel");
        }

        @NonNull
        public ConfigValue<String> getGuidedConfirmActionLabel() {
            return string("guidedConfirmActionLabel");
        }

        @NonNull
        public ConfigValue<String> getGuidedSubtitle() {
            return string("guidedSubtitle");
        }

        @NonNull
        public ConfigValue<String> getGuidedTitle() {
            return string("guidedTitle");
        }

        @NonNull
        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        @NonNull
        public ConfigValue<String> getMultiDeviceSubtitle() {
            return string("multiDeviceSubtitle");
        }

        @NonNull
        public ConfigValue<String> getMultiDeviceTitle() {
            return string("multiDeviceTitle");
        }

        @NonNull
        public ConfigValue<String> getSubtitle() {
            // Lowercase "subtitle", while SmartPlayCardConfig reads "subTitle" with a capital T.
            return string("subtitle");
        }

        @NonNull
        public ConfigValue<String> getTitle() {
            return string("title");
        }
    }

    /** "smartPlay" */
    public static class SmartPlayCardConfig extends ConfigNode {

        SmartPlayCardConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        @NonNull
        public ConfigValue<String> getNotificationSubTitle() {
            // Spelled "notificationSubTitle" with a capital T, like "subTitle" below.
            return string("notificationSubTitle");
        }

        @NonNull
        public ConfigValue<String> getNotificationTitle() {
            return string("notificationTitle");
        }

        @NonNull
        public ConfigValue<String> getSubTitle() {
            // The key is "subTitle"; a config written as "subtitle" leaves this empty.
            return string("subTitle");
        }

        @NonNull
        public ConfigValue<String> getTitle() {
            return string("title");
        }
    }
}
