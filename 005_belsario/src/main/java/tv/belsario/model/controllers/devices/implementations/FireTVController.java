/*
 * Controls a Fire TV screen device. Checks of whether the app is running or installed, install
 * polling and app launches all go through one DIALController, built in the constructor from the
 * active screen config's DIAL name and the device's DIAL service. Opening the app store works
 * differently: WhisperPlay install discovery finds the remote install service whose name matches
 * this device, then installs the app by its store ID. launchApp first asks whether the app is
 * running, and launches it over DIAL only when it is not running and reconnect is false. Several
 * choices read flags under controllerInfo in the config JSON, and each flag has a default.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.content.Context;

import com.amazon.whisperplay.install.InstallDiscoveryController;
import com.amazon.whisperplay.install.RemoteInstallService;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class FireTVController extends DeviceController {
    private static final String LOG_TAG = FireTVController.class.getSimpleName();


    /**
     * Created once per controller, and every DIAL command this class sends goes through it.
     */
    private DIALController mDIALController;
    /**
     * canLaunchApp and the controllerInfo lookups use this reference, taken at construction.
     * launchAppStore instead reads the store ID from the device's current active config.
     */
    private ScreenDeviceConfig mScreenDeviceConfig;

    public FireTVController(DeviceInstance deviceInstance) {

        super(deviceInstance);
        mScreenDeviceConfig = deviceInstance.getActiveScreenDeviceConfig();
        String dialName = deviceInstance.getActiveScreenDeviceConfig().mDialName;
        // The cast requires the DIAL entry of the service map to be an SSDPServiceInstance. Any
        // other type throws ClassCastException here.
        SSDPServiceInstance dialService = (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialName, dialService);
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
        // Only this one app is checked, so "any app" comes down to isAppRunning.
        isAppRunning(callback);
    }


    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {
        // Reports success at once without contacting the device.
        callback.onSuccess(true);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {}

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdPollAppInstalled(callback);
    }

    @Override
    public boolean canLaunchApp() {
        String dialName = mScreenDeviceConfig.mDialName;
        // Launching needs a DIAL name, so a config with an empty mDialName makes this return
        // false.
        return !dialName.isEmpty();
    }


    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {


        // The running check comes first so that an app already on screen is reused rather than
        // relaunched. The cases are: if it is running, report success; if it is not running and
        // reconnect is true, report an APP_NOT_RUNNING failure; if it is not running and reconnect
        // is false, launch it over DIAL.
        isAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onConnectionSuccess();
                } else {
                    // If reconnect is true, then do not launch app
                    if (reconnect) {
                        BelsarioError error = BelsarioError.newError("APP_NOT_RUNNING", "Screen app is not running");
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

        // Returns true at once, before the running check ends. The real outcome reaches the caller
        // only through callback.
        return true;
    }


    /*******************************************
     * APP INSTALL - FIRE TV
     */

    @Override
    public boolean canLaunchAppStore() {
        // True when the config JSON has no controllerInfo.canLaunchAppStore entry.
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.canLaunchAppStore", true);
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store");

        Context context = BelsarioContext.getInstance().getApplicationContext();

        // A new discovery controller is made for each call. It is stopped once the matching device
        // is found or when discovery fails.
        final InstallDiscoveryController fireTVInstallDiscoveryController = new InstallDiscoveryController(context);
        InstallDiscoveryController.IInstallDiscoveryListener discoveryListener = new InstallDiscoveryController.IInstallDiscoveryListener() {
            @Override
            public void installServiceDiscovered(RemoteInstallService remoteInstallService) {

                Logger.d(LOG_TAG, "Found RemoteInstallService for:" + remoteInstallService.getName());

                // Services are matched to this device by friendly name, ignoring case. A service
                // with another name is only logged and discovery keeps running, so if no name ever
                // matches, callback is not called.
                if (mDeviceInstance.mFriendlyName.equalsIgnoreCase(remoteInstallService.getName())) {
                    // Discovery is stopped before the install request is sent.
                    fireTVInstallDiscoveryController.stop();

                    String appStoreID = mDeviceInstance.getActiveScreenDeviceConfig().mAppStoreId;

                    // The install by store ID runs asynchronously, and futureIsNow is called with
                    // its Future.
                    remoteInstallService.installByASIN(appStoreID).getAsync(new RemoteInstallService.FutureListener<Void>() {
                        @Override
                        public void futureIsNow(Future<Void> future) {
                            try {
                                // get() yields the install outcome. A failed install surfaces as
                                // ExecutionException and is passed on to notifyFailure.
                                future.get();
                                notifySuccess(callback);
                            }
                            catch (InterruptedException e) {
                                notifyFailure(callback, e);
                                Logger.e(LOG_TAG, "InterruptedException " + e.getMessage());
                            }
                            catch (ExecutionException e) {
                                notifyFailure(callback, e);
                                Logger.e(LOG_TAG, "ExecutionException: " + e.getMessage());
                            }
                        }
                    });
                }
            }

            @Override
            public void installServiceLost(RemoteInstallService remoteInstallService) {
                // The name stays empty when the lost service is null, so the log line never
                // dereferences null.
                String remoteInstallServiceName = "";
                if (null != remoteInstallService) {
                    remoteInstallServiceName = remoteInstallService.getName();
                }
                Logger.d(LOG_TAG, "Lost RemoteInstallService for:" + remoteInstallServiceName);
            }

            @Override
            public void discoveryFailure() {
                Logger.d(LOG_TAG, "Discovery failure");
                // Stops the search before reporting, so this controller is not left running after
                // a failure.
                fireTVInstallDiscoveryController.stop();
                notifyFailure(callback, new Exception("WhisperPlay Discovery failure"));
            }
        };

        fireTVInstallDiscoveryController.start(discoveryListener);
    }

    /**
     * Both notify helpers hand the callback to AsyncManager.runOnUI. Success and failure are
     * therefore delivered the same way, whatever thread the WhisperPlay listener ran on.
     */
    private void notifySuccess(final ICommandCallback<Boolean> callback) {
        Logger.d(LOG_TAG, "Launch app store success");
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(true);
            }
        });
    }

    private void notifyFailure(final ICommandCallback<Boolean> callback, final Exception e) {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // A null exception falls back to a fixed message. Otherwise the localized message
                // is wrapped in a GENERIC_ERROR.
                String errorString = null != e ? e.getLocalizedMessage() : "Unknown FireTV install discovery error";
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
            }
        });
    }

    private void launchAppWithDIAL(HashMap<String, String> params, final IAppConnectionController.IAppConnectionCallback callback) {
        // A null map is replaced so that the device id can still be added. A non-null map is
        // modified in place, so the caller's own map gains the deviceid entry.
        if (null == params) {
            params = new HashMap<String, String>();
        }
        // Pass the device id to the app
        params.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);

        // Verification is on unless the config sets controllerInfo.shouldVerifyAppLaunch to false.
        Boolean shouldVerifyAppLaunch = JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.shouldVerifyAppLaunch", true);

        if (!shouldVerifyAppLaunch) {
            Logger.v(LOG_TAG, "Launching app without verification");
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
        else {
            // The attempt limit comes from config and defaults to 30. It is passed straight to the
            // verifying DIAL launch.
            int appLaunchVerificationMaxAttempts = JSONReader.getInteger(mScreenDeviceConfig.mJson, "controllerInfo.appLaunchVerificationMaxAttempts", 30);
            Logger.v(LOG_TAG, "Launching app with verification (max attempts: " + appLaunchVerificationMaxAttempts + ")");
            mDIALController.cmdLaunchAppWithVerification(params, appLaunchVerificationMaxAttempts, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isLaunched) {
                    // Both branches report outcomes in the same way and differ only in which DIAL
                    // command they send.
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
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // A DEVICE_ID channel type in the layouts config gives a PubNub channel config created
        // with "device_id". Any other type keeps the default from the base class.
        LayoutsConfig.FireTVChannelType fireTVChannelType = BelsarioUi.getLayoutsConfig().getFireTVChannelType();
        if (LayoutsConfig.FireTVChannelType.DEVICE_ID == fireTVChannelType) {
            return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
        }

        return super.getDefaultSyncChannelConfig();
    }


}
