// Controller of a Sony TV with the Scalar web API: the phone pairs with the PIN the TV shows, then
// launches the TV app (a web app, the config's app store id) in the TV's web app runtime.
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sonyscalarweb.SonyScalarWebController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Sends every TV command through one Scalar web controller, built from the active screen config's
 * app store id and the device's Sony Scalar web API service.
 */
public class SonyScalarController extends DeviceController {

    private static final String LOG_TAG = SonyScalarController.class.getSimpleName();

    private final SonyScalarWebController mScalarController;

    public SonyScalarController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // The service entry is cast to SSDPServiceInstance, so a service of another type under
        // this key throws here, at construction.
        mScalarController = new SonyScalarWebController(deviceInstance.getActiveScreenDeviceConfig().mAppStoreId,
                (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.SONY_SCALAR_WEB_API));
    }

    /** The disconnection monitor asks whether any web app still runs. */
    @Override
    public int getResponsivenessCheckLevel() {
        return 2;
    }

    @Override
    public boolean requiresPairing() {
        return true;
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        mScalarController.cmdCheckPairing(callback);
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        mScalarController.cmdConfirmPairing(pin, callback);
    }

    @Override
    public boolean requiresAppInstall() {
        // No install step is needed, yet isAppInstalled below still asks the TV whether the app is
        // available.
        return false;
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mScalarController.cmdIsAppAvailable(callback);
    }

    @Override
    public boolean canLaunchAppStore() {
        // No app store flow is offered for this TV.
        return false;
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        mScalarController.cmdIsAnyWebAppRunning(callback);
    }

    /** A reconnect only checks that a web app runs; a launch starts the app. */
    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionCallback callback) {
        // The reconnect check is on any web app, not this app in particular, so another web app
        // running on the TV also counts as success.
        if (reconnect) {
            mScalarController.cmdIsAnyWebAppRunning(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isRunning) {
                    if (isRunning) {
                        callback.onConnectionSuccess();
                    } else {
                        // Uses the same APP_NOT_RUNNING code for a failed reconnect as the test
                        // device controller.
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    callback.onConnectionFailure(error);
                }
            });
            // Both branches return true; the outcome reaches the caller only through the callback.
            return true;
        }

        // A non-null params map is used as is, so the caller's own map gains the deviceid entry
        // below.
        HashMap<String, String> launchParams = (null == params) ? new HashMap<String, String>() : params;
        // Gives the launched TV app this device's unique id.
        launchParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);
        mScalarController.cmdLaunchApp(launchParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                // A launch the TV answers as refused is turned into COMMAND_FAILED. A launch it
                // accepts is reported as success at once, before the app's hello response arrives,
                // as the log says.
                if (isLaunched) {
                    Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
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
        });
        return true;
    }

    /** With stopVideo the web app is closed as well. */
    @Override
    public void disconnect(boolean stopVideo, String reason) {
        // Runs the base disconnect first. The terminate result is only logged, and the caller is
        // never told whether the app closed.
        super.disconnect(stopVideo, reason);
        if (stopVideo) {
            // Without stopVideo the web app keeps running, so a later launchApp with reconnect can
            // still find a web app running.
            mScalarController.cmdTerminateApp(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Logger.v(LOG_TAG, "App terminated");
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not terminate app: " + error);
                }
            });
        }
    }
}
