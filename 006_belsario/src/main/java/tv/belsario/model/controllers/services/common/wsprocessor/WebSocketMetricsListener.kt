/*
 * Callback contract for reporting WebSocket connection failures with their metrics properties.
 */
package tv.belsario.model.controllers.services.common.wsprocessor

import tv.belsario.metrics.MetricsProperties

interface WebSocketMetricsListener {

    fun onWebSocketConnectionFailure(properties: MetricsProperties)

}
