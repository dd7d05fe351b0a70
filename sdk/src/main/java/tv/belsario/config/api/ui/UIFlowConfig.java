// "uiConfig.flowConfig": one object of switches and numbers per UI flow of the SDK. Each getter
// of a flow node reads the key named like it without "get" (enable() reads "enable",
// getMinimumGapInDays() reads "minimumGapInDays").
package tv.belsario.config.api.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigValue;

public class UIFlowConfig extends ConfigNode {

    /**
     * The fourteen flow nodes are built once in the constructor and kept in final fields. Every
     * getter therefore returns the same node for the life of this object, and a newer config needs
     * a new UIFlowConfig.
     */
    @NonNull private final AutomaticDeviceSelectionFlowConfig mAutomaticDeviceSelectionFlowConfig;
    @NonNull private final CastBarFlowConfig mCastBarFlowConfig;
    @NonNull private final CastIconFlowConfig mCastIconFlowConfig;
    @NonNull private final CastIntroductionFlowConfig mCastIntroductionFlowConfig;
    @NonNull private final DeepLinkFlowConfig mDeepLinkFlowConfig;
    @NonNull private final DisconnectFlowConfig mDisconnectFlowConfig;
    @NonNull private final GuidedAppInstallFlowConfig mGuidedAppInstallFlowConfig;
    @NonNull private final HelpFlowConfig mHelpFlowConfig;
    @NonNull private final MiniCastControllerFlowConfig mMiniCastControllerFlowConfig;
    @NonNull private final SmartHelpFlowConfig mSmartHelpFlowConfig;
    @NonNull private final SmartInstallFlowConfig mSmartInstallFlowConfig;
    @NonNull private final SmartNotificationFlowConfig mSmartNotificationFlowConfig;
    @NonNull private final SmartPlayFlowConfig mSmartPlayFlowConfig;
    @NonNull private final SwitchVideoFlowConfig mSwitchVideoFlowConfig;

    /**
     * Each key given to child() is the JSON name of one flow and matches the name quoted on its
     * nested class. Renaming one of these strings changes which object that flow reads. A
     * setting's full path is flow object, then flow key, then setting key, for example flowConfig,
     * then castBar, then connectedStateVisibility.
     */
    public UIFlowConfig(@Nullable JSONObject json) {
        super(json);
        mAutomaticDeviceSelectionFlowConfig = new AutomaticDeviceSelectionFlowConfig(child("automaticDeviceSelection"));
        mCastBarFlowConfig = new CastBarFlowConfig(child("castBar"));
        mCastIconFlowConfig = new CastIconFlowConfig(child("castIcon"));
        mCastIntroductionFlowConfig = new CastIntroductionFlowConfig(child("castIntroduction"));
        mDeepLinkFlowConfig = new DeepLinkFlowConfig(child("deepLink"));
        mDisconnectFlowConfig = new DisconnectFlowConfig(child("disconnect"));
        mGuidedAppInstallFlowConfig = new GuidedAppInstallFlowConfig(child("guidedAppInstall"));
        mHelpFlowConfig = new HelpFlowConfig(child("help"));
        mMiniCastControllerFlowConfig = new MiniCastControllerFlowConfig(child("miniCastController"));
        mSmartHelpFlowConfig = new SmartHelpFlowConfig(child("smartHelp"));
        mSmartInstallFlowConfig = new SmartInstallFlowConfig(child("smartInstall"));
        mSmartNotificationFlowConfig = new SmartNotificationFlowConfig(child("smartNotification"));
        mSmartPlayFlowConfig = new SmartPlayFlowConfig(child("smartPlay"));
        mSwitchVideoFlowConfig = new SwitchVideoFlowConfig(child("switchVideo"));
    }

    /**
     * These getters only hand back the nodes built in the constructor. No JSON is looked up here;
     * each lookup happens in a node's own getter.
     */
    @NonNull
    public AutomaticDeviceSelectionFlowConfig getAutomaticDeviceSelectionFlowConfig() {
        return mAutomaticDeviceSelectionFlowConfig;
    }

    @NonNull
    public CastBarFlowConfig getCastBarFlowConfig() {
        return mCastBarFlowConfig;
    }

    @NonNull
    public CastIconFlowConfig getCastIconFlowConfig() {
        return mCastIconFlowConfig;
    }

    @NonNull
    public CastIntroductionFlowConfig getCastIntroductionFlowConfig() {
        return mCastIntroductionFlowConfig;
    }

    @NonNull
    public DeepLinkFlowConfig getDeepLinkFlowConfig() {
        return mDeepLinkFlowConfig;
    }

    @NonNull
    public DisconnectFlowConfig getDisconnectFlowConfig() {
        return mDisconnectFlowConfig;
    }

    @NonNull
    public GuidedAppInstallFlowConfig getGuidedAppInstallFlowConfig() {
        return mGuidedAppInstallFlowConfig;
    }

    @NonNull
    public HelpFlowConfig getHelpFlowConfig() {
        return mHelpFlowConfig;
    }

    @NonNull
    public MiniCastControllerFlowConfig getMiniCastControllerFlowConfig() {
        return mMiniCastControllerFlowConfig;
    }

    @NonNull
    public SmartHelpFlowConfig getSmartHelpFlowConfig() {
        return mSmartHelpFlowConfig;
    }

    @NonNull
    public SmartInstallFlowConfig getSmartInstallFlowConfig() {
        return mSmartInstallFlowConfig;
    }

    @NonNull
    public SmartNotificationFlowConfig getSmartNotificationFlowConfig() {
        return mSmartNotificationFlowConfig;
    }

    @NonNull
    public SmartPlayFlowConfig getSmartPlayFlowConfig() {
        return mSmartPlayFlowConfig;
    }

    @NonNull
    public SwitchVideoFlowConfig getSwitchVideoFlowConfig() {
        return mSwitchVideoFlowConfig;
    }

    /** "automaticDeviceSelection" */
    public static class AutomaticDeviceSelectionFlowConfig extends ConfigNode {

        /**
         * The nested constructors are package-private, so code outside this package cannot wrap
         * its own JSON in a flow node and reaches the nodes only through UIFlowConfig's getters.
         */
        AutomaticDeviceSelectionFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * It returns a ConfigValue rather than an int, so no default is applied at this level.
         * What an absent setting means is left to the caller.
         */
        @NonNull
        public ConfigValue<Integer> getMinimumWaitTimeInSecondsSinceDiscoveryStarted() {
            return integer("minimumWaitTimeInSecondsSinceDiscoveryStarted");
        }
    }

    /** "castBar" */
    public static class CastBarFlowConfig extends ConfigNode {

        CastBarFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * The six castBar switches are read only from the castBar object. For example,
         * {"castBar":{"playingStateVisibility":false}} under flowConfig gives a value to
         * getPlayingStateVisibility alone, at path flowConfig.castBar.playingStateVisibility.
         */
        @NonNull
        public ConfigValue<Boolean> getConnectedStateVisibility() {
            return bool("connectedStateVisibility");
        }

        @NonNull
        public ConfigValue<Boolean> getConnectingStateVisibility() {
            return bool("connectingStateVisibility");
        }

        @NonNull
        public ConfigValue<Boolean> getNoDeviceAvailableStateVisibility() {
            return bool("noDeviceAvailableStateVisibility");
        }

        @NonNull
        public ConfigValue<Boolean> getNotConnectedStateVisibility() {
            return bool("notConnectedStateVisibility");
        }

        @NonNull
        public ConfigValue<Boolean> getPlayingStateVisibility() {
            return bool("playingStateVisibility");
        }

        /**
         * This is the one castBar switch that is not a per-state visibility. Nothing here combines
         * it with the five state switches above, so callers must do that themselves.
         */
        @NonNull
        public ConfigValue<Boolean> getShowOnlyNonChromeCastDevices() {
            return bool("showOnlyNonChromeCastDevices");
        }
    }

    /** "castIcon" */
    public static class CastIconFlowConfig extends ConfigNode {

        CastIconFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * "enable" here belongs to castIcon only. The same key name in castIntroduction,
         * smartInstall and smartPlay is a separate setting, so turning one flow off leaves the
         * others as configured.
         */
        @NonNull
        public ConfigValue<Boolean> enable() {
            return bool("enable");
        }

        @NonNull
        public ConfigValue<Boolean> fastCast() {
            return bool("fastCast");
        }

        /**
         * No getter in this node combines switches: shouldShowHelp is not checked against enable()
         * or against the two switches below, so a caller that wants them to depend on each other
         * must check them together.
         */
        @NonNull
        public ConfigValue<Boolean> shouldShowHelp() {
            return bool("shouldShowHelp");
        }

        @NonNull
        public ConfigValue<Boolean> shouldShowHelpOnAvailableDevices() {
            return bool("shouldShowHelpOnAvailableDevices");
        }

        @NonNull
        public ConfigValue<Boolean> shouldShowOnNoAvailableDevices() {
            return bool("shouldShowOnNoAvailableDevices");
        }
    }

    /** "castIntroduction" */
    public static class CastIntroductionFlowConfig extends ConfigNode {

        CastIntroductionFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * This enable is independent of castIcon's enable, even though both keys are spelled the
         * same.
         */
        @NonNull
        public ConfigValue<Boolean> enable() {
            return bool("enable");
        }

        /**
         * It uses the same key name as SmartInstallFlowConfig.getMinimumGapInDays, but each value
         * comes from its own flow object. For example,
         * {"castIntroduction":{"minimumGapInDays":7},"smartInstall":{"minimumGapInDays":30}} gives
         * 7 here and 30 there.
         */
        @NonNull
        public ConfigValue<Integer> getMinimumGapInDays() {
            return integer("minimumGapInDays");
        }
    }

    /** "deepLink" */
    public static class DeepLinkFlowConfig extends ConfigNode {

        DeepLinkFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * This showDeviceSelection belongs to deepLink. SmartNotificationFlowConfig reads a key of
         * the same name from the smartNotification object, so the two can differ.
         */
        @NonNull
        public ConfigValue<Boolean> showDeviceSelection() {
            return bool("showDeviceSelection");
        }
    }

    /** "disconnect" */
    public static class DisconnectFlowConfig extends ConfigNode {

        DisconnectFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * It is read from the disconnect object only, not from any playback flow.
         */
        @NonNull
        public ConfigValue<Boolean> playOnPhone() {
            return bool("playOnPhone");
        }
    }

    /** "guidedAppInstall" */
    public static class GuidedAppInstallFlowConfig extends ConfigNode {

        GuidedAppInstallFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * The key repeats the flow's name, so the object sits at
         * flowConfig.guidedAppInstall.guidedAppInstall. It is returned as a raw JSONObject, and
         * its contents are left to the caller to read.
         */
        @NonNull
        public ConfigValue<JSONObject> getGuidedAppInstall() {
            return object("guidedAppInstall");
        }
    }

    /** "help" */
    public static class HelpFlowConfig extends ConfigNode {

        HelpFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * It is read from the help object. It is a different key from castIcon's shouldShowHelp,
         * and neither switch overrides the other here.
         */
        @NonNull
        public ConfigValue<Boolean> showFirstTimeOnCastIcon() {
            return bool("showFirstTimeOnCastIcon");
        }
    }

    /** "miniCastController" */
    public static class MiniCastControllerFlowConfig extends ConfigNode {

        MiniCastControllerFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * The mini device selection and the mini player have separate keys, so either can be
         * switched on without the other.
         */
        @NonNull
        public ConfigValue<Boolean> enableMiniDeviceSelection() {
            return bool("enableMiniDeviceSelection");
        }

        @NonNull
        public ConfigValue<Boolean> enableMiniPlayer() {
            return bool("enableMiniPlayer");
        }
    }

    /** "smartHelp" */
    public static class SmartHelpFlowConfig extends ConfigNode {

        SmartHelpFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<Integer> getMinimumGapInHours() {
            // This key names hours, while the castIntroduction and smartInstall gaps name days. A
            // caller comparing them must convert units first, for example 48 here against 2 there.
            return integer("minimumGapInHours");
        }

        @NonNull
        public ConfigValue<Boolean> getResetSmartPlay() {
            // resetSmartPlay is stored under the smartHelp object, not smartPlay. Moving it in the
            // config to the smartPlay flow would leave this getter without a value.
            return bool("resetSmartPlay");
        }
    }

    /** "smartInstall" */
    public static class SmartInstallFlowConfig extends ConfigNode {

        SmartInstallFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<Boolean> enable() {
            return bool("enable");
        }

        /**
         * "guided" is a raw JSONObject inside smartInstall. It is separate from the
         * guidedAppInstall flow's object, so the two can hold different contents.
         */
        @NonNull
        public ConfigValue<JSONObject> getGuided() {
            return object("guided");
        }

        @NonNull
        public ConfigValue<Boolean> getIncludeUnpairedDevices() {
            return bool("includeUnpairedDevices");
        }

        /**
         * It is independent of castIntroduction's gap of the same name; see the example there.
         */
        @NonNull
        public ConfigValue<Integer> getMinimumGapInDays() {
            return integer("minimumGapInDays");
        }

        @NonNull
        public ConfigValue<Boolean> showAllUninstalled() {
            return bool("showAllUninstalled");
        }
    }

    /** "smartNotification" */
    public static class SmartNotificationFlowConfig extends ConfigNode {

        SmartNotificationFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        public ConfigValue<Boolean> showDeviceSelection() {
            return bool("showDeviceSelection");
        }
    }

    /** "smartPlay" */
    public static class SmartPlayFlowConfig extends ConfigNode {

        SmartPlayFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * The smartPlay object holds one integer, smartPlayCardFrequency, and four switches. Each
         * switch is read on its own, so enable() is not applied to the others here.
         */
        @NonNull
        public ConfigValue<Boolean> enable() {
            return bool("enable");
        }

        @NonNull
        public ConfigValue<Integer> getSmartPlayCardFrequency() {
            // It is read through integer() like the gaps above, and it returns a ConfigValue so
            // that an absent frequency is not silently replaced here.
            return integer("smartPlayCardFrequency");
        }

        @NonNull
        public ConfigValue<Boolean> invokePlayOnLocalDevice() {
            return bool("invokePlayOnLocalDevice");
        }

        @NonNull
        public ConfigValue<Boolean> persistSmartPlayCountAcrossSessions() {
            // It is read like every other switch of this flow, with no link to
            // getSmartPlayCardFrequency in this code.
            return bool("persistSmartPlayCountAcrossSessions");
        }

        /**
         * This key is separate from persistSmartPlayCountAcrossSessions; neither is derived from
         * the other.
         */
        @NonNull
        public ConfigValue<Boolean> repeatUntilUserSelectsDevice() {
            return bool("repeatUntilUserSelectsDevice");
        }
    }

    /** "switchVideo" */
    public static class SwitchVideoFlowConfig extends ConfigNode {

        SwitchVideoFlowConfig(@NonNull JSONObject json) {
            super(json);
        }

        /**
         * It is read from the switchVideo object, not from smartPlay, even though its name refers
         * to smartPlay.
         */
        @NonNull
        public ConfigValue<Boolean> showOnSmartPlay() {
            return bool("showOnSmartPlay");
        }
    }
}
