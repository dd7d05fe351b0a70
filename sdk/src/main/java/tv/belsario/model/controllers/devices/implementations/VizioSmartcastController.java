// Controller of a Vizio SmartCast TV, over its SmartCast API: the phone pairs with the 4-digit PIN
// the TV shows, then launches the TV app (a cloud app: nothing to install).
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.smartcast.SmartcastController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class VizioSmartcastController extends DeviceController {

    private static final String LOG_TAG = VizioSmartcastController.class.getSimpleName();

    private final SmartcastController mSmartcastController;

    public VizioSmartcastController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        mSmartcastController = new SmartcastController(deviceInstance.getActiveScreenDeviceConfig(),
                deviceInstance.mServices.get(ServiceType.VIZIOCAST));
    }

    @Override
    public boolean requiresPairing() {
        return true;
    }

    /** True when paired; false when pairing started and the TV shows the PIN. */
    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        mSmartcastController.cmdCheckAndStartPairing(callback);
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        mSmartcastController.cmdConfirmPairing(pin, callback);
    }

    @Override
    public boolean requiresAppInstall() {
        return false;
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        callback.onSuccess(true);
    }

    @Override
    public boolean canLaunchAppStore() {
        return false;
    }

    /**
     * SmartCast cannot tell whether the app runs, so a reconnect launches nothing and leaves it to
     * the sync channel's hello whether the app is there.
     */
    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionCallback callback) {
        if (reconnect) {
            callback.onConnectionSuccess();
            return true;
        }

        HashMap<String, String> launchParams = (null == params) ? new HashMap<String, String>() : params;
        launchParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);
        mSmartcastController.cmdAppLaunch(launchParams, true, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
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
}
