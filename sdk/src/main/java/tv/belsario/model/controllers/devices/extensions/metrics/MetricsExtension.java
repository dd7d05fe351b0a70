// Outermost extension of a device controller: reports to the metrics when an app launch and
// connection starts, and how long it took when it fails.
package tv.belsario.model.controllers.devices.extensions.metrics;

import android.os.SystemClock;

import java.util.HashMap;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.utils.BelsarioError;

/**
 * Adds metrics only to launchAndConnect and launchAndDeeplink, by wrapping their callbacks;
 * everything else is inherited unchanged.
 */
public class MetricsExtension extends DeviceClientExtension {

    public MetricsExtension(DeviceClientExtension extendedClient) {
        super(extendedClient);
    }

    @Override
    public void launchAndConnect(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback) {
        // measure runs before the call is handed on, so the start stage is logged and the clock
        // starts before any launch work begins.
        super.launchAndConnect(params, reconnect, measure(callback));
    }

    @Override
    public void launchAndDeeplink(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback) {
        super.launchAndDeeplink(params, reconnect, measure(callback));
    }

    private IAppConnectionCallback measure(final IAppConnectionCallback callback) {
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so the measured duration
        // is not affected by changes to the wall clock.
        final long startTime = SystemClock.elapsedRealtime();
        MetricsAdapter.logStage(MetricsEvent.APP_LAUNCH_CONNECT_STARTED, 0, 0);

        return new IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int step, String msg, int total) {
                callback.onProgressUpdate(step, msg, total);
            }

            @Override
            public void onConnectionSuccess() {
                // Success is passed on without logging any stage or duration; only failures are
                // measured.
                callback.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                // Example: a launch started at 10000 ms that fails at 13500 ms gives an elapsed
                // time of 3500, which is passed as both durations.
                long elapsed = SystemClock.elapsedRealtime() - startTime;
                MetricsAdapter.logStageFailure(MetricsEvent.GENERIC_FAILURE, MetricsEvent.APP_LAUNCH_CONNECT_STARTED,
                        elapsed, elapsed, error, mDeviceInstance, null);
                // The failure is logged before the caller is told, so the metric is recorded even
                // if the caller's handler throws.
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                callback.onDisconnection(error);
            }
        };
    }
}
