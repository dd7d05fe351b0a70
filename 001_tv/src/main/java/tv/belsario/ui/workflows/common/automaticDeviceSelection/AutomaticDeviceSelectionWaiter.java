/*
 * Waits, up to a timeout, until the device cache holds a device that satisfies the callback's
 * selection policy, then reports once through onDeviceReady on the UI thread. startWaiting
 * schedules the timeout and listens for cache-change broadcasts. Each broadcast, plus one initial
 * check, re-evaluates the policy. A match, a None policy with any allowed device, or the timeout
 * ends the wait via finishWithDevice. finishWithDevice cancels the timeout and unregisters the
 * receiver before posting the result. stopWaiting abandons the wait without any callback.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class AutomaticDeviceSelectionWaiter {

    private static final String LOG_TAG = "AutomaticDeviceSelectionWaiter";
    /**
     * Handle to the pending timeout, kept so that a match or an outside stop can cancel it.
     */
    private Future<?> timeoutTask;
    private DeviceSelectionCallback callback;

    public AutomaticDeviceSelectionWaiter(DeviceSelectionCallback callback) {
        this.callback = callback;
    }

    private void scheduleTimeout(Long discoveryTimeout) {
        // If this fires before any match, the callback receives null.
        timeoutTask = AsyncManager.scheduleTask(new Runnable() {
            @Override
            public void run() {
                finishWithoutDevice();
            }
        }, discoveryTimeout, TimeUnit.SECONDS);
    }

    private void registerDeviceChangeReceiver() {
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).
                registerReceiver(deviceChangeReceiver,
                        new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

        // Checks at once so that devices discovered before registration count without waiting for
        // the next broadcast.
        checkDevices();
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            // Passing true allows the task to be interrupted if it is already running.
            timeoutTask.cancel(true);
        }
    }

    private void unregisterDeviceChangeReceiver() {
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                .unregisterReceiver(deviceChangeReceiver);
    }

    private void checkDevices() {
        Logger.d(LOG_TAG, "onDeviceChange Called");
        // Need atleast one discovered device to consider waiting on some policy
        List<DeviceInstance> devices = DeviceCache.getInstance().getAllowedDeviceList();
        // An empty allowed list never ends the wait; it continues until a device appears or the
        // timeout fires.
        if (devices.size() == 0) {
            return;
        }

        AutomaticDeviceSelectionState deviceSelectionState = callback.getSelectionState();

        // With no policy, any allowed device is enough to stop waiting, but no particular device
        // is reported.
        if (deviceSelectionState.policy() == AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None) {
            Logger.v(LOG_TAG, "invoke finishWaiting as we got one allowed device when policy is set to None");
            finishWithoutDevice();
        } else {
            deviceSelectionState.doAutomaticDeviceSelection();
            // No match yet keeps the receiver and timeout active, so the next cache change tries
            // again.
            if (deviceSelectionState.getAutomaticallySelectedDeviceInstance() == null) {
                Logger.v(LOG_TAG, "device not found based on the set policy, wait for the next device");
            } else {
                Logger.v(LOG_TAG, "invoke finishWaiting as the device found for the specified policy");
                finishWithDevice(deviceSelectionState.getAutomaticallySelectedDeviceInstance());
            }
        }
    }

    private void finishWithoutDevice() {
        finishWithDevice(null);
    }

    private void finishWithDevice(final DeviceInstance deviceInstance) {
        // Stopping first means neither the timeout nor a later broadcast can produce a second
        // result.
        stopWaiting();
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Read when the posted task runs on the UI thread, and skipped if null.
                DeviceSelectionCallback currentCallback = callback;
                if (currentCallback != null) {
                    currentCallback.onDeviceReady(deviceInstance);
                }
            }
        });
    }

    private BroadcastReceiver deviceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
            checkDevices();
        }
    };

    public void startWaiting(Long discoveryTimeout) {
        // The timeout is scheduled before registering because registration checks devices at once
        // and may finish immediately. Finishing calls cancelTimeout, which can only cancel a task
        // that already exists.
        scheduleTimeout(discoveryTimeout);
        registerDeviceChangeReceiver();
    }

    public void stopWaiting() {
        cancelTimeout();
        unregisterDeviceChangeReceiver();
    }
}
