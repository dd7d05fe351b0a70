/*
 * Extends the current-device model so that the screen device it last connected to is reconnected
 * automatically when the device cache reports that device again. Each cache-change intent is
 * resolved to an allowed device by its ID extra and passed to checkAndReconnect. That method
 * connects only when the model is idle and no entry point workflow is active. A state change to
 * SCREEN_CONNECTED records the device in mLastUsedDeviceManager, and a user-invoked disconnect or
 * a reconnect attempt clears it. All of this is skipped while the UI config turns sync reconnect
 * off.
 */
package tv.belsario.model.session.device;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.UiWorkflowManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.Logger;

/**
 * ReconnectingDeviceModel adds on top of regular DeviceModel by adding the
 * ability to remember previously connected device, and automatically attempt
 * reconnection when the device is discovered again.
 */
public class ReconnectingDeviceModel extends CurrentDeviceModel {

	/**
	 * Holds the remembered device shared by the connect, disconnect and cache-event paths below.
	 */
	private LastUsedDeviceManager mLastUsedDeviceManager = new LastUsedDeviceManager();

	@Override
    protected void onDeviceCachedChangedEvent(Intent data) {
        // Base handling runs first, so the reconnection check sees the state it leaves.
        super.onDeviceCachedChangedEvent(data);

        DeviceInstance deviceInstance = getDeviceFromIntent(data);

        Logger.v("CurrentDeviceModel", String.format("Received DEVICECACHE update: %s", (null != deviceInstance ?
                deviceInstance.mFriendlyName : "null")));

        if (null != deviceInstance) {
            checkAndReconnect(deviceInstance);
        }

    }

    @Override
    public boolean setStateAndDevice(DeviceState newDeviceState, DeviceInstance newDevice) {

        boolean didChange = super.setStateAndDevice(newDeviceState, newDevice);

        // An unchanged state or device records nothing and passes the base result through.
        if (!didChange) {
            return didChange;
        }

        if (!isReconnectionEnabled()) {
            return true;
        }

        /////
        // Now, update our cache of the last device we're interacting with
        /////
        if (newDeviceState == DeviceState.SCREEN_CONNECTED) {
            // Only a screen connection is remembered; for example, PHONE_CONNECTED leaves the
            // earlier remembered device in place.
            mLastUsedDeviceManager.add(newDevice);
        }

        return true;

    }

    private DeviceInstance getDeviceFromIntent(Intent data) {

        // A missing intent or missing extras fall back to an empty bundle, so the lookup below
        // runs without null checks.
        Bundle extras = (null != data && null != data.getExtras()) ?
                data.getExtras() : new Bundle();

        String deviceCacheDeviceID = extras.containsKey("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID") ?
                extras.getString("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID") : "";

        DeviceInstance matchingDevice = null;

        List<DeviceInstance> deviceInstanceList = DeviceCache.getInstance().getAllowedDeviceList();

        if (null == deviceInstanceList || deviceInstanceList.isEmpty()) {
            return matchingDevice;
        }

        // The scan does not stop at a match, so if several allowed devices share the ID the last
        // one wins; no match returns null.
        for (DeviceInstance deviceInstance : DeviceCache.getInstance().getAllowedDeviceList()) {
            if (deviceInstance.mBelsarioUniqueDeviceID.equals(deviceCacheDeviceID)) {
                matchingDevice = deviceInstance;
            }
        }

        return matchingDevice;

    }

    //-----------------------------------------------------------------------
    //
    // Overridden methods
    //
    //-----------------------------------------------------------------------

    @Override
    protected void disconnect(boolean shouldRetryConnectionNow, String reason) {

        super.disconnect(shouldRetryConnectionNow, reason);

        if (!isReconnectionEnabled()) {
            return;
        }

        // User explicitly wants to disconnect, so forget the last used device
        if ("USER_INVOKED_DISCONNECT".equalsIgnoreCase(reason)) {
            mLastUsedDeviceManager.remove();
        }

    }

    //-----------------------------------------------------------------------
    //
    // Reconnection methods
    //
    //-----------------------------------------------------------------------

    private void checkAndReconnect(DeviceInstance onDevice) {

        if (!isReconnectionEnabled()) {
            return;
        }

        if (!onDevice.isOn()) {
            return;
        }

        // Reconnects only from an idle model: the selected device must be null or the local
        // device, and the state must be DISCONNECTED or PHONE_CONNECTED; a selected remote screen,
        // for example, skips the attempt.
        if ((null != getSelectedDevice() && !DeviceInstance.getLocalDevice().equals(getSelectedDevice()))
                || (getSelectedDeviceState() != DeviceState.DISCONNECTED && getSelectedDeviceState() != DeviceState.PHONE_CONNECTED)) {

            Logger.i("CurrentDeviceModel", String.format("SKIPPING RECONNECTION check: not in right state - %s",
                    (null != onDevice ? onDevice.mFriendlyName : "null")));
            return;

        }

        // If EntryPointManager is in started or paused state, then return
        UiWorkflowManager workflowManager = BelsarioUi.getWorkflowManager();

        if (null != workflowManager) {
            EntryPointManager entryPointManager = workflowManager.getLastCreatedEntryPointManager();
            if (null != entryPointManager &&
                    entryPointManager.isStateStartedOrPausedOrStopped()) {
                Logger.i("CurrentDeviceModel", "SKIPPING RECONNECTION check: entryPointManager is in Started or Paused or Stopped state");
                return;
            }
        }

        if (mLastUsedDeviceManager.isLastUsedDevice(onDevice)) {

            Logger.i("CurrentDeviceModel", String.format("RECONNECTING with device %s",
                    (null != onDevice ? onDevice.mFriendlyName : "null")));

            // Clearing first means the device is remembered again only when setStateAndDevice
            // later reports SCREEN_CONNECTED.
            mLastUsedDeviceManager.remove();
            select(onDevice);
            launchAndConnect(onDevice, true);

        } else {

            Logger.v("CurrentDeviceModel", String.format("Not last used device %s",
                    (null != onDevice ? onDevice.mFriendlyName : "null")));

        }

    }

    private boolean isReconnectionEnabled() {

        // Read on every call, so a config change applies to the next event.
        return UiConfigManager.getInstance().shouldSyncReconnect();

    }

}
