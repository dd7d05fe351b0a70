// Watches a launched TV app with a DisconnectionMonitor: once the sync channel stays silent and
// the app no longer answers, the launch callback is told of the disconnection.
package tv.belsario.model.controllers.devices.extensions.disconnection;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Logger;

/**
 * Each override below stops the DisconnectionMonitor before handing the call to the wrapped
 * controller, so monitoring from an earlier launch or session is ended before a new launch or a
 * disconnect goes ahead.
 */
public class AppDisconnectionExtension extends DeviceClientExtension {

    private static final String LOG_TAG = AppDisconnectionExtension.class.getSimpleName();

    private final DisconnectionMonitor mDisconnectionMonitor;

    public AppDisconnectionExtension(DeviceController extendedClient) {
        super(extendedClient);
        // One monitor is made per extension and reused across launches; it is given this extension
        // rather than the wrapped controller.
        mDisconnectionMonitor = new DisconnectionMonitor(this);
    }

    /**
     * Monitoring starts once the app is launched and lasts until it is found gone or the
     * controller disconnects.
     */
    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionCallback callback) {
        // Stopped before relaunching so that a listener from the previous launch is not left
        // running while the new launch is in progress.
        mDisconnectionMonitor.stopMonitoring();
        // Wraps the caller's callback: progress and connection failures pass straight through,
        // success starts monitoring, and a disconnection from the wrapped controller stops it.
        return super.launchApp(params, reconnect, new IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int step, String msg, int total) {
                callback.onProgressUpdate(step, msg, total);
            }

            @Override
            public void onConnectionSuccess() {
                // Monitoring is started before the caller hears of success, so it is already
                // running when the caller reacts to the connection.
                mDisconnectionMonitor.startMonitoring(new DisconnectionMonitor.DisconnectionListener() {
                    @Override
                    public void onSyncDisconnected() {
                        Logger.w(LOG_TAG, "Lost the app on " + mDeviceInstance.mFriendlyName);
                        // Both monitor paths report GENERIC_ERROR but differ in message: a silent
                        // sync channel gives SCREEN_APP_DISCONNECTED, while an app found gone
                        // gives SCREEN_APP_UNLAUNCHED.
                        callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "SCREEN_APP_DISCONNECTED"));
                    }

                    @Override
                    public void onAppDisconnected() {
                        Logger.w(LOG_TAG, "The app on " + mDeviceInstance.mFriendlyName + " is gone");
                        callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "SCREEN_APP_UNLAUNCHED"));
                    }
                });
                callback.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                // Once the wrapped controller has reported the disconnection itself, the monitor
                // is stopped so that its listener does not report the same loss a second time.
                mDisconnectionMonitor.stopMonitoring();
                callback.onDisconnection(error);
            }
        });
    }

    @Override
    public void disconnect(boolean stopVideo, String reason) {
        // Stopped first so that a disconnect asked for by the caller is not reported back as a
        // lost app.
        mDisconnectionMonitor.stopMonitoring();
        super.disconnect(stopVideo, reason);
    }

    @Override
    public void disconnectFromSync() {
        mDisconnectionMonitor.stopMonitoring();
        super.disconnectFromSync();
    }
}
