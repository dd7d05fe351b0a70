// Controller of an applet running inside a receiver app ("VTV"): launching it connects the
// receiver app through the wrapped connection strategy, then asks the receiver to open the applet
// (the config's target app id). It has a sync client of its own, for the applet.
package tv.belsario.model.controllers.devices.proxy;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Stands in for an applet inside a receiver app. Launching and disconnecting go through the
 * wrapped receiver strategy, with the applet launch added on top. Every device-level question
 * (pairing, install, app store, running state, app id) is answered by the receiver.
 */
public class AppletController extends DeviceController {

    private static final String LOG_TAG = AppletController.class.getSimpleName();

    /** The connection strategy of the receiver app. */
    private final DeviceClientExtension mReceiverClient;

    public AppletController(DeviceClientExtension receiverClient) {
        // Shares the receiver's device instance, so the base controller's device fields are the
        // receiver's.
        super(receiverClient.mDeviceInstance);
        mReceiverClient = receiverClient;
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionCallback callback) {
        // Params and the reconnect flag reach the receiver unchanged. Progress, failure and
        // disconnection are forwarded as they come; only success gets extra work.
        mReceiverClient.launchAndConnect(params, reconnect, new IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int step, String msg, int total) {
                callback.onProgressUpdate(step, msg, total);
            }

            @Override
            public void onConnectionSuccess() {
                // Read only once the receiver reports it is connected, because the applet launch
                // is sent over the receiver's sync channel.
                BaseSyncClient receiverSyncClient = mReceiverClient.getSyncVideoClient();
                ScreenDeviceConfig config = getScreenDeviceConfig();
                // With no receiver channel or no screen config the applet launch fails, and the
                // receiver connection is left as it is.
                if (null == receiverSyncClient || null == config) {
                    callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Cannot launch applet without receiver channel or config"));
                    return;
                }
                Logger.v(LOG_TAG, "Receiver connected, launching applet " + config.mTargetAppId);
                // The launch request is sent and success is reported right after it, without
                // waiting for any answer from the applet.
                receiverSyncClient.launchApplet(config.mTargetAppId);
                callback.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                callback.onDisconnection(error);
            }
        });
        // Always true; the result comes only through the callback.
        return true;
    }

    /** Leaves the applet's channel, then the receiver app. */
    @Override
    public void disconnect(boolean stopVideo, String reason) {
        // Order matters: this controller's own disconnect runs first, then the receiver's, with
        // the same stopVideo and reason.
        super.disconnect(stopVideo, reason);
        mReceiverClient.disconnect(stopVideo, reason);
    }

    @Override
    public void disconnectFromSync() {
        // Same order as disconnect: the applet's sync first, then the receiver's.
        super.disconnectFromSync();
        mReceiverClient.disconnectFromSync();
    }

    // The device itself is the receiver's: these go to the receiver's controller

    @Override
    public int getResponsivenessCheckLevel() {
        // The disconnection monitor sees the same check level as for the receiver app itself.
        return mReceiverClient.getResponsivenessCheckLevel();
    }

    @Override
    public boolean requiresAppInstall() {
        return mReceiverClient.requiresAppInstall();
    }

    @Override
    public boolean requiresPairing() {
        return mReceiverClient.requiresPairing();
    }

    @Override
    public int getNumberOfPairingDigits() {
        return mReceiverClient.getNumberOfPairingDigits();
    }

    @Override
    public String getAppID() {
        // Returns the receiver's app id, not the applet's target app id from the config.
        return mReceiverClient.getAppID();
    }

    @Override
    public boolean isGoogleCastController() {
        return mReceiverClient.isGoogleCastController();
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mReceiverClient.isAppInstalled(callback);
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mReceiverClient.isAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        mReceiverClient.isAnyAppRunning(callback);
    }

    @Override
    public boolean canLaunchApp() {
        // Whether a launch is possible depends only on the receiver app.
        return mReceiverClient.canLaunchApp();
    }

    @Override
    public boolean canLaunchAppStore() {
        return mReceiverClient.canLaunchAppStore();
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        mReceiverClient.launchAppStore(callback);
    }

    @Override
    public boolean canConfirmAppInstall() {
        return mReceiverClient.canConfirmAppInstall();
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        mReceiverClient.confirmAppInstall(callback);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        mReceiverClient.cancelAppInstall(callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mReceiverClient.pollAppInstalled(callback);
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        // Pairing state is the receiver device's; the applet has no pairing of its own.
        mReceiverClient.checkPairing(callback);
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        mReceiverClient.confirmPairing(pin, callback);
    }
}
