// Controller of a test device (TestControllerFactory): a TV simulated in memory. Its controller
// type says whether it needs pairing and an app install; pairing, installing and launching the
// app change its state as they would on a TV.
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class TestAppController extends DeviceController {

    private static final String LOG_TAG = TestAppController.class.getSimpleName();

    /** Time the simulated app store takes to install the app once asked. */
    private static final long INSTALL_DELAY = 1500;
    private static final long POLL_INTERVAL = 500;
    private static final int POLL_MAX_TRIES = 3 * 60 * 2;

    private boolean mIsPaired;
    private boolean mIsAppInstalled;
    private boolean mIsAppRunning;
    private boolean mIsAppStoreOpen;
    private Runnable mPendingInstall;

    public TestAppController(DeviceInstance deviceInstance) {
        super(deviceInstance);
    }

    /** The type decides the simulated device; its state starts over (app installed for a plain test device). */
    @Override
    public void setDeviceControllerType(DeviceControllerType deviceControllerType) {
        super.setDeviceControllerType(deviceControllerType);
        mIsPaired = false;
        mIsAppRunning = false;
        mIsAppStoreOpen = false;
        mIsAppInstalled = (DeviceControllerType.TEST_DEVICE == deviceControllerType)
                || (DeviceControllerType.CHROMECAST == deviceControllerType);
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
        DeviceControllerType type = getDeviceControllerType();
        return DeviceControllerType.TEST_DEVICE_PAIRING == type
                || DeviceControllerType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL == type;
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
        answer(callback, !requiresPairing() || mIsPaired);
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        if (!requiresPairing()) {
            answer(callback, true);
            return;
        }
        mIsPaired = (null != pin) && pin.matches("[0-9]{" + getNumberOfPairingDigits() + "}");
        Logger.v(LOG_TAG, "Pairing with PIN " + pin + (mIsPaired ? " accepted" : " rejected"));
        answer(callback, mIsPaired);
    }

    //-------------------------------------------
    // App
    //-------------------------------------------

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        answer(callback, mIsAppInstalled);
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        answer(callback, mIsAppRunning);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        answer(callback, mIsAppRunning);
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
        } else if (requiresAppInstall() && !mIsAppInstalled) {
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
    // App install: the store installs the app INSTALL_DELAY ms after it is opened
    //-------------------------------------------

    @Override
    public boolean canLaunchAppStore() {
        return true;
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        mIsAppRunning = false;
        mIsAppStoreOpen = true;
        if (!mIsAppInstalled && null == mPendingInstall) {
            mPendingInstall = new Runnable() {
                @Override
                public void run() {
                    mPendingInstall = null;
                    mIsAppInstalled = true;
                    Logger.v(LOG_TAG, "App installed on " + mDeviceInstance.mFriendlyName);
                }
            };
            AsyncManager.runOnUIDelayed(mPendingInstall, INSTALL_DELAY);
        }
        answer(callback, true);
    }

    @Override
    public boolean canConfirmAppInstall() {
        return true;
    }

    /** Confirming in the open store installs the app at once. */
    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        if (!mIsAppStoreOpen) {
            callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "App store is not open"));
            return;
        }
        cancelPendingInstall();
        mIsAppInstalled = true;
        answer(callback, true);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        cancelPendingInstall();
        mIsAppStoreOpen = false;
        answer(callback, true);
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        poll(callback, 0);
    }

    private void poll(final ICommandCallback<Boolean> callback, final int tries) {
        if (mIsAppInstalled) {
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

    private static void answer(final ICommandCallback<Boolean> callback, final boolean result) {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }
}
