package tv.belsario.api

import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties
import tv.belsario.metrics.MetricsAdapter

/**
 * Holds no state, so every instance behaves the same.
 */
public class MetricsAdapterExternal {
    /**
     * App-layer metrics SDK.
     * Apps can use this to send events to Belsario Metrics.
     * @param event the event to send
     * @param properties the event properties
     */
    public fun sendEventWithName(
        event: MetricsEvent,
        properties: MetricsProperties
    ) {
        // Event and properties are forwarded unchanged, with no checks at this layer.
        MetricsAdapter.log(event, properties)
    }
}
