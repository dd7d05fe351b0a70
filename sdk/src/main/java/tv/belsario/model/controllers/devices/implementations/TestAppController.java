// Controller of a test device (TestControllerFactory): a TV simulated in memory. Its controller
// type says whether it needs an app install, the properties its scanner gave (DiscoveredService)
// whether it needs pairing, whether the app is there and how long its answers take; pairing,
// installing and launching the app change its state as they would on a TV.
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.DiscoveredService;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class TestAppController extends DeviceController {

    private static final String LOG_TAG = TestAppController.class.getSimpleName();

    private static final long POLL_INTERVAL = 500;
    private static final int POLL_MAX_TRIES = 3 * 60 * 2;

    private boolean mIsPaired;
    /** Installed through the app store since the type was set. */
    private boolean mIsAppInstalled;
    private boolean mIsAppRunning;
    private boolean mIsAppStoreOpen;
    private Runnable mPendingInstall;

    public TestAppController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // There is no TV app to sync with: a client that never connects, which the device model
        // and the session read their state from once the simulated app runs.
        mSyncVideoClient = new DefaultSyncClient();
    }

    /** The simulated device's state starts over. */
    @Override
    public void setDeviceControllerType(DeviceControllerType deviceControllerType) {
        super.setDeviceControllerType(deviceControllerType);
        mIsPaired = false;
        mIsAppRunning = false;
        mIsAppStoreOpen = false;
        cancelPendingInstall();
        mIsAppInstalled = false;
    }

    /**
     * The properties of the device's service that carries them, read each time as the device's
     * services may still be arriving; a plain test device's when none does.
     */
    private DeviceControllerProperties getProperties() {
        for (ServiceInstance service : mDeviceInstance.mServices.values()) {
            if ((service instanceof DiscoveredService) && (null != ((DiscoveredService) service).mControllerProperties)) {
                return ((DiscoveredService) service).mControllerProperties;
            }
        }
        return DeviceControllerConfig.TEST_DEVICE.properties;
    }

    private boolean isInstalled() {
        return mIsAppInstalled || getProperties().mAppAvailable;
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    @Override
    public boolean requiresAppInstall() {
        DeviceControllerType type = getDeviceControllerType();
        return DeviceControllerType.TEST_DEVICE_WITH_NO_APP_INSTALL != type
                && DeviceControllerType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL != type
                && DeviceControllerType.CHROMECAST != type;
    }

    @Override
    public boolean requiresPairing() {
        return getProperties().mPairingEnabled;
    }

    @Override
    public boolean isGoogleCastController() {
        return DeviceControllerType.CHROMECAST == getDeviceControllerType();
    }

    //-------------------------------------------
    // Pairing: any PIN of the right number of digits is accepted
    //-------------------------------------------

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        answer(callback, !requiresPairing() || mIsPaired, 0);
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        if (!requiresPairing()) {
            answer(callback, true, 0);
            return;
        }
        mIsPaired = (null != pin) && pin.matches("[0-9]{" + getNumberOfPairingDigits() + "}");
        Logger.v(LOG_TAG, "Pairing with PIN " + pin + (mIsPaired ? " accepted" : " rejected"));
        answer(callback, mIsPaired, 0);
    }

    //-------------------------------------------
    // App: its status is told after the properties' app status delay
    //-------------------------------------------

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        answer(callback, isInstalled(), getProperties().mAppStatusDelay);
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        answer(callback, mIsAppRunning, getProperties().mAppStatusDelay);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        answer(callback, mIsAppRunning, getProperties().mAppStatusDelay);
    }

    /**
     * Fails when the device is not paired or the app not installed (if it must be); with reconnect,
     * only an app already running is accepted.
     */
    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionCallback callback) {
        final BelsarioError error;
        if (requiresPairing() && !mIsPaired) {
            error = BelsarioError.newError("COMMAND_FAILED", "Test device is not paired");
        } else if (requiresAppInstall() && !isInstalled()) {
            error = BelsarioError.newError("COMMAND_FAILED", "App is not installed on test device");
        } else if (reconnect && !mIsAppRunning) {
            error = BelsarioError.newError("APP_NOT_RUNNING", "App is not running");
        } else {
            error = null;
            mIsAppRunning = true;
            mIsAppStoreOpen = false;
        }

        Logger.v(LOG_TAG, "Launch app on " + mDeviceInstance.mFriendlyName + ": " + (null == error ? "running" : error));
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (null == error) {
                    callback.onConnectionSuccess();
                } else {
                    callback.onConnectionFailure(error);
                }
            }
        });
        return true;
    }

    //-------------------------------------------
    // App install: the store installs the app the properties' install delay after it is opened
    // or the install is confirmed
    //-------------------------------------------

    @Override
    public boolean canLaunchAppStore() {
        return true;
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        mIsAppRunning = false;
        mIsAppStoreOpen = true;
        if (!isInstalled() && null == mPendingInstall) {
            install(null);
        }
        answer(callback, true, 0);
    }

    /** Installs the app after the install delay, then answers the callback if any. */
    private void install(final ICommandCallback<Boolean> callback) {
        mPendingInstall = new Runnable() {
            @Override
            public void run() {
                mPendingInstall = null;
                mIsAppInstalled = true;
                Logger.v(LOG_TAG, "App installed on " + mDeviceInstance.mFriendlyName);
                if (null != callback) {
                    callback.onSuccess(true);
                }
            }
        };
        AsyncManager.runOnUIDelayed(mPendingInstall, getProperties().mInstallDelay);
    }

    @Override
    public boolean canConfirmAppInstall() {
        return true;
    }

    /** Confirming in the open store installs the app; the answer comes once it is installed. */
    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        if (!mIsAppStoreOpen) {
            callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "App store is not open"));
            return;
        }
        cancelPendingInstall();
        install(callback);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        cancelPendingInstall();
        mIsAppStoreOpen = false;
        answer(callback, true, 0);
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        poll(callback, 0);
    }

    private void poll(final ICommandCallback<Boolean> callback, final int tries) {
        if (isInstalled()) {
            callback.onSuccess(true);
            return;
        }
        if (tries >= POLL_MAX_TRIES) {
            callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for installed app availability"));
            return;
        }
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                poll(callback, tries + 1);
            }
        }, POLL_INTERVAL);
    }

    private void cancelPendingInstall() {
        if (null != mPendingInstall) {
            AsyncManager.cancelUIRunnable(mPendingInstall);
            mPendingInstall = null;
        }
    }

    private static void answer(final ICommandCallback<Boolean> callback, final boolean result, long delay) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        }, delay);
    }
}
