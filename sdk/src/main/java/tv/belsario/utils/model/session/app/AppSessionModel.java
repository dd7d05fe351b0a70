// App-session store of the custom attributes the host app adds to every metrics event.
package tv.belsario.utils.model.session.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class AppSessionModel {

    private static final String LOG_TAG = AppSessionModel.class.getSimpleName();

    private static AppSessionModel sInstance;

    private JSONObject mCustomAttributes = new JSONObject();

    public static synchronized AppSessionModel getInstance() {
        if (null == sInstance) {
            sInstance = new AppSessionModel();
        }
        return sInstance;
    }

    /**
     * Replaces all stored attributes with a copy of the given ones; null clears them.
     */
    public synchronized void setCustomAttributes(@Nullable JSONObject customAttributes) {
        mCustomAttributes = new JSONObject();
        addCustomAttributes(customAttributes);
    }

    /**
     * Adds the given attributes; a key already stored takes the new value.
     */
    public synchronized void addCustomAttributes(@Nullable JSONObject customAttributes) {
        if (null == customAttributes) {
            return;
        }
        Iterator<String> keys = customAttributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mCustomAttributes.put(key, customAttributes.get(key));
            } catch (JSONException e) {
                Logger.w(LOG_TAG, "Skipping custom attribute " + key + ": " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * A copy, safe to change.
     */
    @NonNull
    public synchronized JSONObject getCustomAttributes() {
        try {
            return new JSONObject(mCustomAttributes.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
