// Identity of this phone towards TVs (pairing) and the metrics: a random id made once per app
// install and kept in SharedPreferences, the phone's name, and its device type.
package tv.belsario.config.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.UUID;

public final class IDUtils {

    private static final String PREFS_NAME = "tv.belsario.ids";
    private static final String KEY_DEVICE_ID = "my_device_id";

    private static Context sContext;
    private static String sDeviceType = "android";
    private static String sDeviceId;

    private IDUtils() {
    }

    /**
     * Gives the context whose SharedPreferences keep the id. Without one the id lasts only as long
     * as the process.
     */
    public static synchronized void init(@NonNull Context context) {
        sContext = context.getApplicationContext();
        sDeviceId = null;
    }

    public static synchronized void setMyDeviceType(@NonNull String deviceType) {
        sDeviceType = deviceType;
    }

    /**
     * "&lt;device type&gt;-&lt;random UUID&gt;", the same on every call and, with a context, across
     * app starts.
     */
    @NonNull
    public static synchronized String getMyDeviceID() {
        if (null == sDeviceId) {
            SharedPreferences prefs = (null != sContext)
                    ? sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
            String id = (null != prefs) ? prefs.getString(KEY_DEVICE_ID, null) : null;
            if (TextUtils.isEmpty(id)) {
                id = sDeviceType + "-" + UUID.randomUUID();
                if (null != prefs) {
                    prefs.edit().putString(KEY_DEVICE_ID, id).apply();
                }
            }
            sDeviceId = id;
        }
        return sDeviceId;
    }

    /**
     * The name the user gave the phone, or else its manufacturer and model.
     */
    @NonNull
    public static synchronized String getMyDeviceName() {
        String name = null;
        if (null != sContext) {
            name = Settings.Global.getString(sContext.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (TextUtils.isEmpty(name)) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return name;
    }
}
