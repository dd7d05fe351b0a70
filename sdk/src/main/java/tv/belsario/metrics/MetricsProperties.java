// Property bag of one metrics event: values stored under the names of the Key constants, read
// back as a JSONObject by the metrics sink.
package tv.belsario.metrics;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class MetricsProperties {

    private static final String LOG_TAG = MetricsProperties.class.getSimpleName();

    /**
     * Property names. The enum name is the JSON key, so a few keys are lower case; mobile, tablet,
     * NONE and UNKNOWN are also used as values.
     */
    public enum Key {
        ALLOWED_SCREEN_DEVICES_LIST,
        ALL_SCREEN_DEVICES_LIST,
        APP_VERSION,
        AUTO_SELECTED,
        CAMPAIGN_ID,
        CANCELLATION_VALUE,
        CARD_NAME,
        CONTINUITY_MODE,
        CREATIVE_ID,
        CREATIVE_IMAGE_URL,
        CURRENT_STAGE,
        CURRENT_STAGE_TIME,
        EXTERNAL_IP_ADDRESS,
        FAILURE_REASON,
        FAILURE_VALUE,
        GEO_LAT,
        GEO_LONG,
        HANDOFF_DEVICES_LIST,
        IDFV,
        INSTALLABLE_SCREEN_DEVICES_LIST,
        IPV6_ADDRESS,
        IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
        IS_ANY_SCREEN_DEVICE_AVAILABLE,
        IS_FROM_SMARTNOTIFICATION,
        IS_SCREEN_DEVICE_SELECTED,
        NONE,
        PREVIOUS_STAGE_TIME,
        REMOTE_APP_IN_BACKGROUND,
        REMOTE_DEVICE_CURRENT_CARRIERS,
        REMOTE_DEVICE_REGISTERED_CARRIERS,
        REMOTE_DEVICE_SCREEN_TYPE,
        REMOTE_FRIENDLY_NAME,
        REMOTE_NETWORK_SESSION_ID,
        REMOTE_OS_VERSION,
        REMOTE_REFERRER,
        REMOTE_SDK_ID,
        REMOTE_SDK_VERSION,
        REMOTE_SESSION_ID,
        SCREEN_ALLOWED_STATUS,
        SCREEN_APP_INSTALLED,
        SCREEN_DEVICE_FILTERED,
        SCREEN_DEVICE_ID,
        SCREEN_DEVICE_TYPE,
        SCREEN_DEVICE_VERSION,
        SCREEN_ETH_MAC_ADDRESS,
        SCREEN_FRIENDLY_NAME,
        SCREEN_IDFA,
        SCREEN_INTERNAL_IP,
        SCREEN_MAC_ADDRESS,
        SCREEN_MANUFACTURER,
        SCREEN_MODEL_NAME,
        SCREEN_MODEL_NUMBER,
        SCREEN_REQUIRES_APP_INSTALL,
        SCREEN_SERIAL_NUMBER,
        SCREEN_WIFI_BSSID,
        SCREEN_WIFI_MAC_ADDRESS,
        SCREEN_WIFI_SSID,
        SDK_ENTRY_POINT,
        SMART_PLAY_CARD_VISIBILITY,
        SOURCE_APPLICATION,
        TARGET_APP_ID,
        TIMEZONE,
        TOTAL_STAGE_TIME,
        UNKNOWN,
        USER_ACTION,
        VIA_SMART_PLAY,
        VIDEO_DEEPLINK_URL,
        VIDEO_ID,
        VIDEO_IMAGE_URL,
        VIDEO_IS_LIVE,
        VIDEO_TITLE,
        VZB_SCREEN_APP_ID,
        WANS,
        WIFIS,
        WIFI_BSSID,
        WIFI_CONNECTED,
        WIFI_ON_COUNT,
        WIFI_SSID,
        distinct_id,
        mobile,
        tablet
    }

    private final JSONObject mProperties = new JSONObject();

    /**
     * Collections become JSON arrays and enums their string form; a null value removes the key.
     */
    public void put(Key key, Object value) {
        putValue(key.name(), value);
    }

    public void putList(Key key, List<?> values) {
        putValue(key.name(), values);
    }

    /**
     * Copies every entry of the given object, keeping its key names; later values win.
     */
    public void combine(JSONObject properties) {
        if (null == properties) {
            return;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            putValue(key, properties.opt(key));
        }
    }

    /**
     * The live object, not a copy.
     */
    public JSONObject getProperties() {
        return mProperties;
    }

    private void putValue(String name, Object value) {
        Object jsonValue = value;
        if (value instanceof Collection) {
            jsonValue = new JSONArray((Collection<?>) value);
        } else if (value instanceof Enum) {
            jsonValue = value.toString();
        }
        try {
            mProperties.put(name, jsonValue);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Dropping property " + name + ": " + e.getLocalizedMessage());
        }
    }
}
