// Fills the placeholders of configured card texts (<app_name>, <screen_device_type>,
// <screen_friendly_name>, <remote_device_screen_type>) with the app's and the device's values.
package tv.belsario.ui.config.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;

public class UiConfigTextEnricher {

    private static final String APP_NAME = "<app_name>";
    private static final String SCREEN_DEVICE_TYPE = "<screen_device_type>";
    private static final String SCREEN_FRIENDLY_NAME = "<screen_friendly_name>";
    private static final String REMOTE_DEVICE_SCREEN_TYPE = "<remote_device_screen_type>";

    @NonNull
    private final Context mContext;

    public UiConfigTextEnricher(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Replaces the device placeholders with the device's type name and friendly name (left as they
     * are when device is null), then the app placeholders.
     */
    @NonNull
    public String enrichText(@NonNull String text, @Nullable DeviceInstance device) {
        HashMap<String, String> replaceMap = new HashMap<>();
        if (null != device) {
            if (null != device.getDeviceType()) {
                replaceMap.put(SCREEN_DEVICE_TYPE, device.getDeviceType().getDeviceName());
            }
            replaceMap.put(SCREEN_FRIENDLY_NAME, device.mFriendlyName);
        }
        return enrichText(text, replaceMap);
    }

    /**
     * Replaces each key of replaceMap with its value, then any app placeholder the map does not
     * set: <app_name> with this app's name and <remote_device_screen_type> with "phone" or
     * "tablet".
     */
    @NonNull
    public String enrichText(@NonNull String text, @NonNull Map<String, String> replaceMap) {
        String enriched = text;
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            if (null != entry.getKey() && null != entry.getValue()) {
                enriched = enriched.replace(entry.getKey(), entry.getValue());
            }
        }
        if (enriched.contains(APP_NAME)) {
            enriched = enriched.replace(APP_NAME, getAppName());
        }
        if (enriched.contains(REMOTE_DEVICE_SCREEN_TYPE)) {
            enriched = enriched.replace(REMOTE_DEVICE_SCREEN_TYPE, UiUtils.isPhone(mContext) ? "phone" : "tablet");
        }
        return enriched;
    }

    @NonNull
    private String getAppName() {
        CharSequence label = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        return null != label ? label.toString() : "";
    }
}
