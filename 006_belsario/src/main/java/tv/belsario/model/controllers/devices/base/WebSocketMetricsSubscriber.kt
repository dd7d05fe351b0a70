/*
 * Declares how a device controller accepts a WebSocket metrics listener.
 */
package tv.belsario.model.controllers.devices.base

import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener

interface WebSocketMetricsSubscriber {
    fun setListener(wsMetricsListener: WebSocketMetricsListener)
}
