/*
 * Powers on a DeviceInstance by trying an infrared controller first and Wake-on-LAN second, then
 * polls until the device reports that it is on. cmdPowerOn starts a background loop through
 * AsyncManager that resends the power-on signal about once a second. cmdCancelPowerOn stops that
 * loop through the shared keepTrying flag and the stored Future. Results reach the callback from
 * the background thread.
 */
package tv.belsario.model.controllers.services.power;

import android.content.Context;

import java.util.concurrent.Future;

import tv.belsario.model.controllers.services.power.infrared.IRController;
import tv.belsario.model.controllers.services.power.wol.WakeOnLanController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * The power controller takes a portable DeviceInstance of any type and routes
 * to the appropriate controller (i.e. IR Blaster or WoL)
 */
public class PowerController
{

    private static final String LOG_TAG = PowerController.class.getSimpleName();

    // Controllers
    private IRController mIRController;
    private WakeOnLanController mWOLController;

    // Power-on task state
    Future mPowerOnFuture;
    boolean keepTrying = true;

    public PowerController(Context c)
    {
        mIRController = new IRController(c);
        mWOLController = new WakeOnLanController();
    }

    public boolean canPowerOn(DeviceInstance d)
    {
        // Because of short-circuit evaluation, Wake-on-LAN is consulted only when the IR
        // controller cannot power on this device type.
        boolean answer = mIRController
                .canBePoweredOn(d.getDeviceType())
                || mWOLController.canPowerOn(d);

        Logger.v(LOG_TAG, "canPowerOn for device with type=" + d.mFriendlyName
                + " =" + answer);

        return answer;
    }


    /**
     * Repeatedly attempts to power on the device until it is on, the attempt
     * fails, or the timeout elapses.
     *
     * @param timeout in milliseconds
     */
    public void cmdPowerOn(final DeviceInstance device, final int timeout, final ICommandCallback<Boolean> callback)
    {
        final long startTime = System.currentTimeMillis();

        // The flag is reset so that an earlier cancel does not stop this run; a second call shares
        // the same flag and overwrites mPowerOnFuture.
        keepTrying = true;

        mPowerOnFuture = AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                while (!device.isOn() && keepTrying)
                {
                    if (doPowerOn(device)) {
                        // Elapsed time is checked only after a successful signal; with a timeout
                        // of 2500 and instant signals, the checks at about 0, 1000 and 2000 ms
                        // pass, and the one near 3000 ms fails with EXCEEDED_TIMEOUT.
                        if (System.currentTimeMillis() - startTime > timeout) {
                            Logger.v(LOG_TAG, "onFailure");
                            callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Power on check timed out"));
                            return;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
                                return;
                            }
                        }
                    } else {

                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "DoPowerOn Failed"));
                        return;
                    }
                }
                // This is reached when the loop ends; if keepTrying was cleared before the device
                // came on, the run reports a cancellation instead of success.
                if (!device.isOn()) {
                    Logger.v(LOG_TAG, "onFailure");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Power on cancelled"));
                    return;
                }
                Logger.v(LOG_TAG, "onSuccess");

                callback.onSuccess(true);
            }
        });
    }

    public void cmdCancelPowerOn()
    {
        Logger.v(LOG_TAG, "cmdCancelPowerOn");

        // Clearing the flag stops the loop at its next check; cancel(true) also requests an
        // interrupt, which ends the run through the GENERIC_ERROR catch if it lands during the
        // sleep.
        keepTrying = false;

        if (null != mPowerOnFuture)
            mPowerOnFuture.cancel(true);
    }

    private boolean doPowerOn(DeviceInstance device)
    {
        Logger.v(LOG_TAG, "Calling doPowerOn ...");
        // The result says whether a power-on signal was sent, not whether the device is on;
        // Wake-on-LAN is tried only when the IR send returns false.
        return mIRController.powerOn(device.getDeviceType())
                || mWOLController.cmdPowerOn(device);
    }

}
