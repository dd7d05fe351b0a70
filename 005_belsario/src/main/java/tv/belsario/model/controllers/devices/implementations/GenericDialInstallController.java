/*
 * Controls a DIAL screen device and also implements IInstallController. It sends the running,
 * availability, install-poll and app-store requests to one DIALController, built from the active
 * config's DIAL name and DIAL service. launchApp logs the requested appid and asks over DIAL
 * whether the app is already running. It launches the app only when it is not running and
 * reconnect is false. Every outcome reaches the caller through IAppConnectionCallback.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GenericDialInstallController extends DeviceController implements IInstallController {
    private static final String LOG_TAG = GenericDialInstallController.class.getSimpleName();

    private DIALController mDIALController;

    public GenericDialInstallController(DeviceInstance deviceInstance) {

        super(deviceInstance);
        String dialName = deviceInstance.getActiveScreenDeviceConfig().mDialName;
        // The cast requires the DIAL entry of the service map to be an SSDPServiceInstance, or
        // construction throws ClassCastException.
        SSDPServiceInstance service = (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialName, service);
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }


    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {

        // This block only logs. params are not otherwise checked or changed, and a null map still
        // goes on to launchAppWithDIAL.
        if (null == params) {
            Logger.v(LOG_TAG, "LaunchApp called with null params!");
        }
        else if (params.containsKey("appid")) {
            Logger.v(LOG_TAG, "LaunchApp called with params: appid=" + params.get("appid"));
        }

        // The cases are: if it is running, report success; if it is not running and reconnect is
        // true, report an APP_NOT_RUNNING failure; if it is not running and reconnect is false,
        // launch it. A failure of the check itself is passed to callback unchanged.
        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onConnectionSuccess();
                } else {
                    // If reconnect is true, then do not launch app
                    if (reconnect) {
                        BelsarioError error = BelsarioError.newError("APP_NOT_RUNNING", "App is not running");
                        callback.onConnectionFailure(error);
                        return;
                    }

                    Logger.d(LOG_TAG, "App is not running; launching it");
                    launchAppWithDIAL(params, callback);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                callback.onConnectionFailure(error);
            }
        });

        // Returns true before the running check ends, so the result must be read from callback.
        return true;
    }

    private void launchAppWithDIAL(HashMap<String, String> params, final IAppConnectionController.IAppConnectionCallback callback) {
        // There is no verification step and no deviceid here. params are sent exactly as received,
        // possibly null.
        mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                callback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                callback.onConnectionFailure(error);
            }
        });
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        // The app store request is a single DIAL command, and its result goes straight to
        // callback.
        mDIALController.cmdLaunchAppStore(callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdPollAppInstalled(callback);
    }


}
