// Host-supplied layout configuration of the SDK UI: which card class shows each card, player card
// settings per content type, and a few device/orientation switches. Read from a JSON object.
package tv.belsario.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * JSON keys (all optional):
 * <pre>
 * {
 *   "cards": { "&lt;card contract View class name&gt;": "&lt;card fragment or card factory class name&gt;" },
 *   "playerCard": { "live": { "shouldSuppressPlayerCard": "yes" }, "vod": { ... } },
 *   "fireTVChannelType": "device_id",
 *   "forceTabletLandscapeOrientation": true,
 *   "smartPlayPhoneOptionDisplayModelInfo": true
 * }
 * </pre>
 */
public class LayoutsConfig {

    public enum CardLayout {
        INTERSTITIAL,
        OVERLAY;

        /**
         * @throws IllegalArgumentException for an unknown layout name
         */
        @NonNull
        public static CardLayout ofType(@NonNull String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public enum ChromecastSyncType {
        /** Sync messages over the receiver app's Cast custom channel (GCCustomChannelClient). */
        CUSTOM_CHANNEL,
        /**
         * Sync messages over the sync relay on the device's channel, media commands over the Cast
         * media channel (GCSyncHybridClient).
         */
        HYBRID,
        /** The Cast media channel alone, its media status turned into sync messages (GCDefaultClient). */
        MEDIA_CHANNEL;

        /**
         * @throws IllegalArgumentException for an unknown sync method
         */
        @NonNull
        public static ChromecastSyncType ofType(@NonNull String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public enum FireTVChannelType {
        /** The controller's own sync channel. */
        DEFAULT,
        /** A PubNub channel keyed on the device id. */
        DEVICE_ID
    }

    private static final String KEY_CARDS = "cards";
    private static final String KEY_PLAYER_CARD = "playerCard";
    private static final String KEY_LIVE = "live";
    private static final String KEY_VOD = "vod";
    private static final String KEY_FIRE_TV_CHANNEL_TYPE = "fireTVChannelType";
    private static final String KEY_FORCE_TABLET_LANDSCAPE = "forceTabletLandscapeOrientation";
    private static final String KEY_PHONE_OPTION_MODEL_INFO = "smartPlayPhoneOptionDisplayModelInfo";

    private static final String CARDS = "tv.belsario.ui.presentations.cards.implementations.";

    /**
     * The card class used for each card when the host names none.
     */
    private static final Map<String, String> DEFAULT_CARDS = new HashMap<>();

    static {
        DEFAULT_CARDS.put(CARDS + "castIntroduction.CastIntroductionCardContract$View", CARDS + "castIntroduction.CastIntroductionCardFactory");
        DEFAULT_CARDS.put(CARDS + "smartinstall.SmartInstallCardContract$View", CARDS + "smartinstall.SmartInstallCardFactory");
        DEFAULT_CARDS.put(CARDS + "smartHandoff.SmartHandoffCardContract$View", CARDS + "smartHandoff.SmartHandoffCardFactory");
        DEFAULT_CARDS.put(CARDS + "smartHandoffDeviceCard.SmartHandoffDeviceCardContract$View", CARDS + "smartHandoffDeviceCard.SmartHandoffDeviceCardFactory");
        DEFAULT_CARDS.put(CARDS + "smartHandoffCompletionCard.SmartHandoffCompletionCardContract$View", CARDS + "smartHandoffCompletionCard.SmartHandoffCompletionCardFactory");
        DEFAULT_CARDS.put(CARDS + "guidedAppInstall.GuidedAppInstallCardContract$View", CARDS + "guidedAppInstall.GuidedAppInstallCardFactory");
        DEFAULT_CARDS.put(CARDS + "trackSelection.TrackSelectionCardContract$View", CARDS + "trackSelection.TrackSelectionCardFactory");
        DEFAULT_CARDS.put(CARDS + "deviceSelection.DeviceSelectionCardContract$View", CARDS + "deviceSelection.SmartPlayDeviceSelectionCardOverlayFragment");
        DEFAULT_CARDS.put(CARDS + "deviceCard.DeviceCardContract$View", CARDS + "deviceCard.PluggableDeviceCardFragment");
        DEFAULT_CARDS.put(CARDS + "pairing.PairingCardContract$View", CARDS + "pairing.StyleablePairingCardFragment");
        DEFAULT_CARDS.put(CARDS + "appInstall.AppInstallCardContract$View", CARDS + "appInstall.StyleableAppInstallCardFragment");
        DEFAULT_CARDS.put(CARDS + "manualAppInstall.ManualAppInstallCardContract$View", CARDS + "manualAppInstall.ManualAppInstallCardFragment");
        DEFAULT_CARDS.put(CARDS + "switchVideo.SwitchVideoCardContract$View", CARDS + "switchVideo.ClassicSwitchVideoCardFragment");
        DEFAULT_CARDS.put(CARDS + "player.PlayerCardContract$View", CARDS + "player.PlayerCardFragmentV3");
        DEFAULT_CARDS.put(CARDS + "unextendedPlayer.UnextendedPlayerCardContract$View", CARDS + "unextendedPlayer.UnextendedPlayerCardFragment");
        DEFAULT_CARDS.put(CARDS + "firstTimeHelp.FirstTimeCardContract$View", CARDS + "firstTimeHelp.FirstTimeCardFragment");
        DEFAULT_CARDS.put(CARDS + "findingDeviceCard.FindingDeviceCardContract$View", CARDS + "findingDeviceCard.FindingDeviceCardFragment");
    }

    @NonNull
    private final JSONObject mConfig;

    public LayoutsConfig(@NonNull JSONObject config) {
        mConfig = config;
    }

    /**
     * @param cardViewClassName name of the card's contract View class
     * @return the fragment or card factory class to create for it, or null when there is none
     */
    @Nullable
    public String getCardClassName(@NonNull String cardViewClassName) {
        JSONObject cards = mConfig.optJSONObject(KEY_CARDS);
        if (null != cards && cards.has(cardViewClassName)) {
            return cards.optString(cardViewClassName);
        }
        return DEFAULT_CARDS.get(cardViewClassName);
    }

    /**
     * @return the player card setting for live or VOD content, or null when it is not set
     */
    @Nullable
    public String getPlayerCardConfiguration(@NonNull String key, boolean isLiveContent) {
        JSONObject playerCard = mConfig.optJSONObject(KEY_PLAYER_CARD);
        if (null == playerCard) {
            return null;
        }
        JSONObject contentConfig = playerCard.optJSONObject(isLiveContent ? KEY_LIVE : KEY_VOD);
        if (null == contentConfig || !contentConfig.has(key)) {
            return null;
        }
        return contentConfig.optString(key);
    }

    @NonNull
    public FireTVChannelType getFireTVChannelType() {
        String type = mConfig.optString(KEY_FIRE_TV_CHANNEL_TYPE, "");
        try {
            return FireTVChannelType.valueOf(type.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return FireTVChannelType.DEFAULT;
        }
    }

    public boolean shouldForceTabletLandscapeOrientation() {
        return mConfig.optBoolean(KEY_FORCE_TABLET_LANDSCAPE, false);
    }

    public boolean shouldSmartPlayPhoneOptionDisplayModelInfo() {
        return mConfig.optBoolean(KEY_PHONE_OPTION_MODEL_INFO, false);
    }
}
