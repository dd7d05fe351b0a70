// The metrics sink behind MetricsAdapter: receives each named event with its properties and
// delivers it (cloud metrics endpoint, local broadcast to BelsarioAnalyticsManager).
package tv.belsario.metrics;

import android.content.Context;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;

public interface IMetrics {

    /**
     * Called once at SDK init, before any event; enabled is the starting state of the sink.
     */
    void init(boolean enabled, Context context);

    /**
     * Called after each successful config fetch; takes the cloud endpoint from the config.
     */
    void initPostConfig(ConfigManager configManager);

    /**
     * Host attributes sent with every event that does not bypass them.
     */
    void addCustomAttributes(JSONObject customAttributes);

    void log(String eventName, JSONObject properties, boolean bypassAttributesProvider);

    void enable();

    void disable();
}
