/*
 * Drives a generic DIAL screen device by forwarding the running, availability, install-poll and
 * app-store requests straight to one DIALController. That controller is built in the constructor
 * from the active config's DIAL name and the device's DIAL service. launchApp sends the DIAL
 * launch without first checking whether the app is running, and it ignores the reconnect flag.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GenericDialController extends DeviceController {
    private static final String LOG_TAG = GenericDialController.class.getSimpleName();

    private DIALController mDIALController;

    public GenericDialController(DeviceInstance deviceInstance) {

        super(deviceInstance);
        String dialName = deviceInstance.getActiveScreenDeviceConfig().mDialName;
        // The cast requires the DIAL entry of the service map to be an SSDPServiceInstance, or
        // construction throws ClassCastException.
        SSDPServiceInstance service = (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialName, service);
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }



    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(final ICommandCallback<Boolean> callback) {
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        // Opening the app store is just another DIAL command here, with no WhisperPlay discovery
        // as on Fire TV.
        mDIALController.cmdLaunchAppStore(callback);
    }


    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {}

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdPollAppInstalled(callback);
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {

        // params go to DIAL unchanged. Unlike in FireTVController, no deviceid is added, and a
        // null map is not replaced.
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
        // true only means the request was sent. Success or failure arrives later through callback.
        return true;
    }
}
