// Controller of an LG webOS TV, over its webOS second-screen WebSocket. The phone pairs with an
// 8-digit PIN. With the LG_WEBOS__FULL_APP type the TV app is installed from the LG store and
// launched by id; with LG_WEBOS it is a web app opened through webOS's redirect app.
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.NonNull;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.webos.WebOSController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * All TV commands are delegated to a single WebOSController, and metrics subscription is just
 * forwarded to it.
 */
public class LGWebOSController extends DeviceController implements WebSocketMetricsSubscriber {

    private static final String LOG_TAG = LGWebOSController.class.getSimpleName();

    private final WebOSController mWebOSController;

    public LGWebOSController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Built once, from the screen config that is active at construction and from the LG_WEBOS
        // service; the controller type, by contrast, is read afresh on every call.
        mWebOSController = new WebOSController(deviceInstance.getActiveScreenDeviceConfig(),
                (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.LG_WEBOS));
    }

    private boolean isFullApp() {
        // This flag decides whether install checks, running checks and the launch target the store
        // app by id or the web app.
        return DeviceControllerType.LG_WEBOS__FULL_APP == getDeviceControllerType();
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    //-------------------------------------------
    // Pairing
    //-------------------------------------------

    @Override
    public boolean requiresPairing() {
        return true;
    }

    @Override
    public int getNumberOfPairingDigits() {
        // The PIN the user enters in confirmPairing has eight digits.
        return 8;
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        mWebOSController.cmdCheckPairingKey(callback);
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        mWebOSController.cmdConfirmPairingKey(pin, callback);
    }

    //-------------------------------------------
    // App state and install
    //-------------------------------------------

    /** Only the full app is installed; the web app's redirect app comes with the TV. */
    @Override
    public boolean requiresAppInstall() {
        return isFullApp();
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        if (isFullApp()) {
            mWebOSController.cmdIsAppAvailable(callback);
        } else {
            // The web app needs nothing installed, so it is reported as installed without asking
            // the TV.
            callback.onSuccess(true);
        }
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        if (isFullApp()) {
            // The full app is checked as this specific app running, and the web app through a
            // separate web-app check.
            mWebOSController.cmdIsThisAppRunning(callback);
        } else {
            mWebOSController.cmdIsWebAppRunning(callback);
        }
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        mWebOSController.cmdLaunchAppStoreAndWaitForRunning(callback);
    }

    @Override
    public boolean canConfirmAppInstall() {
        return true;
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        mWebOSController.cmdConfirmAppInstall(callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mWebOSController.cmdPollAppInstalled(callback);
    }

    //-------------------------------------------
    // Launch
    //-------------------------------------------

    /**
     * A running app counts as connected. Otherwise a reconnect fails with APP_NOT_RUNNING and a
     * launch starts the app; a failed check still tries the launch.
     */
    @Override
    public boolean launchApp(HashMap<String, String> params, final boolean reconnect, final IAppConnectionCallback callback) {
        // When params is null, a fresh map is used; otherwise the caller's own map is modified.
        // For example, {"a":"1"} becomes {"a":"1","deviceid":<this device's unique id>}.
        final HashMap<String, String> launchParams = (null == params) ? new HashMap<String, String>() : params;
        launchParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);

        // Outcomes: if the app is running, connect without launching; if it is not running and
        // this is a reconnect, fail with APP_NOT_RUNNING; if it is not running on a fresh launch,
        // launch it; if the check itself fails, launch, even on a reconnect.
        isAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    Logger.v(LOG_TAG, "App already running");
                    callback.onConnectionSuccess();
                } else if (reconnect) {
                    callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                } else {
                    launch(launchParams, callback);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Failure on app state check, launching it...");
                launch(launchParams, callback);
            }
        });
        // Always returns true, because the outcome arrives later through the callback.
        return true;
    }

    private void launch(HashMap<String, String> params, final IAppConnectionCallback callback) {
        ICommandCallback<Boolean> launchCallback = new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                // A command that completes but returns false means the TV refused, and this
                // becomes COMMAND_FAILED; a failed command passes its own error through unchanged.
                if (isLaunched) {
                    Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                    // Success is reported as soon as the TV accepts the launch, without waiting
                    // for the app's hello reply.
                    callback.onConnectionSuccess();
                } else {
                    Logger.w(LOG_TAG, "TV refused to launch app!");
                    callback.onConnectionFailure(BelsarioError.newError("COMMAND_FAILED", "TV refused to launch the app"));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                callback.onConnectionFailure(error);
            }
        };
        // The full app is launched by its store id, and the web app through webOS's redirect app.
        if (isFullApp()) {
            mWebOSController.cmdLaunchApp(params, launchCallback);
        } else {
            mWebOSController.cmdLaunchWebApp(params, launchCallback);
        }
    }

    @Override
    public void setListener(@NonNull WebSocketMetricsListener listener) {
        // WebSocket metrics come from the WebOSController's socket, so the listener is attached
        // there.
        mWebOSController.setListener(listener);
    }
}
