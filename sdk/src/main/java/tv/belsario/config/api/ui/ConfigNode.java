// Base of the UI config tree nodes: one JSON object whose keys the node's getters read as
// ConfigValues (empty when the key is missing or of another type).
package tv.belsario.config.api.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigValue;
import tv.belsario.config.controller.JSONReadHelper;

public abstract class ConfigNode {

    @NonNull protected final JSONObject mJson;

    protected ConfigNode(@Nullable JSONObject json) {
        mJson = (null != json) ? json : new JSONObject();
    }

    /** The child object under key, or an empty one. */
    @NonNull
    protected JSONObject child(@NonNull String key) {
        JSONObject child = mJson.optJSONObject(key);
        return (null != child) ? child : new JSONObject();
    }

    @NonNull
    protected ConfigValue<String> string(@NonNull String key) {
        return JSONReadHelper.readString(mJson, key);
    }

    @NonNull
    protected ConfigValue<Boolean> bool(@NonNull String key) {
        return JSONReadHelper.readBoolean(mJson, key);
    }

    @NonNull
    protected ConfigValue<Integer> integer(@NonNull String key) {
        return JSONReadHelper.readInteger(mJson, key);
    }

    @NonNull
    protected ConfigValue<JSONObject> object(@NonNull String key) {
        return JSONReadHelper.readJSONObject(mJson, key);
    }
}
