package tv.belsario.repackaged

import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties

/**
 * [DeviceClientExtension] that registers itself as a failure listener on [deviceClient]
 * (when it supports listeners) and reports failures via [MetricsReporter].
 */
class FailureReportingDeviceClient(
    deviceClientExtension: DeviceClient,
    val deviceClient: DeviceClient,
) : DeviceClientExtension(deviceClientExtension), MetricsFailureListener {
    /**
     * Only a client that can host listeners gets this object registered. Any other client never
     * calls reportFailure on it, so failures must be reported directly.
     */
    init {
        if (deviceClient is DeviceClientListenerHost) {
            deviceClient.addListener(this)
        }
    }

    /**
     * Failures are tagged with the wrapped client's metricsSource, not with anything from this
     * extension.
     */
    override fun reportFailure(properties: MetricsProperties) {
        MetricsReporter.report(MetricsEvent.GENERIC_FAILURE, properties, deviceClient.metricsSource)
    }
}
