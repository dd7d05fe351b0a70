// Null-safe typed reads from a (config) JSONObject by dotted key path, e.g.
// "controllerInfo.canLaunchApp", falling back to a default when the value is missing or of
// another type.
package tv.belsario.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONReader {

    private JSONReader() {
    }

    public static boolean getBoolean(JSONObject json, String path, boolean defaultValue) {
        JSONObject parent = getParent(json, path);
        return null == parent ? defaultValue : parent.optBoolean(lastKey(path), defaultValue);
    }

    public static int getInteger(JSONObject json, String path, int defaultValue) {
        JSONObject parent = getParent(json, path);
        return null == parent ? defaultValue : parent.optInt(lastKey(path), defaultValue);
    }

    public static JSONArray getJSONArray(JSONObject json, String path, JSONArray defaultValue) {
        JSONObject parent = getParent(json, path);
        JSONArray array = null == parent ? null : parent.optJSONArray(lastKey(path));
        return null == array ? defaultValue : array;
    }

    /**
     * Walks all keys of the path but the last one. An array met on the way stands for its first
     * element, so "data.items.discoveryModule" reads data.items[0].discoveryModule.
     */
    private static JSONObject getParent(JSONObject json, String path) {
        String[] keys = path.split("\\.");
        JSONObject current = json;
        for (int i = 0; i < keys.length - 1 && null != current; i++) {
            Object value = current.opt(keys[i]);
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).opt(0);
            }
            current = value instanceof JSONObject ? (JSONObject) value : null;
        }
        return current;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
