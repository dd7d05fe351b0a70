/*
 * Keeps app settings and per-network service caches in one private SharedPreferences file, reached
 * only through static methods. Every public method first calls instantiate(), which lazily fetches
 * the preferences and one shared editor from the application context. Reads then apply a fixed
 * default, and writes end in a synchronous commit. Each per-BSSID cache is a count key plus
 * index-numbered details and type keys. putServiceTypeAndDetails writes them together, and
 * getServiceTypes and getServiceDetails read them back in index order. clearDevicesAndServices
 * drops these cache keys, and older SSID-based ones, by scanning every stored key for their
 * prefixes.
 */
package tv.belsario.model.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sdkutils.cache.GuidUrlModel;
import tv.belsario.utils.Logger;

/**
 * Capsules away basic get/put and data persistence operations in a class
 * for easy access
 */
public class BelsarioStorage {

    // -----------------------------------------------
    // Data Members
    // -----------------------------------------------

    private static final String LOG_TAG = BelsarioStorage.class.getSimpleName();
    /**
     * Fixed keys for single settings; each specialized getter below pairs its key with its own
     * default, which is not always the generic getters' default.
     */
    private static final String KEY_SHOW_WALK_THROUGH = "key_show_walk_through";
    private static final String KEY_PREV_CONFIG_STATUS = "key_prev_config_status";
    private static final String KEY_DEVICE_SELECTION_TIME = "key_device_selection_time";
    private static final String KEY_SMART_PLAY_COUNT = "key_smart_play_count";
    private static final String KEY_REMOTE_SDK_ID = "key_remote_sdk_id";

    /**
     * A full cache key is the prefix, then the BSSID, then (for details and types) "_" and an
     * index: bssid "ab", index 0 gives the details prefix + "ab_0". clearDevicesAndServices
     * matches on these prefixes, so changing them would leave old entries behind.
     */
    private static final String KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX = "v1_key_bssid_saved_service_details_prefix_";
    private static final String KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX = "v1_key_bssid_saved_service_types_prefix_";
    private static final String KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX = "v1_key_bssid_saved_service_count_prefix_";

    /**
     * Suffixed with a version code; only the key's presence is checked, never its stored value.
     */
    private static final String KEY_UPDATE_CHECK_PERFORMED = "key_belsario_update_check_performed_";

    // -----------------------------------------------
    // Scope: Singleton
    // -----------------------------------------------

    private static SharedPreferences mSharedPref = null;
    /**
     * One editor is shared by every writer, so edits staged but not yet committed by one method
     * are written by whatever method commits next.
     */
    private static SharedPreferences.Editor mEditor = null;

    /**
     * Fills both fields under the class lock and skips the lookup once both are set, which keeps
     * the call cheap enough to repeat at the top of every accessor.
     */
    private static void instantiate() {
        synchronized (BelsarioStorage.class) {
            //Fetch SharedPreferences and save in mSharedPref
            if(mSharedPref == null || mEditor == null) {
                // If no application context is available, both fields stay null and the next call
                // tries again.
                Context context = BelsarioContext.getInstance().getApplicationContext();
                if(null != context) {
                    mSharedPref = context.getSharedPreferences("clasp_local_preferences", Context.MODE_PRIVATE);
                    //Open shared pref for editing
                    mEditor = mSharedPref.edit();
                }
            }
        }
    }

    // -------
    // Core DAO Helpers
    // -------

    public static boolean contains(String key) {
        instantiate();
        return mSharedPref.contains(key);
    }

    public static void putString(String key, String val) {
        instantiate();
        // commit() writes to disk synchronously before returning, so the value is persisted once
        // put returns, at the cost of blocking the calling thread.
        mEditor.putString(key, val).commit();
    }

    public static String getString(String key) {
        instantiate();
        // These generic getters read a missing key as "", 0, 0L, 0F or false, so a stored default
        // can't be told from absence; contains() separates the two.
        return mSharedPref.getString(key, "");
    }

    public static void putInt(String key, int val) {
        instantiate();
        mEditor.putInt(key, val).commit();
    }

    public static int getInt(String key) {
        instantiate();
        return mSharedPref.getInt(key, 0);
    }

    public static void putLong(String key, long val) {
        instantiate();
        mEditor.putLong(key, val).commit();
    }

    public static long getLong(String key) {
        instantiate();
        return mSharedPref.getLong(key, 0L);
    }

    public static void putFloat(String key, float val) {
        instantiate();
        mEditor.putFloat(key, val).commit();
    }

    public static float getFloat(String key) {
        instantiate();
        return mSharedPref.getFloat(key, 0F);
    }

    public static void putBoolean(String key, boolean val) {
        instantiate();
        mEditor.putBoolean(key, val).commit();
    }

    public static boolean getBoolean(String key) {
        instantiate();
        return mSharedPref.getBoolean(key, false);
    }

    public static void putJSONObject(String key, JSONObject val) {
        instantiate();
        mEditor.putString(key, val.toString()).commit();
    }

    public static JSONObject getJSONObject(String key) {
        instantiate();

        // A missing key yields "", which JSONObject rejects, so an absent key also ends in the
        // empty-object fallback below.
        String val = mSharedPref.getString(key, "");

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(val);
        }
        catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());

            // At least return an empty JSONObject
            jsonObj = new JSONObject();
        }
        return jsonObj;
    }

    public static void putGuidUrlMap(@NonNull String key, @NonNull HashMap<String, GuidUrlModel> guidUrlMap) {
        instantiate();
        Gson gson = new Gson();
        // Gson writes the map as a JSON object keyed by the map's string keys.
        String json = gson.toJson(guidUrlMap);
        Logger.d(LOG_TAG, "putGuidUrlMap = " + json);
        mEditor.putString(key, json).commit();
    }

    @NonNull
    public static HashMap<String, GuidUrlModel> getGuidUrlMap(@NonNull String key) {
        instantiate();
        String guidUrlMapString = mSharedPref.getString(key, "");
        Logger.d(LOG_TAG, "getGuidUrlMap = " +guidUrlMapString);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the full generic type, so Gson rebuilds
        // GuidUrlModel values instead of plain maps.
        Type type = new TypeToken<HashMap<String, GuidUrlModel>>(){}.getType();
        HashMap<String, GuidUrlModel> guidUrlMap = new HashMap<>();
        // Gson returns null for the "" read from a missing key; the inner check turns that into an
        // empty map, so callers always get a non-null map.
        if (guidUrlMapString != null) {
            guidUrlMap = gson.fromJson(guidUrlMapString, type);
            if (guidUrlMap == null) {
                guidUrlMap = new HashMap<>();
            }
        }
        return guidUrlMap;
    }

    public static void removeKey(String key) {
        instantiate();
        // remove only stages the deletion on the shared editor; the commit applies it.
        mEditor.remove(key);
        mEditor.commit();
    }

    @VisibleForTesting
    public static void clearAll() {
        instantiate();
        // Wipes every key in this preferences file: settings, pins, auth codes and service caches
        // alike.
        mEditor.clear().commit();
    }


    // -------
    // Specialized Helpers
    // -------

    // Smart Cast Auth Key
    private static final String KEY_SMARTCAST_AUTH_PREFIX = "key_smartcast_auth_prefix_";

    public static void setSmartcastAuthCode(String serviceID, String key) {
        instantiate();
        mEditor.putString( KEY_SMARTCAST_AUTH_PREFIX + serviceID, key).commit();
    }

    public static String getSmartcastAuthCode(String serviceID) {
        // Unlike the other getters, this one returns null for a null id, for a missing context or
        // for a code never stored.
        if(null == serviceID) {
            return null;
        }
        instantiate();
        if(null == mSharedPref) {
            return null;
        }
        return mSharedPref.getString(KEY_SMARTCAST_AUTH_PREFIX + serviceID, null);
    }

    private static final String KEY_WEBOS_PIN_PREFIX = "key_webos_pin_prefix_";

    public static void setWebOSPinKey(String serviceID, String key) {
        instantiate();
        mEditor.putString(KEY_WEBOS_PIN_PREFIX + serviceID, key).commit();
    }

    public static String getWebOSPinKey(String serviceID) {
        instantiate();
        // A pin that was never stored reads as the string "NONE" rather than null or empty;
        // getNetCastPinKey does the same.
        return mSharedPref.getString(KEY_WEBOS_PIN_PREFIX + serviceID, "NONE");
    }

    private static final String KEY_NETCAST_PIN_PREFIX = "key_netcast_pin_prefix_";

    public static void setNetCastPinKey(String serviceID, String key) {
        instantiate();
        mEditor.putString(KEY_NETCAST_PIN_PREFIX + serviceID, key).commit();
    }

    public static String getNetCastPinKey(String serviceID) {
        instantiate();
        return mSharedPref.getString(KEY_NETCAST_PIN_PREFIX + serviceID, "NONE");
    }

    public static void setShowWalkThrough(boolean value) {
        instantiate();
        mEditor.putBoolean(KEY_SHOW_WALK_THROUGH, value).commit();
    }

    public static boolean shouldShowWalkThrough() {
        instantiate();
        // Defaults to true, so the walk-through shows until false has been stored.
        return mSharedPref.getBoolean(KEY_SHOW_WALK_THROUGH, true);
    }

    public static void setPrevConfigStatus(boolean value) {
        instantiate();
        mEditor.putBoolean(KEY_PREV_CONFIG_STATUS, value).commit();
    }

    public static boolean getPrevConfigStatus() {
        instantiate();
        // Also defaults to true when nothing has been stored.
        return mSharedPref.getBoolean(KEY_PREV_CONFIG_STATUS, true);
    }

    public static void setDeviceSelectionTime(Long time) {
        instantiate();
        // time is unboxed for putLong, so a null argument throws NullPointerException.
        mEditor.putLong(KEY_DEVICE_SELECTION_TIME, time).commit();
    }

    public static Long getDeviceSelectionTime() {
        instantiate();
        return mSharedPref.getLong(KEY_DEVICE_SELECTION_TIME, 0L);
    }

    public static void setSmartPlayCount(int count) {
        instantiate();
        mEditor.putInt(KEY_SMART_PLAY_COUNT, count).commit();
    }

    public static int getSmartPlayCount() {
        instantiate();
        return mSharedPref.getInt(KEY_SMART_PLAY_COUNT, 0);
    }

    public static void resetSmartPlayCount() {
        instantiate();
        mEditor.putInt(KEY_SMART_PLAY_COUNT, 0).commit();
    }

    public static void setRemoteSDKId(String remoteSDKId) {
        instantiate();
        mEditor.putString(KEY_REMOTE_SDK_ID, remoteSDKId).commit();
    }

    public static String getRemoteSDKId() {
        instantiate();
        // Defaults to null, so an id never stored reads as null rather than "".
        return mSharedPref.getString(KEY_REMOTE_SDK_ID, null);
    }

    /**
     * This method gets the saved service types as strings and
     * converts them to ServiceType.
     */

    public static ArrayList<ServiceType> getServiceTypes(String bssid)
    {
        instantiate();

        String countKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + bssid;
        String typeKeyPrefix = KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX + bssid + "_";

        ArrayList<ServiceType> serviceTypes = new ArrayList<>();
        // The count key alone decides how many indices are read; entries stored at higher indices
        // are ignored.
        int count = mSharedPref.getInt(countKey, 0);

        if (count > 0) {
            logServiceTypesHeader("Getting Service Types");
        }

        for (int i=0; i<count; i++) {

            ServiceType serviceType;
            // An index with no stored type reads as "", which valueOf rejects, so it becomes
            // UNKNOWN.
            String type = mSharedPref.getString(typeKeyPrefix + i, "");

            try {
                // Strings that do not name a ServiceType constant are logged and kept as UNKNOWN,
                // so the list stays paired by index with getServiceDetails.
                serviceType = ServiceType.valueOf(type);
                serviceTypes.add(serviceType);
                Logger.d(LOG_TAG, "("+ i + "): " + type);
            } catch (IllegalArgumentException error) {
                Logger.e(LOG_TAG, String.format(Locale.US, "(%d): error: %s", i,  error.getLocalizedMessage()));
                serviceTypes.add(ServiceType.UNKNOWN);
            }
        }

        return serviceTypes;
    }

    public static ArrayList<String> getServiceDetails(String bssid)
    {
        instantiate();

        String countKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + bssid;
        String detailsKeyPrefix = KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX + bssid + "_";

        ArrayList<String> serviceDetails = new ArrayList<String>();
        int count = mSharedPref.getInt(countKey, 0);

        if (count > 0) {
            logServiceDetailsHeader("Getting Service Details");
        }

        for (int i=0; i<count; i++) {
            String details = mSharedPref.getString(detailsKeyPrefix + i, "");
            // i always equals the current size here, so add(i, …) appends and list positions match
            // stored indices.
            serviceDetails.add(i, details);
            // Parses each details string as ServiceInstance JSON only to print a verbose log row;
            // the list stores the raw string.
            logServiceReadWrite(details, String.valueOf(i));
        }

        return serviceDetails;
    }


    public static void putServiceTypeAndDetails(String bssid,
                                                HashMap<String, String> serviceDetails,
                                                HashMap<String, String> serviceTypes)
    {
        instantiate();

        String countKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + bssid;
        String detailsKeyPrefix = KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX + bssid + "_";
        String typeKeyPrefix = KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX + bssid + "_";

        // The count comes from the details map; types are looked up by the same key, so a key
        // missing from serviceTypes gives a null type.
        int count = serviceDetails.size();

        // Entries from an earlier, larger save are not removed; reads stop at the new count and
        // skip them.
        mEditor.putInt(countKey, count);

        if (serviceDetails.keySet().size() > 0) {
            logServiceDetailsHeader("Putting Service Type and Details");
        }

        int i = 0;
        // HashMap iteration order sets the indices, but a key's details and type always share
        // index i, so the two read-back lists pair up by position. The key itself is not stored.
        for (String usn : serviceDetails.keySet()) {
            String details = serviceDetails.get(usn);
            String type = serviceTypes.get(usn);

            String detailsKey = detailsKeyPrefix + i;
            String typeKey = typeKeyPrefix + i;

            mEditor.putString(detailsKey, details);
            // Passing null to putString removes that key, so a missing type later reads back as ""
            // and then UNKNOWN.
            mEditor.putString(typeKey, type);

            logServiceReadWrite(details, String.valueOf(i));

            i++;
        }

        // One commit writes the count, details and types together.
        mEditor.commit();
    }

    public static boolean alreadyPerformedUpdateCheck(String versionCode) {
        instantiate();
        return mSharedPref.contains(KEY_UPDATE_CHECK_PERFORMED + versionCode);
    }

    public static void performUpdate(String versionCode) {
        instantiate();
        // The stored value is always true; only its presence matters to
        // alreadyPerformedUpdateCheck.
        mEditor.putBoolean(KEY_UPDATE_CHECK_PERFORMED + versionCode, true).commit();

    }


    public static void clearDevicesAndServices() {
        instantiate();

        // Removals are staged on the editor rather than on the map returned by getAll(), so
        // iterating it while removing is unaffected; the commit applies them all at once.
        Map<String,?> keys = mSharedPref.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){

            String KEY = entry.getKey();

            if (KEY.startsWith(KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX) ||
                    KEY.startsWith(KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX) ||
                    KEY.startsWith(KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX)) {

                mEditor.remove(KEY);
            }
        }
        mEditor.commit();

        // A second pass then clears the older SSID-keyed cache entries.
        clearDeprecatedDevicesAndServices();
    }


    // -----------------------------------------------
    // Scope: Helpers
    // -----------------------------------------------

    private static void clearDeprecatedDevicesAndServices() {

        // Deprecated SSID-based keys
        final String KEY_SSID_SAVED_SERVICE_DETAILS_PREFIX = "v1_key_ssid_saved_service_details_prefix_";
        // These prefixes are kept only for cleanup; nothing in this class writes SSID-keyed
        // entries any more.
        final String KEY_SSID_SAVED_SERVICE_TYPES_PREFIX = "v1_key_ssid_saved_service_types_prefix_";
        final String KEY_SSID_SAVED_SERVICE_COUNT_PREFIX = "v1_key_ssid_saved_service_count_prefix_";

        Map<String,?> keys = mSharedPref.getAll();

        // The same prefix scan as clearDevicesAndServices, on the legacy key family, with one
        // commit at the end.
        for (String KEY : keys.keySet()) {

            if (KEY.startsWith(KEY_SSID_SAVED_SERVICE_DETAILS_PREFIX) ||
                    KEY.startsWith(KEY_SSID_SAVED_SERVICE_TYPES_PREFIX) ||
                    KEY.startsWith(KEY_SSID_SAVED_SERVICE_COUNT_PREFIX)) {

                mEditor.remove(KEY);
            }
        }
        mEditor.commit();

    }

    // -----------------------------------------------
    // Scope: Logging Helpers
    // -----------------------------------------------

    static private void logServiceTypesHeader(String msg) {

        // Header lines go to verbose logging only; they have no effect on stored data.
        Logger.v(LOG_TAG, "======================================");
        Logger.v(LOG_TAG, msg);
        Logger.v(LOG_TAG, "======================================");

    }
    
    static private void logServiceDetailsHeader(String msg) {

        // Column widths set the layout of the verbose table; logServiceReadWrite then prints one
        // row per service via ServiceInstance.toShortString.
        final String servicesHeader = String.format("%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                "INDEX", "STA", "FRIENDLY NAME", "TYPE", "MANUFACTURER", "MODEL NAME", "MODEL NUMBER", "IP ADDRESS", "STG ID", "MAP ID", "SERVICE UUID");
        final String servicesAccentHeader = String.format("%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-20s\n",
                "=====", "===", "=============", "====", "============", "==========", "============", "==========", "======", "======", "============");

        Logger.v(LOG_TAG, "======================================");
        Logger.v(LOG_TAG, msg);
        Logger.v(LOG_TAG, "======================================");
        Logger.v(LOG_TAG, servicesHeader);
        Logger.v(LOG_TAG, servicesAccentHeader);

    }

    static private void logServiceReadWrite(String serviceInstanceJson, String serviceIndex) {

        ServiceInstance si = new ServiceInstance();
        // Parses the stored details string just for the log row; how malformed JSON is handled is
        // left to ServiceInstance.
        si.fromJSON(serviceInstanceJson);

        // Pads one-digit indices to two characters for column alignment: "7" becomes "07", while
        // "12" is unchanged.
        String index = serviceIndex.length() == 1 ? "0" + serviceIndex : serviceIndex;

        Logger.v(LOG_TAG, si.toShortString(index));
    }

}
