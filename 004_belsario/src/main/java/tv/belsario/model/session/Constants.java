/*
 * Constants shared across the session model: action strings for in-process broadcasts, an extra
 * key, a preferences file name, log tags, app identifiers and timing limits in milliseconds. A
 * broadcast only reaches receivers whose filter uses the identical action string, so senders and
 * receivers both refer to these fields. The device model, for one, listens for the device-cache
 * action and sends the selected-device state and route actions.
 */
package tv.belsario.model.session;

public class Constants {
    public static final String INTENT_SDK_MODE_CHANGED_EVENT = "tv.belsario.action.SDK_MODE_CHANGED";
    public static final String INTENT_DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT = "tv.belsario.action.DEVICE_CACHE_CHANGED";
    public static final String INTENT_EXTRA_DEVICE_ID = "tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID";

    public static final String INTENT_SELECTED_DEVICE_STATE_CHANGED_EVENT = "tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED";
    public static final String INTENT_SELECTED_DEVICE_ROUTE_CHANGED_EVENT = "tv.belsario.action.SELECTED_DEVICE_ROUTE_STATE_CHANGED";

    public static final String INTENT_CARD_DISMISSED_EVENT = "tv.belsario.action.CARD_DISMISSED";

    public static final String INTENT_CURRENT_VIDEO_INFO_UPDATED_EVENT = "tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED";

    public static final String INTENT_APPLICATION_ENTERED_BACKGROUND = "tv.belsario.action.APPLICATION_ENTERED_BACKGROUND";
    public static final String INTENT_APPLICATION_ENTERED_FOREGROUND = "tv.belsario.action.APPLICATION_ENTERED_FOREGROUND";

    public static final String INTENT_DEVICE_CLIENT_RECONNECTION = "tv.belsario.action.DEVICE_CLIENT_RECONNECTION";

    public static final String INTENT_INSETS_CHANGED_EVENT = "tv.belsario.action.INSETS_CHANGED";
    public static final String INTENT_IME_INSETS_CHANGED_EVENT = "tv.belsario.ime.insets.changed";

    public static final String SHARED_PREFERENCE_LOCAL_FILE = "clasp_local_preferences";

    public static final String PERFORMANCE_TAG = "PerformanceTesting";
    public static final String STORAGE_TAG = "BelsarioStorage";

    /**
     * The product 4 * 60 * 60 * 1000 is computed in int as 14,400,000, which fits, and is then
     * widened to long: four hours in milliseconds.
     */
    public static final long DEVICE_SELECTION_CARD_FILTER_TIME_INTERVAL = 4 * 60 * 60 * 1000;
    public static final int DEVICE_SELECTION_CARD_FILTER_COUNT_INTERVAL = 3;

    public final static String BELSARIO_GENERIC_APP_NAME = "Belsario";
    public static final String VGA_APP_ID = "vzb0000000";
    public static final String VGA_LAUNCH_APPLET_PARAM_KEY = "appid";

    public static final String SAMSUNG_TIZEN_LAUNCH_PARAM_KEY = "deviceid";

    /**
     * With the 1000 ms rate below, 180 tries span about 180 seconds of polling.
     */
    public static final int APP_INSTALL_POLLING_MAX_TRIES = 180;
    public static final long APP_INSTALL_POLLING_RATE = 1000;


    /**
     * All four values are milliseconds: 2 s and 60 s send intervals, a 4 s verification interval
     * and a 60 s threshold.
     */
    public static final long SSDP_ACTIVE_MODE_SEND_INTERVAL = 2 * 1000;
    public static final long SSDP_PASSIVE_MODE_SEND_INTERVAL = 60 * 1000;
    public static final long SSDP_ACTIVE_MODE_VERIFICATION_INTERVAL = 4 * 1000;
    public static final long SSDP_TIME_SINCE_LAST_VERIFICATION_THRESHOLD = 60 * 1000;
}
