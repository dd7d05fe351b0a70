// One leaf value of the cloud config trees (UI config, smart-handoff config): the value the
// config holds, or null when it holds none of the expected type.
package tv.belsario.config.api;

import androidx.annotation.Nullable;

public class ConfigValue<T> {

    @Nullable private final T mValue;

    public ConfigValue(@Nullable T value) {
        mValue = value;
    }

    @Nullable
    public T getValue() {
        return mValue;
    }

    /**
     * The config's value, or defaultValue when the config holds none.
     */
    public T getValueOrDefault(T defaultValue) {
        return null != mValue ? mValue : defaultValue;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
