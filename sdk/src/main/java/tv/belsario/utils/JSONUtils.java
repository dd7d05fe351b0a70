// JSON helpers for metrics attributes: flattening nested objects into one level and prefixing
// attribute names.
package tv.belsario.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    private static final String LOG_TAG = JSONUtils.class.getSimpleName();
    private static final String SEPARATOR = "_";

    /**
     * Copies every leaf of source into target, the keys of nested objects joined with "_" to the
     * key that holds them: {"a":{"b":1},"c":2} gives {"a_b":1,"c":2}. Arrays are leaves. A null
     * prefix puts the top-level keys in as they are.
     */
    public static void flatten(String prefix, JSONObject source, JSONObject target) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String flatKey = (null == prefix) ? key : prefix + SEPARATOR + key;
            Object value = source.get(key);
            if (value instanceof JSONObject) {
                flatten(flatKey, (JSONObject) value, target);
            } else {
                target.put(flatKey, value);
            }
        }
    }

    /**
     * A new object with each key of attributes renamed to prefix + separator + key.
     */
    public static JSONObject prefixAttributeKeysWith(String prefix, String separator, JSONObject attributes) {
        JSONObject prefixed = new JSONObject();
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                prefixed.put(prefix + separator + key, attributes.get(key));
            } catch (JSONException e) {
                Logger.w(LOG_TAG, "Skipping attribute " + key + ": " + e.getLocalizedMessage());
            }
        }
        return prefixed;
    }
}
