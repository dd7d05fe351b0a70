// Controller of a Roku: the TV app is a channel (the config's app store id) installed from the
// channel store, launched and checked over ECP.
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.ecp.ECPController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class RokuController extends DeviceController {

    private static final String LOG_TAG = RokuController.class.getSimpleName();

    private final ECPController mECPController;

    public RokuController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        String channelId = deviceInstance.getActiveScreenDeviceConfig().mAppStoreId;
        mECPController = new ECPController(channelId, (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.ECP));
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mECPController.cmdIsAppAvailable(callback);
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        mECPController.cmdLaunchAppStore(callback);
    }

    /** The channel store's add button is pressed with the remote's select key. */
    @Override
    public boolean canConfirmAppInstall() {
        return true;
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        mECPController.cmdSendKey(KeyCode.KEY_CODE_SELECT, callback);
    }

    /** Leaves the channel store for the home screen. */
    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        mECPController.cmdSendKey(KeyCode.KEY_CODE_HOME, callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mECPController.cmdPollAppInstalled(callback);
    }

    /**
     * ECP cannot tell whether the channel runs, so a reconnect launches nothing and leaves it to the
     * sync channel's hello whether the app is there.
     */
    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionCallback callback) {
        if (reconnect) {
            callback.onConnectionSuccess();
            return true;
        }

        HashMap<String, String> launchParams = (null == params) ? new HashMap<String, String>() : params;
        launchParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);
        mECPController.cmdLaunchApp(launchParams, new ICommandCallback<Boolean>() {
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
        return true;
    }
}
