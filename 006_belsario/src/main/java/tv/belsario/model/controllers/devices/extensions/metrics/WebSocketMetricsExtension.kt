package tv.belsario.model.controllers.devices.extensions.metrics

import tv.belsario.metrics.MetricsAdapter
import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties
import tv.belsario.model.controllers.devices.base.DeviceController
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener

/**
 * This extension listens to websocket specific metrics callbacks implementing [WebSocketMetricsListener]
 * from its DeviceClient.
 * It then logs them as metrics failures.
 */
internal class WebSocketMetricsExtension(
    deviceClientExtension: DeviceController,
    val deviceClient: DeviceController
) : DeviceClientExtension(deviceClientExtension), WebSocketMetricsListener {

    /**
     * Every websocket connection failure is logged as a generic failure, tagged with the device
     * instance of deviceClient.
     */
    override fun onWebSocketConnectionFailure(properties: MetricsProperties) {
        MetricsAdapter.logFailure(
            MetricsEvent.GENERIC_FAILURE,
            properties,
            deviceClient.mDeviceInstance
        )
    }

    /**
     * Registers itself only when deviceClient implements WebSocketMetricsSubscriber; otherwise
     * this extension never receives any failure.
     */
    init {

        // Set the listener for metrics
        if (deviceClient is WebSocketMetricsSubscriber) {
            (deviceClient as WebSocketMetricsSubscriber).setListener(this)
        }
    }
}
