/*
 * Controls a Samsung Tizen TV whose screen app is a web app, driven through an MSFController built
 * from the device type's app store id and the device's SAMSUNG_MSF service instance. Running
 * checks and launches are passed to that controller, and installation is always reported as true.
 * Launch results go to the optional connection callback. The default sync channel comes from the
 * Pubnub channel factory, and metrics listeners are handed on to the MSF controller.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.NonNull;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.samsungmsf.MSFController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SamsungTizenCloudAppController extends DeviceController implements WebSocketMetricsSubscriber {

    private static final String LOG_TAG = tv.belsario.model.controllers.devices.implementations.SamsungTizenCloudAppController.class.getSimpleName();

    private MSFController mMSFController;

    public SamsungTizenCloudAppController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        String appNumber = deviceInstance.getDeviceType().getDeviceConfig().mAppStoreId;
        // The cast requires that the service stored under SAMSUNG_MSF is an MSFServiceInstance;
        // any other type throws ClassCastException during construction.
        mMSFController = new MSFController(appNumber, (MSFServiceInstance)deviceInstance.mServices.get(ServiceType.SAMSUNG_MSF));
    }

    @Override
    public int getResponsivenessCheckLevel() {
        // Reports level 2, while the installed-app controller reports 1.
        return 2;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> cb) {
        mMSFController.cmdIsWebAppRunning(cb);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> cb) {
        // Answers true synchronously without sending anything to the TV.
        cb.onSuccess(true);
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionController.IAppConnectionCallback connectionCallback) {
        // The caller's params and reconnect flag are not used; the only launch parameter sent is
        // "deviceid", set to the device's unique id.
        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);

        mMSFController.cmdLaunchWebApp(extraParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean arg) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");

                // The connection callback may be null, so launch success is then only logged.
                if (null != connectionCallback) {
                    connectionCallback.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");

                if (null != connectionCallback) {
                    connectionCallback.onConnectionFailure(error);
                }
            }
        });
        // Returns true at once; the real outcome arrives later through connectionCallback.
        return true;
    }

    @Override
    public void setListener(@NonNull WebSocketMetricsListener listener) {
        mMSFController.setListener(listener);
    }
}
