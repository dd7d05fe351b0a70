// Fills the placeholders of configured card texts (<app_name>, <screen_device_type>,
// <screen_friendly_name>, <remote_device_screen_type>) with the app's and the device's values, and
// shows the SDK's cast icon for <icon_cast> in styled text.
package tv.belsario.ui.config.source;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;

public class UiConfigTextEnricher {

    private static final String APP_NAME = "<app_name>";
    private static final String SCREEN_DEVICE_TYPE = "<screen_device_type>";
    private static final String SCREEN_FRIENDLY_NAME = "<screen_friendly_name>";
    private static final String REMOTE_DEVICE_SCREEN_TYPE = "<remote_device_screen_type>";
    private static final String ICON_CAST = "<icon_cast>";
    private static final int ICON_SIZE_DP = 18;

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

    /**
     * Replaces the app placeholders of styled text, keeping its spans, and each <icon_cast> with
     * the SDK's cast icon.
     */
    @NonNull
    public CharSequence enrichText(@NonNull CharSequence text) {
        SpannableStringBuilder enriched = new SpannableStringBuilder(text);
        replace(enriched, APP_NAME, getAppName());
        replace(enriched, REMOTE_DEVICE_SCREEN_TYPE, UiUtils.isPhone(mContext) ? "phone" : "tablet");
        int size = Math.round(ICON_SIZE_DP * mContext.getResources().getDisplayMetrics().density);
        for (int start = enriched.toString().indexOf(ICON_CAST); start >= 0; start = enriched.toString().indexOf(ICON_CAST, start)) {
            Drawable icon = ContextCompat.getDrawable(mContext, R.drawable.vzb_ic_media_route_off_mono_dark);
            icon.setBounds(0, 0, size, size);
            enriched.replace(start, start + ICON_CAST.length(), " ");
            enriched.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return enriched;
    }

    private static void replace(@NonNull SpannableStringBuilder text, @NonNull String token, @NonNull String value) {
        for (int start = text.toString().indexOf(token); start >= 0; start = text.toString().indexOf(token, start + value.length())) {
            text.replace(start, start + token.length(), value);
        }
    }

    @NonNull
    private String getAppName() {
        CharSequence label = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        return null != label ? label.toString() : "";
    }
}
