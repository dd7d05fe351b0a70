// Host listener of the analytics events BelsarioAnalyticsManager passes on.
package tv.belsario.api.analytics;

import org.json.JSONObject;

public interface BelsarioAnalyticsListener {

    void onAnalyticsEvent(BelsarioAnalyticsManager.VZBAnalyticsEventType eventType, JSONObject attributes);
}
