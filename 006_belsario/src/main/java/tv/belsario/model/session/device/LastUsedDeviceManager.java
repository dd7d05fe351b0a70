/*
 * Remembers one device ID with a timestamp per network key inside a single JSON object in
 * BelsarioStorage, and answers whether a given device is the remembered one. Entries older than
 * five days are deleted when checked. Each public method first calls updateStorageId, which sets a
 * fixed key and returns true, so every call reads and writes the same single entry.
 */
package tv.belsario.model.session.device;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

public class LastUsedDeviceManager {
    private static final String LOG_TAG = "LastUsedDeviceManager";

    private static final String KEY_LAST_USED_DEVICE = "tv.belsario.LastUsedDeviceManager";
    public static final String KEY_DEVICE_ID = "deviceID";
    public static final String KEY_DEVICE_TIMESTAMP = "timestamp";

    /**
     * 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, which is five days and fits in an int.
     */
    private static final int MAX_DEVICE_STORE_TIME = 5 * 24 * 60 * 60 * 1000;

    private String networkId;

    // --------------------------------------------------
    // Operations
    // --------------------------------------------------

    public void add(DeviceInstance device) {
        // A device without an ID is refused because the ID is the only field later compared.
        if (null == device || null == device.mBelsarioUniqueDeviceID) {
            Log.wtf(LOG_TAG, "Got empty device or deviceID");
            return;
        }

        // Don't proceed without a network id
        if (!updateStorageId()) {
            return;
        }

        Logger.v(LOG_TAG, String.format("AddDevice %s %s", networkId, (null != device ? device.mFriendlyName : "null")));

        try {
            JSONObject deviceJson = new JSONObject();
            deviceJson.put(KEY_DEVICE_ID, device.mBelsarioUniqueDeviceID);
            // Wall-clock milliseconds, later subtracted from the current time in isLastUsedDevice.
            deviceJson.put(KEY_DEVICE_TIMESTAMP, Calendar.getInstance().getTimeInMillis());

            JSONObject json = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
            // put replaces any earlier entry for this key, so adding a device forgets the previous
            // one.
            json.put(networkId, deviceJson);

            BelsarioStorage.putJSONObject(KEY_LAST_USED_DEVICE, json);
            Logger.v(LOG_TAG, json.toString());
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
    }

    public void remove() {
        // Don't proceed without a network id
        if (!updateStorageId()) {
            return;
        }

        Logger.v(LOG_TAG, String.format("RemoveDevice %s", networkId));

        JSONObject json = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
        // Removing a key that is absent leaves the object unchanged, and it is still written back.
        json.remove(networkId);

        BelsarioStorage.putJSONObject(KEY_LAST_USED_DEVICE, json);
        Logger.v(LOG_TAG, json.toString());
    }

    public boolean isLastUsedDevice(DeviceInstance device) {
        // Don't proceed without a network id
        if (!updateStorageId()) {
            return false;
        }

        Logger.v(LOG_TAG, String.format("IsLastUsedDevice %s %s", networkId, (null != device ? device.mFriendlyName : "null")));

        JSONObject json = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
        if (null == json) {
            return false;
        }

        Logger.v(LOG_TAG, json.toString());

        JSONObject deviceJson = json.optJSONObject(networkId);
        if (null == deviceJson) {
            return false;
        }

        // optLong gives 0 for a missing or unreadable timestamp, so the duration is the whole
        // current epoch time and the entry is treated as stale. Example: an entry stored six days
        // ago gives 518,400,000 > 432,000,000 and is deleted, while exactly five days still counts
        // as valid because the test is strictly greater.
        long timestamp = deviceJson.optLong(KEY_DEVICE_TIMESTAMP);
        long duration = Calendar.getInstance().getTimeInMillis() - timestamp;
        if (duration > MAX_DEVICE_STORE_TIME) {
            // Stale entry
            Logger.v(LOG_TAG, String.format(Locale.US, "Deleting stale last used device (%d) %s %s", duration, networkId, (null != device ? device.mFriendlyName : "null")));
            remove();
            return false;
        }

        // Simple deviceID comparison
        Logger.v(LOG_TAG, String.format(Locale.US, "Valid last used device (%d) %s %s", duration, networkId, (null != device ? device.mFriendlyName : "null")));
        String deviceID = deviceJson.optString(KEY_DEVICE_ID);
        // optString gives an empty string for a missing ID, which isEmpty turns into false; a null
        // device also yields false.
        if (!TextUtils.isEmpty(deviceID) && null != device && deviceID.equals(device.mBelsarioUniqueDeviceID)) {
            Logger.v(LOG_TAG, String.format("YES: IsLastUsedDevice %s %s", networkId, (null != device ? device.mFriendlyName : "null")));
            return true;
        }

        return false;
    }

    // --------------------------------------------------
    // Private operations
    // --------------------------------------------------

    private boolean updateStorageId() {
        networkId = "COMMON_WIFI_BSSID";
        return true;
    }
}
