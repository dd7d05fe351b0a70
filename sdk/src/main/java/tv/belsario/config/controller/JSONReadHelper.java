// Typed reads of one key of a config JSONObject into a ConfigValue: the value when the key holds
// one of the expected type, else an empty ConfigValue (also for a null object).
package tv.belsario.config.controller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigValue;

public final class JSONReadHelper {

    private JSONReadHelper() {
    }

    @NonNull
    public static ConfigValue<Boolean> readBoolean(@Nullable JSONObject json, @NonNull String key) {
        Object value = read(json, key);
        return new ConfigValue<>(value instanceof Boolean ? (Boolean) value : null);
    }

    @NonNull
    public static ConfigValue<String> readString(@Nullable JSONObject json, @NonNull String key) {
        Object value = read(json, key);
        return new ConfigValue<>(value instanceof String ? (String) value : null);
    }

    /**
     * A number is read without its fraction (2.7 reads as 2).
     */
    @NonNull
    public static ConfigValue<Integer> readInteger(@Nullable JSONObject json, @NonNull String key) {
        Object value = read(json, key);
        return new ConfigValue<>(value instanceof Number ? ((Number) value).intValue() : null);
    }

    @NonNull
    public static ConfigValue<Long> readLong(@Nullable JSONObject json, @NonNull String key) {
        Object value = read(json, key);
        return new ConfigValue<>(value instanceof Number ? ((Number) value).longValue() : null);
    }

    @NonNull
    public static ConfigValue<JSONObject> readJSONObject(@Nullable JSONObject json, @NonNull String key) {
        Object value = read(json, key);
        return new ConfigValue<>(value instanceof JSONObject ? (JSONObject) value : null);
    }

    @NonNull
    public static ConfigValue<JSONArray> readJSONArray(@Nullable JSONObject json, @NonNull String key) {
        Object value = read(json, key);
        return new ConfigValue<>(value instanceof JSONArray ? (JSONArray) value : null);
    }

    @Nullable
    private static Object read(@Nullable JSONObject json, @NonNull String key) {
        return null == json ? null : json.opt(key);
    }
}
