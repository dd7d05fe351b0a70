/*
 * Shared keys and tuning values for the session layer: action names for in-process broadcasts plus
 * one extra key, a preferences file name, two log tags, app identifiers and launch parameter keys,
 * and timing and count limits for device selection cards, app-install polling and SSDP sending and
 * verification.
 */
package tv.belsario.model.session;

public class Constants {

	public static final String INTENT_SDK_MODE_CHANGED_EVENT = "tv.belsario.action.SDK_MODE_CHANGED";
	/**
	 * The action string lacks the word "allowed", but CurrentDeviceModel registers for this
	 * constant and then reads the allowed device list, so a change to the value only has to match
	 * between sender and receivers.
	 */
	public static final String INTENT_DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT = "tv.belsario.action.DEVICE_CACHE_CHANGED";
	public static final String INTENT_DEVICE_CACHE_FOUND_DEVICES_CHANGED_EVENT = "tv.belsario.action.DEVICE_CACHE_FOUND_DEVICES_CHANGED";
	/**
	 * Uses an EXTRA namespace, not the action namespace, so it names a value carried inside an
	 * intent rather than an event.
	 */
	public static final String INTENT_EXTRA_DEVICE_ID = "tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID";
	public static final String INTENT_SELECTED_DEVICE_STATE_CHANGED_EVENT = "tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED";
	public static final String INTENT_SELECTED_DEVICE_ROUTE_CHANGED_EVENT = "tv.belsario.action.SELECTED_DEVICE_ROUTE_STATE_CHANGED";
	public static final String INTENT_CARD_DISMISSED_EVENT = "tv.belsario.action.CARD_DISMISSED";
	public static final String INTENT_CURRENT_VIDEO_INFO_UPDATED_EVENT = "tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED";
	public static final String INTENT_APPLICATION_ENTERED_BACKGROUND = "tv.belsario.action.APPLICATION_ENTERED_BACKGROUND";
	public static final String INTENT_APPLICATION_ENTERED_FOREGROUND = "tv.belsario.action.APPLICATION_ENTERED_FOREGROUND";
	public static final String INTENT_DEVICE_CLIENT_RECONNECTION = "tv.belsario.action.DEVICE_CLIENT_RECONNECTION";
	public static final String INTENT_INSETS_CHANGED_EVENT = "tv.belsario.action.INSETS_CHANGED";

	public static final String SHARED_PREFERENCE_LOCAL_FILE = "clasp_local_preferences";

	public static final String PERFORMANCE_TAG = "PerformanceTesting";
	public static final String STORAGE_TAG = "BelsarioStorage";

	/**
	 * The product is worked out in int arithmetic and then widened: 4 * 60 * 60 * 1000 =
	 * 14,400,000 ms, which still fits in an int.
	 */
	public static final long DEVICE_SELECTION_CARD_FILTER_TIME_INTERVAL = 4 * 60 * 60 * 1000;		// 4 hours
	public static final int DEVICE_SELECTION_CARD_FILTER_COUNT_INTERVAL = 3;

	public static final String BELSARIO_GENERIC_APP_NAME = "Belsario";
	public static final String VGA_APP_ID = "vzb0000000";
	public static final String VGA_LAUNCH_APPLET_PARAM_KEY = "appid";
	public static final String SAMSUNG_TIZEN_LAUNCH_PARAM_KEY = "deviceid";

	// Polling states
	public static final int APP_INSTALL_POLLING_MAX_TRIES = 180;
	/**
	 * If each polling try waits one interval, 180 tries at 1000 ms cover about three minutes.
	 */
	public static final long APP_INSTALL_POLLING_RATE = 1000;			// 1 sec

	// SSDP timers
	public static final long SSDP_ACTIVE_MODE_SEND_INTERVAL = 2000; 					// 2 sec
	public static final long SSDP_PASSIVE_MODE_SEND_INTERVAL = 60000; 					// 60 sec
	/**
	 * Active mode sends every 2 s and verifies every 4 s, so each verification interval spans two
	 * sends.
	 */
	public static final long SSDP_ACTIVE_MODE_VERIFICATION_INTERVAL = 4000;				// 4 sec
	public static final long SSDP_TIME_SINCE_LAST_VERIFICATION_THRESHOLD = 60000;		// 1 min

}
