// The SDK's metrics sink: each logged event goes, with the host's custom attributes, to the
// cloud's metrics endpoint (POST {"event": <name>, "properties": {...}}) and, as the local
// broadcast tv.belsario.METRICS_EVENT_NOTIFICATION, to BelsarioAnalyticsManager.
package tv.belsario.metrics;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;
import tv.belsario.utils.model.session.app.AppSessionModel;

/**
 * Holds an enabled flag and the endpoint URL, both volatile, so that enable, disable and
 * initPostConfig on one thread are seen by log on another.
 */
public class BelsarioMetrics implements IMetrics {

    private static final String LOG_TAG = BelsarioMetrics.class.getSimpleName();

    /**
     * The action and extra are package-private, so that a receiver in this package can match the
     * broadcast.
     */
    static final String ACTION_METRICS_EVENT_NOTIFICATION = "tv.belsario.METRICS_EVENT_NOTIFICATION";
    static final String EXTRA_METRICS_EVENT = "tv.belsario.EXTRA.METRICS_EVENT";
    private static final String BROADCAST_EVENT_KEY = "EVENT";

    private Context mContext;
    private volatile boolean mEnabled = false;
    /** Known once the config is fetched; until then events are only broadcast. */
    private volatile String mMetricsUrl;

    @Override
    public void init(boolean enabled, Context context) {
        mEnabled = enabled;
        // Keeping the application context means a passed Activity is not held. Until init runs,
        // mContext is null and log drops every event.
        mContext = context.getApplicationContext();
    }

    @Override
    public void initPostConfig(ConfigManager configManager) {
        // Each config fetch replaces the URL; if the config gives null, sending stops again and
        // events are only broadcast.
        mMetricsUrl = configManager.getMetricsUrl();
        Logger.d(LOG_TAG, "Metrics endpoint: " + mMetricsUrl);
    }

    @Override
    public void addCustomAttributes(JSONObject customAttributes) {
        // The attributes are kept in the shared AppSessionModel, not in this object, and log reads
        // them back on every event.
        AppSessionModel.getInstance().addCustomAttributes(customAttributes);
    }

    @Override
    public void enable() {
        mEnabled = true;
    }

    @Override
    public void disable() {
        mEnabled = false;
    }

    /**
     * Sends a copy of the properties, so the caller may keep changing its object. Unless bypassed,
     * the host's custom attributes are added under their own names; an SDK property of the same
     * name wins.
     */
    @Override
    public void log(String eventName, JSONObject properties, boolean bypassAttributesProvider) {
        // An event is dropped entirely, with no broadcast and no send, when the sink is disabled
        // or init has not run.
        if (!mEnabled || null == mContext) {
            Logger.v(LOG_TAG, "Dropping " + eventName + " (enabled = " + mEnabled + ", initialized = " + (null != mContext) + ")");
            return;
        }

        JSONObject attributes = copy(properties);
        if (!bypassAttributesProvider) {
            JSONObject customAttributes = AppSessionModel.getInstance().getCustomAttributes();
            Iterator<String> keys = customAttributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Example: properties {"screen":"tv"} and custom attributes
                // {"screen":"x","user":"u"} give {"screen":"tv","user":"u"}.
                if (!attributes.has(key)) {
                    putQuietly(attributes, key, customAttributes.opt(key));
                }
            }
        }

        // The broadcast happens even when no endpoint is known yet; only send checks for the URL.
        broadcast(eventName, attributes);
        send(eventName, attributes);
    }

    /**
     * One JSON string: the attributes plus "EVENT" holding the event name.
     */
    private void broadcast(String eventName, JSONObject attributes) {
        // Adding "EVENT" to a separate copy keeps it out of the cloud body: attributes {"a":1} for
        // event "play" broadcast as {"a":1,"EVENT":"play"}, while the properties sent stay
        // {"a":1}. An attribute that is itself named "EVENT" is overwritten in the broadcast only.
        JSONObject eventWithAttributes = copy(attributes);
        putQuietly(eventWithAttributes, BROADCAST_EVENT_KEY, eventName);

        Intent intent = new Intent(ACTION_METRICS_EVENT_NOTIFICATION);
        intent.putExtra(EXTRA_METRICS_EVENT, eventWithAttributes.toString());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void send(final String eventName, JSONObject attributes) {
        // The volatile field is read once, so a concurrent initPostConfig cannot change the URL
        // between the null check and the post.
        String metricsUrl = mMetricsUrl;
        if (null == metricsUrl) {
            Logger.v(LOG_TAG, "No metrics endpoint yet, not sending " + eventName);
            return;
        }

        JSONObject body = new JSONObject();
        putQuietly(body, "event", eventName);
        putQuietly(body, "properties", attributes);

        // A failed post is only logged and never retried, so that event is lost from the cloud.
        AsyncHttp.getInstance().postJSON(metricsUrl, body, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.v(LOG_TAG, "Sent " + eventName);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.w(LOG_TAG, "Failed to send " + eventName + " (status " + statusCode + "): " + error);
            }
        });
    }

    private static JSONObject copy(JSONObject source) {
        try {
            // Going through the JSON text copies nested objects too. A null source gives an empty
            // object, and a failed copy also falls back to an empty one, so the event goes out
            // without its properties.
            return (null != source) ? new JSONObject(source.toString()) : new JSONObject();
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Could not copy properties: " + e.getLocalizedMessage());
            return new JSONObject();
        }
    }

    /**
     * A key or value that JSONObject rejects is skipped with a warning rather than failing the
     * whole event.
     */
    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Skipping " + key + ": " + e.getLocalizedMessage());
        }
    }
}
