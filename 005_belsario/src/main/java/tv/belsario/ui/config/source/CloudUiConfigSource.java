/*
 * Answers each UI setting query by starting from the value its superclass returns and, when the
 * ConfigManager can supply the cloud UI configuration, replacing it with the matching remote
 * entry. Nearly every override takes the same path: take the base value, call getUiConfig(), walk
 * from UIConfig through its flow or card section to a single entry, and hand the base value to
 * getValueOrDefault so that an absent entry keeps it. The CardLayout overrides instead read the
 * raw remote string and convert it with LayoutsConfig.CardLayout.ofType, keeping the base value
 * when conversion throws. The Chromecast sync type reads a ScreenDeviceConfig rather than the UI
 * configuration. The only shared state is the ConfigManager, and getUIConfig is called anew on
 * every query.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * Provide ui configuration from the cloud, with an optional fallback for default values
 */
public class CloudUiConfigSource extends AbstractUiConfigSource {

    /**
     * Tag for every warning and error this class writes through Logger. That covers the "UI Config
     * not ready" warning from getUiConfig, rejected remote layout names and failures while
     * resolving the Chromecast sync type.
     */
    private static final String LOG_TAG = "CloudUiConfigSource";

    /**
     * The only source of remote values. getUiConfig reads the UI configuration from it, and
     * getChromecastSyncType reads the Chromecast screen device configuration from it. It is
     * assigned once in the constructor and dereferenced without a check on every query, so callers
     * must pass a non-null manager.
     */
    @NonNull private final ConfigManager configManager;

    /**
     * The fallback may be null. It goes only to the superclass, and this class keeps no reference
     * to it. Its influence can therefore arrive only through the super.getX() call that opens each
     * override.
     */
    public CloudUiConfigSource(@Nullable UiConfigSource fallback,
                               @NonNull ConfigManager configManager) {
        // Hands the fallback to AbstractUiConfigSource before the manager is stored. From here on,
        // the superclass getters are the only route to the base values each override starts from.
        super(fallback);
        this.configManager = configManager;
    }

    @Override
    public boolean getFlowCastIconEnable() {
        // The base value is computed first and on every call, even when a cloud entry will replace
        // it. This order matters: def must already hold the base value when it is passed to
        // getValueOrDefault below. If it were read after the remote lookup, an absent entry would
        // have nothing to fall back to.
        boolean def = super.getFlowCastIconEnable();
        // Null means the manager threw ConfigDBException. The if below then skips the remote
        // lookup, and the method returns the base value unchanged.
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Worked case: if the base is true and the cloud enable entry is false, the result is
            // false. If the entry yields its default, the base true comes back. Only uiConfig is
            // null-checked. getUIFlowConfig, getCastIconFlowConfig and enable are dereferenced
            // directly, so each must return a non-null object.
            def = uiConfig.getUIFlowConfig().getCastIconFlowConfig().enable().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastIconFastCast() {
        // The fastCast entry is looked up on its own, apart from the enable flag above. A cloud
        // value here wins even when enable resolves to false, and this class does not combine the
        // two.
        boolean def = super.getFlowCastIconFastCast();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastIconFlowConfig().fastCast().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastIconShouldShowOnNoAvailableDevices() {
        // Reads a third, independent entry of the cast icon flow section. A cloud value for it
        // changes only this answer, never the other cast icon flags.
        boolean def = super.getFlowCastIconShouldShowOnNoAvailableDevices();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowOnNoAvailableDevices().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastIconShouldShowHelp() {
        // The two help flags are separate entries, resolved independently. Both can come back true
        // at the same time, and deciding how they interact is left to whoever reads them.
        boolean def = super.getFlowCastIconShouldShowHelp();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowHelp().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() {
        // Same chain as the previous help flag, ending at the entry for the case where devices are
        // available. An unset entry leaves just this flag at its base value.
        boolean def = super.getFlowCastIconShouldShowHelpOnAvailableDevices();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowHelpOnAvailableDevices().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public int getFlowSmartHelpMinimumGapInHours() {
        // The remote integer is returned as is. There is no range, sign or unit check here, so a
        // cloud value of 0 or a negative number reaches the caller unchanged. For example, a base
        // of 24 with a cloud value of 12 yields 12.
        int def = super.getFlowSmartHelpMinimumGapInHours();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartHelpFlowConfig().getMinimumGapInHours().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartHelpResetSmartPlay() {
        // This smart play related flag is read from the smart help section through
        // getSmartHelpFlowConfig, not from the smart play section used further down. Moving the
        // entry in the remote schema would require changing this chain.
        boolean def = super.getFlowSmartHelpResetSmartPlay();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartHelpFlowConfig().getResetSmartPlay().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastIntroductionEnable() {
        // The cast introduction enable entry sits in its own flow section, separate from the cast
        // icon enable flag. Turning one off remotely does not affect the other.
        boolean def = super.getFlowCastIntroductionEnable();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastIntroductionFlowConfig().enable().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public int getFlowCastIntroductionMinimumGapInDays() {
        // The value is passed through in days with no conversion. The smart help gap above is read
        // in hours, so the two gaps are not in the same unit and must not be compared directly.
        int def = super.getFlowCastIntroductionMinimumGapInDays();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastIntroductionFlowConfig().getMinimumGapInDays().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartInstallEnable() {
        // The smart install flags that follow all walk to getSmartInstallFlowConfig. Each reads a
        // single entry, so a partially filled remote section overrides only the entries it
        // contains.
        boolean def = super.getFlowSmartInstallEnable();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().enable().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public int getFlowSmartInstallMinimumGapInDays() {
        // Like the cast introduction gap, this is a count of days returned verbatim. A cloud value
        // of 7 with a base of 3 gives 7, and a missing entry gives 3.
        int def = super.getFlowSmartInstallMinimumGapInDays();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getMinimumGapInDays().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartInstallIncludeUnpairedDevices() {
        // Resolved independently of the smart install enable flag. A cloud true here is returned
        // even if smart install itself resolves to disabled.
        boolean def = super.getFlowSmartInstallIncludeUnpairedDevices();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getIncludeUnpairedDevices().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public JSONObject getFlowSmartInstallGuided(final String deviceName) {
        // deviceName reaches only the base lookup. The remote getGuided call takes no argument, so
        // when a cloud value is present the result does not depend on the device name, while the
        // base value may.
        JSONObject def = super.getFlowSmartInstallGuided(deviceName);
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getGuided().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public JSONObject getFlowGuidedAppInstall(final String deviceName) {
        // Same shape as the guided smart install lookup, but it reads the guided app install flow
        // section. Here too the device name feeds only super, unlike
        // getCardGuidedAppInstallInstructions further down, which passes it to the remote lookup
        // as well.
        JSONObject def = super.getFlowGuidedAppInstall(deviceName);
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getGuidedAppInstallFlowConfig().getGuidedAppInstall().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartInstallShowAllUninstalled() {
        // Another independent smart install entry. Its default is the base value computed from
        // super, not the value of any neighbouring flag.
        boolean def = super.getFlowSmartInstallShowAllUninstalled();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().showAllUninstalled().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartPlayEnable() {
        // The smart play flags below all come from getSmartPlayFlowConfig. Each override reads
        // exactly one entry of that section.
        boolean def = super.getFlowSmartPlayEnable();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().enable().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public int getFlowSmartPlayFrequency() {
        // The override name says frequency, but the remote entry is getSmartPlayCardFrequency. The
        // integer is returned unchanged with no bounds check, so a cloud value of 0 comes back as
        // 0.
        int def = super.getFlowSmartPlayFrequency();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().getSmartPlayCardFrequency().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {
        // A boolean taken directly from the persistSmartPlayCountAcrossSessions entry. This class
        // only reports the flag and keeps no count of its own.
        boolean def = super.getFlowSmartPlayPersistAcrossSessions();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().persistSmartPlayCountAcrossSessions().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
        // Resolved on its own, so it can be true while smart play enable resolves to false.
        // Combining the two is up to the caller.
        boolean def = super.getFlowSmartPlayRepeatUntilUserSelectsDevice();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().repeatUntilUserSelectsDevice().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
        // As with every flag here, a readable configuration whose entry yields its default still
        // returns the base value, so the answer differs from the base only when the cloud actually
        // sets the entry.
        boolean def = super.getFlowSmartPlayInvokePlayOnLocalDevice();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().invokePlayOnLocalDevice().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {
        // Reads the deep link flow section, a different section from the smart notification device
        // selection flag below. The two device selection settings can therefore differ.
        boolean def = super.getFlowDeepLinkShowDeviceSelection();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getDeepLinkFlowConfig().showDeviceSelection().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowDisconnectPlayOnPhone() {
        // Taken from the disconnect flow section. The base value is used whenever the UI
        // configuration is missing or this entry is unset.
        boolean def = super.getFlowDisconnectPlayOnPhone();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getDisconnectFlowConfig().playOnPhone().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniPlayer() {
        // The two mini cast controller flags share one flow section but are separate entries.
        // Enabling the mini player remotely does not enable mini device selection.
        boolean def = super.getFlowMiniCastControllerEnableMiniPlayer();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getMiniCastControllerFlowConfig().enableMiniPlayer().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() {
        // Second entry of the mini cast controller section, with the same independent precedence
        // as the mini player flag.
        boolean def = super.getFlowMiniCastControllerEnableMiniDeviceSelection();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getMiniCastControllerFlowConfig().enableMiniDeviceSelection().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {
        // Read from the switch video flow section, using the standard precedence of the remote
        // entry over the base value.
        boolean def = super.getFlowSwitchVideoShowOnSmartPlay();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSwitchVideoFlowConfig().showOnSmartPlay().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {
        // The smart notification section carries its own device selection flag, separate from the
        // deep link one above.
        boolean def = super.getFlowSmartNotificationShowDeviceSelection();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getSmartNotificationFlowConfig().showDeviceSelection().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon() {
        // Comes from the help flow section, not from the cast icon flow section that holds the
        // other help flags, so the remote schema splits help behaviour across two places.
        boolean def = super.getFlowHelpShowFirstTimeOnCastIcon();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getHelpFlowConfig().showFirstTimeOnCastIcon().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() {
        // The value is a number of seconds, returned without conversion. The remote accessor is
        // named getMinimumWaitTimeInSecondsSinceDiscoveryStarted, and a cloud value of 5 yields 5,
        // with any scaling left to callers.
        int def = super.getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getAutomaticDeviceSelectionFlowConfig().getMinimumWaitTimeInSecondsSinceDiscoveryStarted().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastBarShowOnlyNonChromeCastDevices() {
        // The cast bar flow section holds this device filter and the five per-state visibility
        // flags that follow. Each override reads exactly one of them.
        boolean def = super.getFlowCastBarShowOnlyNonChromeCastDevices();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastBarFlowConfig().getShowOnlyNonChromeCastDevices().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastBarNoDeviceAvailableVisibility() {
        // Each cast bar state (no device available, not connected, connected, connecting, playing)
        // has its own visibility entry. Hiding the bar remotely in one state therefore leaves
        // every other state at its own resolved value.
        boolean def = super.getFlowCastBarNoDeviceAvailableVisibility();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastBarFlowConfig().getNoDeviceAvailableStateVisibility().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastBarNotConnectedVisibility() {
        // Visibility for the not connected state, resolved independently of the no device
        // available state above.
        boolean def = super.getFlowCastBarNotConnectedVisibility();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastBarFlowConfig().getNotConnectedStateVisibility().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastBarConnectedVisibility() {
        // Visibility for the connected state. The cloud value wins when present, otherwise the
        // base value is returned.
        boolean def = super.getFlowCastBarConnectedVisibility();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastBarFlowConfig().getConnectedStateVisibility().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastBarConnectingVisibility() {
        // Visibility for the connecting state, which is separate from the connected state even
        // though the two are adjacent in a connection.
        boolean def = super.getFlowCastBarConnectingVisibility();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastBarFlowConfig().getConnectingStateVisibility().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getFlowCastBarPlayingVisibility() {
        // Last of the per-state visibility entries, for the playing state, with the same
        // precedence as the four before it.
        boolean def = super.getFlowCastBarPlayingVisibility();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUIFlowConfig().getCastBarFlowConfig().getPlayingStateVisibility().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {
        // The base layout doubles as the result on every failure path: no configuration, no remote
        // string, or a string ofType rejects. The @NonNull return therefore rests on the
        // superclass value whenever the cloud cannot supply a layout.
        LayoutsConfig.CardLayout def = super.getCardCastIntroductionLayout();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // getValue is used rather than getValueOrDefault because the remote entry is a string
            // while the result must be a CardLayout. The string must be converted before it can
            // replace def, and null stands for no remote layout.
            String remoteValue = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getLayoutType().getValue();
            try {
                // The null check sits inside the try so that every path, including the conversion,
                // shares the single catch below.
                if (null != remoteValue) {
                    // Example: a remote string that ofType accepts replaces the base layout. One
                    // it rejects with IllegalArgumentException jumps to the catch before the
                    // assignment, so def still holds the base layout.
                    def = LayoutsConfig.CardLayout.ofType(remoteValue);
                }
            } catch (IllegalArgumentException e) {
                // Logged as a warning, not an error. A bad layout name only costs the remote
                // override, and the log text is whatever message the exception carries.
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastIntroductionTitle() {
        String def = super.getCardCastIntroductionTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The title is a plain String entry, so the base value is passed as the default
            // without conversion, unlike the CharSequence subtitle below.
            def = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public CharSequence getCardCastIntroductionSubtitle() {
        CharSequence def = super.getCardCastIntroductionSubtitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The remote getter takes a String default, so the base CharSequence is flattened with
            // toString first. Whenever the UI configuration is readable, the result is therefore a
            // plain String even if no remote subtitle exists, and any spans in the base text are
            // lost. Only when getUiConfig returns null does the original CharSequence come back
            // intact.
            def = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getSubtitle().getValueOrDefault(def.toString());
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastIntroductionConfirmActionLabel() {
        String def = super.getCardCastIntroductionConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The confirm button label for the cast introduction card, resolved as a String with
            // the base label as its default.
            def = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getConfirmActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getCardSmartInstallLayout() {
        // Same conversion as the cast introduction layout, but it reads the layout type of the
        // smart install card section. An unrecognised remote name again leaves the base layout and
        // logs a warning.
        LayoutsConfig.CardLayout def = super.getCardSmartInstallLayout();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            String remoteValue = uiConfig.getUICardConfig().getSmartInstallCardConfig().getLayoutType().getValue();
            try {
                if (null != remoteValue) {
                    def = LayoutsConfig.CardLayout.ofType(remoteValue);
                }
            } catch (IllegalArgumentException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartInstallTitle() {
        String def = super.getCardSmartInstallTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The smart install card texts come from getSmartInstallCardConfig. The plain, guided
            // and multi-device variants that follow are each separate entries in that section.
            def = uiConfig.getUICardConfig().getSmartInstallCardConfig().getTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public CharSequence getCardSmartInstallSubtitle() {
        CharSequence def = super.getCardSmartInstallSubtitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Like the cast introduction subtitle, the base CharSequence is flattened with
            // toString before the lookup. A readable configuration therefore always yields a plain
            // String.
            def = uiConfig.getUICardConfig().getSmartInstallCardConfig().getSubtitle().getValueOrDefault(def.toString());
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartInstallConfirmActionLabel() {
        String def = super.getCardSmartInstallConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUICardConfig().getSmartInstallCardConfig().getConfirmActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartInstallGuidedTitle() {
        String def = super.getCardSmartInstallGuidedTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The guided title is a separate entry from the plain title above. A cloud value for
            // one does not carry over to the other, so each can fall back to its own base value.
            def = uiConfig.getUICardConfig().getSmartInstallCardConfig().getGuidedTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartInstallGuidedSubtitle() {
        String def = super.getCardSmartInstallGuidedSubtitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // A String entry, unlike the plain subtitle, which is a CharSequence, so no toString
            // conversion is needed here.
            def = uiConfig.getUICardConfig().getSmartInstallCardConfig().getGuidedSubtitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartInstallGuidedConfirmActionLabel() {
        String def = super.getCardSmartInstallGuidedConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The guided confirm label has its own entry, distinct from the plain smart install
            // confirm label.
            def = uiConfig.getUICardConfig().getSmartInstallCardConfig().getGuidedConfirmActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public CharSequence getCardSmartInstallMultiDeviceTitle() {
        CharSequence def = super.getCardSmartInstallMultiDeviceTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The multi-device title is typed as CharSequence and goes through the same toString
            // flattening as the subtitles. Styling in the base value survives only when the UI
            // configuration is unavailable.
            def = uiConfig.getUICardConfig().getSmartInstallCardConfig().getMultiDeviceTitle().getValueOrDefault(def.toString());
        }
        return def;
    }

    @Override
    @NonNull
    public CharSequence getCardSmartInstallMultiDeviceSubtitle() {
        CharSequence def = super.getCardSmartInstallMultiDeviceSubtitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The same flattening applies to the multi-device subtitle, so the two multi-device
            // texts behave alike when the configuration is readable.
            def = uiConfig.getUICardConfig().getSmartInstallCardConfig().getMultiDeviceSubtitle().getValueOrDefault(def.toString());
        }
        return def;
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getCardCastIconLayout() {
        // The CardLayout conversion again, applied to the cast icon card section's layout type.
        LayoutsConfig.CardLayout def = super.getCardCastIconLayout();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            String remoteValue = uiConfig.getUICardConfig().getCastIconCardConfig().getLayoutType().getValue();
            try {
                if (null != remoteValue) {
                    def = LayoutsConfig.CardLayout.ofType(remoteValue);
                }
            } catch (IllegalArgumentException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastIconTextLine() {
        String def = super.getCardCastIconTextLine();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The cast icon card texts below each read one entry of getCastIconCardConfig, with
            // the base String as the default.
            def = uiConfig.getUICardConfig().getCastIconCardConfig().getTextLine().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastIconTitle() {
        String def = super.getCardCastIconTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUICardConfig().getCastIconCardConfig().getTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastIconNoDevicesTitle() {
        String def = super.getCardCastIconNoDevicesTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The no devices title and subtitle are separate entries from the regular title, for
            // the state where no device is found.
            def = uiConfig.getUICardConfig().getCastIconCardConfig().getNoDevicesTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastIconNoDevicesSubTitle() {
        String def = super.getCardCastIconNoDevicesSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUICardConfig().getCastIconCardConfig().getNoDevicesSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastIconHelpTitle() {
        String def = super.getCardCastIconHelpTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The help title and the help URL below are independent entries, so the cloud can
            // change one without the other.
            def = uiConfig.getUICardConfig().getCastIconCardConfig().getHelpTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastIconHelpURL() {
        String def = super.getCardCastIconHelpURL();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Returned as a raw String. Nothing here checks that the cloud value is a well-formed
            // URL, so whatever the remote entry holds reaches the caller.
            def = uiConfig.getUICardConfig().getCastIconCardConfig().getHelpURL().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getFindingDeviceLayout() {
        // Reads getFindingCardConfig, the same section that holds the finding device texts below,
        // and converts its layout string exactly as the other CardLayout overrides do.
        LayoutsConfig.CardLayout def = super.getFindingDeviceLayout();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            String remoteValue = uiConfig.getUICardConfig().getFindingCardConfig().getLayoutType().getValue();
            try {
                if (null != remoteValue) {
                    def = LayoutsConfig.CardLayout.ofType(remoteValue);
                }
            } catch (IllegalArgumentException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardFindingDeviceTitle() {
        String def = super.getCardFindingDeviceTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The finding card's accessors carry the full override name,
            // getCardFindingDeviceTitle. The value is otherwise resolved with the usual
            // precedence.
            def = uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardFindingDeviceSubtitle() {
        String def = super.getCardFindingDeviceSubtitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceSubtitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardFindingDeviceConfirmActionLabel() {
        String def = super.getCardFindingDeviceConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceConfirmActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardFindingTextSingleDevice() {
        String def = super.getCardFindingTextSingleDevice();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The single device and multiple device texts are two distinct entries. This class
            // resolves both, and choosing between them by device count is left to the caller.
            def = uiConfig.getUICardConfig().getFindingCardConfig().getSingleDevice().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardFindingTextMultipleDevice() {
        String def = super.getCardFindingTextMultipleDevice();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Counterpart of the single device text, with its own base value and its own remote
            // entry.
            def = uiConfig.getUICardConfig().getFindingCardConfig().getMultipleDevice().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public LayoutsConfig.CardLayout getCardSmartPlayLayout() {
        // The CardLayout conversion once more, for the smart play card section.
        LayoutsConfig.CardLayout def = super.getCardSmartPlayLayout();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            String remoteValue = uiConfig.getUICardConfig().getSmartPlayCardConfig().getLayoutType().getValue();
            try {
                if (null != remoteValue) {
                    def = LayoutsConfig.CardLayout.ofType(remoteValue);
                }
            } catch (IllegalArgumentException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartPlayTitle() {
        String def = super.getCardSmartPlayTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The smart play card texts read getSmartPlayCardConfig. The notification title and
            // subtitle after these are separate entries in that same section.
            def = uiConfig.getUICardConfig().getSmartPlayCardConfig().getTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartPlaySubTitle() {
        String def = super.getCardSmartPlaySubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            def = uiConfig.getUICardConfig().getSmartPlayCardConfig().getSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartPlayNotificationTitle() {
        String def = super.getCardSmartPlayNotificationTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The notification texts have their own entries, so the cloud can phrase a
            // notification differently from the on-screen card.
            def = uiConfig.getUICardConfig().getSmartPlayCardConfig().getNotificationTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardSmartPlayNotificationSubtitle() {
        String def = super.getCardSmartPlayNotificationSubtitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The remote accessor is getNotificationSubTitle, while the override says Subtitle.
            // The value is still a plain String with the usual precedence.
            def = uiConfig.getUICardConfig().getSmartPlayCardConfig().getNotificationSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusSelectedText() {
        String def = super.getCardDeviceStatusSelectedText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Each connection stage has its own status text in the device status card section. A
            // missing cloud entry for one stage leaves only that stage at its base text.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getSelectedText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusPoweringOnText() {
        String def = super.getCardDeviceStatusPoweringOnText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Powering on text, one stage of the device status sequence, resolved independently of
            // the other stages.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getPoweringOnText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusPairingText() {
        String def = super.getCardDeviceStatusPairingText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Pairing stage text. The remote entry replaces the base only when set.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getPairingText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusInstallingText() {
        String def = super.getCardDeviceStatusInstallingText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Installing stage text, read from the same device status section.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getInstallingText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardLDeviceStatusLaunchingText() {
        String def = super.getCardLDeviceStatusLaunchingText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Reads the launching text entry, which is distinct from the launched text read by the
            // next override, so the in-progress and finished stages can differ.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getLaunchingText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusLaunchedText() {
        String def = super.getCardDeviceStatusLaunchedText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Launched stage text, the completed counterpart of the launching entry.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getLaunchedText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusConnectingText() {
        String def = super.getCardDeviceStatusConnectingText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Connecting stage text, separate from the connected text that follows.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getConnectingText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusConnectedText() {
        String def = super.getCardDeviceStatusConnectedText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Connected stage text, with the usual precedence.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getConnectedText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusNotConnectedText() {
        String def = super.getCardDeviceStatusNotConnectedText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Not connected text, resolved independently of the connected and connecting texts.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getNotConnectedText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusCancelButtonText() {
        String def = super.getCardDeviceStatusCancelButtonText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The three button labels below also live in the device status section. Each button's
            // text is its own entry.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getCancelButtonText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusDisconnectButtonText() {
        String def = super.getCardDeviceStatusDisconnectButtonText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Disconnect button label, with the base label as the default.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getDisconnectButtonText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardDeviceStatusCompleteButtonText() {
        String def = super.getCardDeviceStatusCompleteButtonText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Complete button label, last of the device status entries.
            def = uiConfig.getUICardConfig().getDeviceStatusCardConfig().getCompleteButtonText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getPairingCardLayout() {
        String def = super.getPairingCardLayout();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Unlike the CardLayout overrides, the pairing layout stays a String passed through
            // getValueOrDefault with no ofType conversion. An unknown remote layout name is not
            // caught here and reaches the caller verbatim.
            def = uiConfig.getUICardConfig().getPairingCardConfig().getLayoutType().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallLayout() {
        String def = super.getCardAppInstallLayout();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The app install layout is also a raw String, with no validation in this class. Any
            // check of the name happens wherever it is consumed.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getCardAppInstallLayout().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallPromptTitle() {
        String def = super.getCardAppInstallPromptTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The app install card texts below read getAppInstallCardConfig. Prompt, store launch,
            // confirmation, waiting, success and failure each have their own entries.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallPromptSubTitle() {
        String def = super.getCardAppInstallPromptSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The remote accessor is getPromptSubtitle, while the override is named SubTitle. The
            // value is a plain String.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptSubtitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallPromptConfirmActionLabel() {
        String def = super.getCardAppInstallPromptConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Prompt confirm button label, with the base label as the default.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptConfirmActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallLaunchAppStoreTitle() {
        String def = super.getCardAppInstallLaunchAppStoreTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Title shown for launching the app store, resolved like the other app install texts.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getLaunchAppStoreTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallConfirmationTitle() {
        String def = super.getCardAppInstallConfirmationTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The confirmation title and the keypad variant below are separate entries, so each
            // can be overridden alone.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getConfirmationTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallConfirmationKeypadTitle() {
        String def = super.getCardAppInstallConfirmationKeypadTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Keypad confirmation title, independent of the plain confirmation title.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getConfirmationKeypadTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public String getCardAppInstallWaitingTitle() {
        String def = super.getCardAppInstallWaitingTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Waiting title, resolved with the same precedence even though this override carries
            // no @NonNull annotation.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getWaitingTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public String getCardAppInstallWaitingInstallNotStartedText() {
        String def = super.getCardAppInstallWaitingInstallNotStartedText();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The remote accessor is getInstallNotStartedText, which takes no waiting prefix. The
            // result is the base text when the entry is unset.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getInstallNotStartedText().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public String getCardAppInstallWaitingRetryActionLabel() {
        String def = super.getCardAppInstallWaitingRetryActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Retry button label on the waiting step, read from the getRetryActionLabel entry.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getRetryActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public String getCardAppInstallSuccessTitle() {
        String def = super.getCardAppInstallSuccessTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Success title, with the usual precedence of the remote entry over the base value.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getSuccessTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallFailureTitle() {
        String def = super.getCardAppInstallFailureTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The failure title, subtitle and confirm label are three separate entries of the app
            // install section.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallFailureSubTitle() {
        String def = super.getCardAppInstallFailureSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Failure subtitle, resolved independently of the failure title.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardAppInstallFailureConfirmationActionLabel() {
        String def = super.getCardAppInstallFailureConfirmationActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The override name says ConfirmationActionLabel, but the remote entry is
            // getFailureConfirmActionLabel.
            def = uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureConfirmActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardManualAppInstallTitle() {
        String def = super.getCardManualAppInstallTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The manual install card has its own section, getManualAppInstallCardConfig, apart
            // from the app install card above.
            def = uiConfig.getUICardConfig().getManualAppInstallCardConfig().getTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardManualAppInstallConfirmActionLabel() {
        String def = super.getCardManualAppInstallConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Manual install confirm label, with the base label as the default.
            def = uiConfig.getUICardConfig().getManualAppInstallCardConfig().getConfirmActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public String getCardGuidedAppInstallTitle() {
        String def = super.getCardGuidedAppInstallTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The guided install card section supplies this title and the confirm label below
            // without a device name, unlike the URL and instructions that follow.
            def = uiConfig.getUICardConfig().getGuidedAppInstallCardConfig().getTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardGuidedAppInstallConfirmActionLabel() {
        String def = super.getCardGuidedAppInstallConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Guided install confirm label, the same for every device.
            def = uiConfig.getUICardConfig().getGuidedAppInstallCardConfig().getConfirmActionLabel().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardGuidedAppInstallRemoteConfigUrl(final String deviceName) {
        String def = super.getCardGuidedAppInstallRemoteConfigUrl(deviceName);
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Here the device name also keys the remote lookup through getRemoteImageUrl, so the
            // cloud can give each device its own value. The base value is computed for the same
            // name and is returned when that device's remote entry yields its default.
            def = uiConfig.getUICardConfig().getGuidedAppInstallCardConfig().getRemoteImageUrl(deviceName).getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public JSONObject getCardGuidedAppInstallInstructions(final String deviceName) {
        JSONObject def = super.getCardGuidedAppInstallInstructions(deviceName);
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The instructions are also keyed by device name on both sides. A device the cloud
            // does not cover falls back to the base instructions for that device.
            def = uiConfig.getUICardConfig().getGuidedAppInstallCardConfig().getInstructions(deviceName).getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardPlayerLayout() {
        String def = super.getCardPlayerLayout();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Another raw String layout, the player card's, passed through without CardLayout
            // conversion or validation.
            def = uiConfig.getUICardConfig().getPlayerCardConfig().getCardPlayerLayout().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean getCardMiniPlayerShowProgressBarAtTop() {
        boolean def = super.getCardMiniPlayerShowProgressBarAtTop();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The mini player's progress bar flag is read from the mini cast controller card
            // section. It is separate from the cast bar's progress bar flag further down.
            def = uiConfig.getUICardConfig().getMiniCastControllerCardConfig().showProgressBarAtTop().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarNoDevicesAvailableTitle() {
        String def = super.getCardCastBarNoDevicesAvailableTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The cast bar card texts mirror the flow visibility states above. Each state has its
            // own title and subtitle entries, and only the not connected state splits into single
            // and multiple device variants.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getNoDeviceAvailableTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarNoDevicesAvailableSubTitle() {
        String def = super.getCardCastBarNoDevicesAvailableSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Subtitle for the no device available state, resolved independently of its title.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getNoDeviceAvailableSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarNotConnectedSingleDeviceTitle() {
        String def = super.getCardCastBarNotConnectedSingleDeviceTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Single device variant of the not connected texts. Picking between the single and
            // multiple variants happens outside this class.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getNotConnectedSingleDeviceTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarNotConnectedSingleDeviceSubTitle() {
        String def = super.getCardCastBarNotConnectedSingleDeviceSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Single device not connected subtitle, with the usual precedence.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getNotConnectedSingleDeviceSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarNotConnectedMultipleDeviceTitle() {
        String def = super.getCardCastBarNotConnectedMultipleDeviceTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Multiple device variant of the not connected title, with its own base value and
            // remote entry.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getNotConnectedMultipleDeviceTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarNotConnectedMultipleDeviceSubTitle() {
        String def = super.getCardCastBarNotConnectedMultipleDeviceSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Multiple device not connected subtitle.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getNotConnectedMultipleDeviceSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarConnectedTitle() {
        String def = super.getCardCastBarConnectedTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Connected state title for the cast bar.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getConnectedTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarConnectedSubTitle() {
        String def = super.getCardCastBarConnectedSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Connected state subtitle, independent of the connected title.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getConnectedSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarConnectingTitle() {
        String def = super.getCardCastBarConnectingTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Connecting state title, separate from the connected state texts.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getConnectingTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarConnectingSubTitle() {
        String def = super.getCardCastBarConnectingSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Connecting state subtitle.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getConnectingSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarPlayingTitle() {
        String def = super.getCardCastBarPlayingTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Playing state title, last of the per-state cast bar texts.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getPlayingTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getCardCastBarPlayingSubTitle() {
        String def = super.getCardCastBarPlayingSubTitle();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // Playing state subtitle, with the same precedence as the others.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getPlayingSubTitle().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean disablePlayPauseButtonForLiveContentCastBar() {
        boolean def = super.disablePlayPauseButtonForLiveContentCastBar();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // A boolean from the cast bar card section that applies only to live content. The base
            // value decides when the entry is unset.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().disablePlayPauseButtonForLiveContent().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    public boolean showProgressBarAtTopCastBar() {
        boolean def = super.showProgressBarAtTopCastBar();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The cast bar's own progress bar placement, independent of the mini player flag read
            // by getCardMiniPlayerShowProgressBarAtTop.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().showProgressBarAtTop().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public String getPlayActionButtonTypeForLiveContent() {
        String def = super.getPlayActionButtonTypeForLiveContent();
        UIConfig uiConfig = getUiConfig();
        if (null != uiConfig) {
            // The button type is returned as a raw String from the cast bar card section, with no
            // conversion or validation here.
            def = uiConfig.getUICardConfig().getCastBarCardConfig().getPlayActionButtonTypeForLiveContent().getValueOrDefault(def);
        }
        return def;
    }

    @Override
    @NonNull
    public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        // This is the only override that ignores the UI configuration. It asks the manager for the
        // Chromecast screen device configuration, and the base sync type stands whenever that
        // lookup or the conversion fails.
        LayoutsConfig.ChromecastSyncType def = super.getChromecastSyncType();
        // Starts as null, so a failed lookup leaves it null and the check below skips straight to
        // the base value.
        ScreenDeviceConfig screenConfig = null;
        try {
            // The lookup key is the configuration name held in DeviceType.CHROMECAST's
            // mConfigName, so only the Chromecast entry's sync method can change this result.
            String chromecastDeviceType = DeviceType.CHROMECAST.mConfigName;
            screenConfig = configManager.getScreenDeviceConfig(chromecastDeviceType);
        } catch (Exception e) {
            // Any exception is caught here, not only ConfigDBException, and it is logged as an
            // error rather than a warning. The method still returns the base value.
            Logger.e(LOG_TAG, "Screen Device Config unavailable");
        }
        // hasSyncMethod covers a configuration that exists but carries no sync method.
        // getSyncMethod and ofType are reached only when both checks pass.
        if (null != screenConfig && screenConfig.hasSyncMethod()) {
            try {
                // A sync method string that ofType rejects lands in the catch before the
                // assignment, leaving def at the base sync type.
                def = LayoutsConfig.ChromecastSyncType.ofType(screenConfig.getSyncMethod());
            } catch (IllegalArgumentException e) {
                // The exception is appended to the message with string concatenation, so the log
                // shows its toString form, including the exception class.
                Logger.e(LOG_TAG, "getChromecastSyncType(): " + e);
            }
        }
        return def;
    }

    /**
     * The single gateway to the UI configuration for every override except getChromecastSyncType.
     * It turns ConfigDBException into null so each caller needs only a null check. Other
     * exceptions are not caught and propagate to whoever called the getter.
     */
    @Nullable
    private UIConfig getUiConfig() {
        try {
            // The configuration is not cached here. Each call asks the manager again, so once the
            // configuration becomes readable the next query sees it with no refresh step in this
            // class.
            return configManager.getUIConfig();
        } catch (ConfigDBException e) {
            // Logged on every failed call. While the configuration is unavailable, each getter
            // query writes one warning and then uses its base value.
            Logger.w(LOG_TAG, "UI Config not ready");
            return null;
        }
    }
}
