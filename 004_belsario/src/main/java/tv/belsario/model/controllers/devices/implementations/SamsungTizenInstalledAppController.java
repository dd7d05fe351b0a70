/*
 * Controls a Samsung Tizen TV running an installed app, through an MSFController built from the
 * app store id and the device's SAMSUNG_MSF service. launchApp first asks whether the app is
 * already running. If it is, success is reported at once. If it is not, the request fails with
 * APP_NOT_RUNNING when beforeExit is set, and otherwise launch() starts the app; a failed state
 * check also leads to launch(). launch() reports to mConnectionCallback, which launchApp stores
 * first, so results go to the most recent caller. App store launch and install polling go to the
 * MSF controller, while confirm and cancel do nothing.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.NonNull;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.samsungmsf.MSFController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SamsungTizenInstalledAppController extends DeviceController implements WebSocketMetricsSubscriber {

    private static final String LOG_TAG = tv.belsario.model.controllers.devices.implementations.SamsungTizenInstalledAppController.class.getSimpleName();

    /**
     * Shared by every command in this class and the only path to the TV.
     */
    private MSFController mMSFController;
    /**
     * Set by each launchApp call and read asynchronously by launch(), so a later launchApp
     * replaces the target of a pending launch result.
     */
    private IAppConnectionController.IAppConnectionCallback mConnectionCallback;

    private ScreenDeviceConfig mScreenDeviceConfig;

    public SamsungTizenInstalledAppController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        mScreenDeviceConfig = deviceInstance.getDeviceType().getDeviceConfig();
        String appNumber = deviceInstance.getDeviceType().getDeviceConfig().mAppStoreId;
        mMSFController = new MSFController(appNumber, (MSFServiceInstance)deviceInstance.mServices.get(ServiceType.SAMSUNG_MSF));
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> cb) {
        mMSFController.cmdIsInstalledAppRunning(cb);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> cb) {
        mMSFController.cmdIsAppAvailable(cb);
    }

    /**
     * Installed apps knowledge
     */

    @Override
    public boolean canLaunchAppStore() {
        // Reads "controllerInfo.canLaunchAppStore" from the device config JSON, with true as the
        // fallback value.
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.canLaunchAppStore", true);
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> cb) {
        mMSFController.cmdLaunchAppStore(cb);
    }

    @Override
    public boolean canConfirmAppInstall() {
        // Always false, consistent with confirmAppInstall doing nothing.
        return false;
    }

    /**
     * cb is never invoked, so a caller waiting on it gets no answer.
     */
    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> cb) {
        // NOP
        return;
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> cb) {
        Logger.v(LOG_TAG, "Polling for app install success");
        mMSFController.cmdPollAppInstalled(cb);
    }

    /**
     * Like confirmAppInstall, this never calls cb.
     */
    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> cb) {
        // NOP
        return;
    }

    /**
     * Connection
     */

    private void launch(final HashMap<String, String> params) {
        // The result goes to the stored mConnectionCallback rather than a parameter, so launchApp
        // must have set it beforehand. Null is tolerated.
        mMSFController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean arg) {
                Logger.v(LOG_TAG, "App launch successful");

                if (null != mConnectionCallback) {
                    mConnectionCallback.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "App launch failed");

                if (null != mConnectionCallback) {
                    mConnectionCallback.onConnectionFailure(error);
                }
            }
        });
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, final boolean beforeExit, final IAppConnectionController.IAppConnectionCallback connectionCallback) {
        // Must be stored before any path can reach launch(), which reads this field.
        mConnectionCallback = connectionCallback;

        // A null map is replaced by a new one. Otherwise the caller's own map is changed:
        // "deviceid" is added or overwritten.
        if (null == params) {
            params = new HashMap<>();
        }
        params.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);

        // params is reassigned above, so the anonymous callback needs this effectively final copy.
        final HashMap<String, String> finalParams = params;
        mMSFController.cmdIsInstalledAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    Logger.v(LOG_TAG, "App already running");
                    // This path uses the connectionCallback parameter with no null check, so it
                    // must be non-null whenever the app is already running.
                    connectionCallback.onConnectionSuccess();
                } else {
                    // With beforeExit set, an app that is not running is reported as failed and is
                    // not started.
                    if (beforeExit) {
                        connectionCallback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                    } else {
                        Logger.v(LOG_TAG, "App is not running, launching it...");
                        launch(finalParams);
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failed state check is treated as "not running" and leads to a launch even when
                // beforeExit is set.
                Logger.v(LOG_TAG, "Failure on app state check, launching it...");
                launch(finalParams);
            }
        });
        // Returns true before the running check completes; the outcome comes through the
        // callbacks.
        return true;
    }

    @Override
    public void setListener(@NonNull WebSocketMetricsListener listener) {
        mMSFController.setListener(listener);
    }
}
