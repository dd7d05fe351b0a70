/*
 * Tracks the selected playback device, the phone or a screen, and its connection state, and routes
 * nearly every change through setStateAndDevice. That method drops out-of-order updates, clears
 * the device on DISCONNECTED, notifies CurrentVideoModel, posts a state-changed local broadcast to
 * the UI thread, and falls back to the local phone device when a screen connection drops. The
 * launch methods set SCREEN_APP_LAUNCH_STARTED and hand a callback to the device's controller. Its
 * progress, success, failure and disconnection events become states only while that device is
 * still the selected one. A device-cache receiver clears the selection when the allowed list
 * becomes empty.
 */
package tv.belsario.model.session.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.Constants;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.smartHandoff.SmartHandoffDeviceInstance;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CurrentDeviceModel  {

	// ----------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------

	public enum DeviceState {

		// NOTE: The upper bits hold the "main" state and the lower 16 bits the sub-states;
		// every screen connecting state carries the 0x80000 flag.
		
		NONE( 0x0000000),
		/**
		 * The main states 0x10000 to 0x40000 never set the 0x80000 bit, so none of them counts as
		 * connecting.
		 */
		DISCONNECTED(0x10000),
		PHONE_CONNECTED( 0x20000),
		SCREEN_APP_LAUNCH_COMPLETED(0x30000),
		SCREEN_CONNECTED(0x40000),
		/**
		 * SCREEN_SELECTED is 0x80000 with no sub-bit, so isSelectedDeviceConnecting reports it as
		 * connecting, yet setStateAndDevice's first guard exempts it so a screen can be selected
		 * from a disconnected or phone state.
		 */
		SCREEN_SELECTED( 0x80000 | 0x00000),
		SCREEN_POWER_ON_STARTED(  0x80000 | 0x00001),
		SCREEN_PAIRING_STARTED( 0x80000 | 0x00002),
		/**
		 * Worked value: 0x80000 | 0x00004 = 0x80004, and 0x80004 & 0x80000 is non-zero, so this
		 * state tests as connecting.
		 */
		SCREEN_INSTALL_STARTED( 0x80000 | 0x00004),
		SCREEN_CONNECTION_STARTED( 0x80000 | 0x00008),
		SCREEN_APP_LAUNCH_STARTED(0x80000 | 0x00010);

		private static final int DEVICE_STATE_SCREEN_CONNECTING_MASK = 0x80000;

		private int value;

		private DeviceState(int value) {
			this.value = (int)value;
		}

		public int getValue() {
			return value;
		}
	}
	
	// ----------------------------------------------------------------
	// Members
	// ----------------------------------------------------------------

	public final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Written only by preSelect and cleared by select, both deselect overloads and clearPreSelect;
	 * setting it changes no state and sends no broadcast.
	 */
	private DeviceInstance preSelectedDevice = null;
	/**
	 * Nulled whenever setStateAndDevice accepts DISCONNECTED, whatever instance the caller passed.
	 */
	private DeviceInstance selectedDevice = null;
	/**
	 * Starts at DISCONNECTED, not NONE; NONE serves only as the placeholder previous state inside
	 * setStateAndDevice.
	 */
	private DeviceState selectedDeviceState = DeviceState.DISCONNECTED;
	
	/**
	 * Public and written from several places: set when a launch starts, true only for a reconnect;
	 * cleared by the connect and deeplink callbacks and by disconnect.
	 */
	public boolean isReconnectionInProgress = false;
	private boolean didReconnect = false;
	/**
	 * Set on the first accepted move to SCREEN_CONNECTED and never cleared here; it gates the
	 * phone fallback in setStateAndDevice.
	 */
	private boolean didScreenConnectAtleastOnce = false;
	
	// ----------------------------------------------------------------
	// Constructor(s)
	// ----------------------------------------------------------------

	public CurrentDeviceModel() {
		
		this.preSelectedDevice = null;
		this.selectedDevice = null;
		this.selectedDeviceState = DeviceState.DISCONNECTED;
		
		// Needs BelsarioContext to already hold an application context when the model is built;
		// the receiver gets only in-process broadcasts.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext());

		// we also want to know if device cache wiped out from under us
		BroadcastReceiver deviceCacheChangedReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{
				CurrentDeviceModel.this.onDeviceCachedChangedEvent(intent);
			}
		};

		// Only the allowed-devices action is registered, so changes to the found-devices list
		// never reach this model.
		localBroadcastManager.registerReceiver(deviceCacheChangedReceiver, new IntentFilter(Constants.INTENT_DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT));

	}
		
	// ----------------------------------------------------------------
	// Protected methods
	// ----------------------------------------------------------------

	protected void onDeviceCachedChangedEvent(Intent intent) {
		// An empty device cache is treated as a WiFi change: drop the current device
		List<DeviceInstance> devices = DeviceCache.getInstance().getAllowedDeviceList();
		// A non-empty list is ignored, even one that no longer contains the selected device.
		if (devices.isEmpty())
		{
			Logger.d(LOG_TAG, "Got device cache update with 0 devices -- cleaning up");
			if (null != this.selectedDevice)	{
				// disconnect acts only from SCREEN_CONNECTED, and there it moves to DISCONNECTED,
				// which triggers the fallback to PHONE_CONNECTED with the local device. The next
				// call then moves that phone state to DISCONNECTED with a null device, since a
				// null instance passes the second guard, so the end state is DISCONNECTED with no
				// device.
				this.disconnect(false, "WIFI_CHANGED");
			}
			this.setStateAndDevice(DeviceState.DISCONNECTED, null);
		}
	}

	/**
	 * Returns false only when one of the two guards drops the update; an update that changes
	 * nothing still returns true but logs, notifies and broadcasts nothing.
	 */
	public boolean setStateAndDevice(DeviceState deviceState, final DeviceInstance deviceInstance) {

		// IGNORE: If this is doing a connect and selectedDevice is disconnected/phone connected -- incorrect state

		if ((deviceState.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0
				 && deviceState != DeviceState.SCREEN_SELECTED
				 && (selectedDeviceState == DeviceState.DISCONNECTED || selectedDeviceState == DeviceState.PHONE_CONNECTED))
		{
			Logger.w(LOG_TAG, "Got connecting state when disconnected (IGNORED)");
			return false;
		}

		// IGNORE: If we are trying to set the device state to disconnected from a device that is different
		// than the connected device.

		if (null != deviceInstance
			 && null != selectedDevice
			 && !deviceInstance.equals(selectedDevice)
			 && selectedDeviceState == DeviceState.PHONE_CONNECTED
			 && deviceState == DeviceState.DISCONNECTED)
		{
			Logger.w(LOG_TAG, "Got disconnected from device1 when connected to device2 (IGNORED)");
			return false;
		}

		// Stays NONE unless a real change happens, so the fallback check below can only match a
		// transition made in this call.
		DeviceState previousSelectedDeviceState = DeviceState.NONE;
		
		// Devices are compared by reference here, so a distinct but equal instance still counts as
		// a change.
		if (selectedDeviceState != deviceState || selectedDevice != deviceInstance)
		{		
			Logger.d(LOG_TAG, String.format("Changing state (for device) from %s (%s) => %s (%s)",
				selectedDeviceState.name(),
				selectedDevice != null ? selectedDevice.mFriendlyName : "NULL",
				deviceState.name(),
				deviceInstance != null ? deviceInstance.mFriendlyName : "NULL"));

			previousSelectedDeviceState = selectedDeviceState;

			if (deviceState == DeviceState.DISCONNECTED) {
				selectedDevice = null;
			}
			else {
				selectedDevice = deviceInstance;
			}

			selectedDeviceState = deviceState;

			// Any change to a state other than SCREEN_CONNECTED clears didReconnect. The progress
			// callbacks set the flag after their move to SCREEN_CONNECTION_STARTED, so it survives.
			if (selectedDeviceState != DeviceState.SCREEN_CONNECTED) {
				didReconnect = false;
			}

			// The video model is told synchronously, before the broadcast is even queued.
			CurrentVideoModel.getInstance().onConnectedDeviceStateChange();

			Logger.d(LOG_TAG, this.getDebugDescription());

			// The broadcast is posted to the UI thread and carries no extras, so receivers read
			// the current getters and may see a later state than the one that triggered it.
			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext());
					Intent intent = new Intent(Constants.INTENT_SELECTED_DEVICE_STATE_CHANGED_EVENT);
					localBroadcastManager.sendBroadcast(intent);
				}
			});

			// When a screen connection drops, fall back to the phone

			if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
				didScreenConnectAtleastOnce = true;
			}

			// The fallback recursion is itself an accepted change, so it sends a second broadcast,
			// and it completes before the smart play count is reset.
			if (selectedDeviceState == DeviceState.DISCONNECTED &&
					previousSelectedDeviceState == DeviceState.SCREEN_CONNECTED &&
					didScreenConnectAtleastOnce){

				setStateAndDevice(DeviceState.PHONE_CONNECTED, DeviceInstance.getLocalDevice());

				// Reset smart play count
				SmartPlayChecker smartPlayChecker = new SmartPlayChecker();
				smartPlayChecker.resetSmartPlayCount();
			}
		}
		return true;
	}

	/**
	 * Assigns the state directly with no guards, no device clearing, no video-model notice and no
	 * broadcast, and leaves didScreenConnectAtleastOnce untouched even for SCREEN_CONNECTED.
	 */
	public void setSelectedDeviceState(DeviceState deviceState) {
		Logger.d(LOG_TAG, String.format("Changing state for device (%s) from %s => %s",
				selectedDevice != null ? selectedDevice.mFriendlyName : "NULL",
				selectedDeviceState.name(), deviceState.name()));

		selectedDeviceState = deviceState;
	}

	public DeviceState getSelectedDeviceState() {
		return selectedDeviceState;
	}

	public boolean isSelectedDeviceConnecting() {
		return (selectedDeviceState.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK)  != 0;
	}

	public boolean isSelectedDeviceConnectingOrConnected() {
		return this.isSelectedDeviceConnecting() || (selectedDeviceState  == DeviceState.SCREEN_CONNECTED);
	}

	/**
	 * Returns null during every connecting state even though selectedDevice is already set then;
	 * only SCREEN_CONNECTED and PHONE_CONNECTED expose it.
	 */
	public DeviceInstance getConnectedDevice() {
		if (selectedDeviceState == DeviceState.SCREEN_CONNECTED || selectedDeviceState == DeviceState.PHONE_CONNECTED){
			return selectedDevice;
		}
		return null;
	}

	public DeviceInstance getConnectedScreenDevice() {
		if (selectedDeviceState == DeviceState.SCREEN_CONNECTED){
			return selectedDevice;
		}
		return null;
	}

	/**
	 * Decided by state alone, not by checking the instance against the local device.
	 */
	public boolean isLocalDeviceSelected() {
		return  selectedDeviceState == DeviceState.PHONE_CONNECTED;
	}
	
	public void preSelect(final DeviceInstance deviceInstance) {
		preSelectedDevice = deviceInstance;
	}

	public DeviceInstance getPreSelectedDevice() {
		return preSelectedDevice;
	}

	public void clearPreSelect() {
		this.preSelectedDevice = null;
	}
	
	/**
	 * Switching to a different instance first deselects the old one with the stop-video flag set.
	 * The local device is recognised by reference to DeviceInstance.getLocalDevice(), and any
	 * other instance becomes SCREEN_SELECTED.
	 */
	public void select(DeviceInstance deviceInstance) {
		preSelectedDevice = null;

		if (null != selectedDevice && deviceInstance != selectedDevice)
		{
			deselect();
		}
		
		if (deviceInstance == DeviceInstance.getLocalDevice()) {
			setStateAndDevice(DeviceState.PHONE_CONNECTED, deviceInstance);
		}
		else {
			setStateAndDevice(DeviceState.SCREEN_SELECTED, deviceInstance);
		}
	}

	public DeviceInstance getSelectedDevice() {
		return selectedDevice;
	}

	public void deselect()
	{
		deselect(true);
	}

	public void deselect(boolean isStopVideoToTV)
	{
		preSelectedDevice = null;
		
		// Captured first because disconnect and setStateAndDevice null selectedDevice.
		DeviceInstance currentSelectedDeviceInstance = selectedDevice;

		if (null != currentSelectedDeviceInstance) {			
			disconnect(isStopVideoToTV, "USER_INVOKED_DISCONNECT");
		}
		
		// Trace from SCREEN_CONNECTED: disconnect has already fallen back to PHONE_CONNECTED with
		// the local device, so this DISCONNECTED for the old screen hits the second guard and is
		// dropped, leaving the phone selected. From a connecting state the same call disconnects
		// outright.
		setStateAndDevice(DeviceState.DISCONNECTED, currentSelectedDeviceInstance);
		
		// Runs even if the state change above was dropped, using the captured instance.
		cleanupSmartHandoffDevice(currentSelectedDeviceInstance);
	}

	/**
	 * The device must be non-null, since equals is called on it. The duplicate check covers only
	 * SCREEN_APP_LAUNCH_STARTED for the same device.
	 */
	public void launch(final DeviceInstance device) {

		// IGNORE: Logic for "Duplicate launchAndConnect detected. Ignoring ..." - won't start a new connection attempt
		if (device.equals(selectedDevice)
				&& selectedDeviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED) {
			Logger.w(LOG_TAG, "Duplicate launchAndConnect detected. Ignoring ...");
			return;
		}

		// Set before the controller check, so with no controller the model stays in
		// SCREEN_APP_LAUNCH_STARTED with no callback to move it on.
		setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, device);

		if (null == device.mDeviceController) {
			Logger.w(LOG_TAG, "Trying to launch with an invalid device!");
			return;
		}

		// This path ends in SCREEN_APP_LAUNCH_COMPLETED, not SCREEN_CONNECTED, and never touches
		// the reconnection flags. Each callback acts only if the device is still selected, so
		// events from an abandoned attempt leave the state alone.
		device.mDeviceController.launchApp(null, false, new IAppConnectionController.IAppConnectionCallback() {

			@Override
			public void onProgressUpdate(int status, String tag, int statusCode) {
				Logger.d(LOG_TAG, "In launch progressUpdate " + device.mFriendlyName);

				if (device.equals(selectedDevice)) {
					// Passing the same instance in the same state is a no-op, so repeated progress
					// events do not rebroadcast.
					setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, selectedDevice);
				} else {
					Logger.d(LOG_TAG, "Ignored launch progress update callback");
				}
			}

			@Override
			public void onConnectionSuccess() {
				Logger.d(LOG_TAG, "In launch success " + device.mFriendlyName);
				if (device.equals(selectedDevice)) {
					setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_COMPLETED, device);
				} else {
					Logger.d(LOG_TAG, "Ignored launch success callback");
				}
			}

			@Override
			public void onConnectionFailure(BelsarioError belsarioError) {
				Logger.d(LOG_TAG, "In launch failure " + device.mFriendlyName);
				if (device.equals(selectedDevice)) {
					// A null device bypasses the second guard, so this DISCONNECTED is always
					// applied.
					setStateAndDevice(DeviceState.DISCONNECTED, null);
				} else {
					Logger.d(LOG_TAG, "Ignored launch failure callback");
				}
			}

			@Override
			public void onDisconnection(BelsarioError belsarioError) {
				Logger.d(LOG_TAG, "In launch disconnection " + device.mFriendlyName);
				if (device.equals(selectedDevice)) {
					setStateAndDevice(DeviceState.DISCONNECTED, null);
				} else {
					Logger.d(LOG_TAG, "Ignored launch disconnection callback");
				}
			}
		});
	}

	public void launchAndDeeplink(final DeviceInstance device) {
		launchAndDeeplink(device, false);
	}

	/**
	 * With reconnect true the current device is not deselected first, so an existing selection
	 * stays while the controller reconnects. The duplicate check also covers
	 * SCREEN_CONNECTION_STARTED.
	 */
	public void launchAndDeeplink(final DeviceInstance device, final boolean reconnect) {

		// Switching to a different device deselects the current one first (unless reconnecting)
		if (!reconnect && null != selectedDevice && !device.equals(selectedDevice)) {
			deselect();
		}

		// IGNORE: Logic for "Duplicate launchAndConnect detected. Ignoring ..." - won't start a new connection attempt
		if (null != selectedDevice && device.equals(selectedDevice)
				&& (selectedDeviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED || selectedDeviceState == DeviceState.SCREEN_CONNECTION_STARTED)) {
			Logger.w(LOG_TAG, "Duplicate launchAndConnect detected. Ignoring ...");
			return;
		}

		setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, device);

		if (null != device && null != device.mDeviceController)
		{
			// Mirrors the reconnect argument; the value is set before the controller call so it
			// already holds when the first callback fires.
			if(reconnect) {
				isReconnectionInProgress = true;
			}else{
				isReconnectionInProgress = false;
			}

			device.mDeviceController.launchAndDeeplink(null, reconnect, new IAppConnectionController.IAppConnectionCallback() {
				@Override
				public void onProgressUpdate(int status, String tag, int statusCode)
				{
					Logger.d(LOG_TAG, "In connection progressUpdate " + device.mFriendlyName);
					if (device.equals(selectedDevice)) {
						setStateAndDevice(DeviceState.SCREEN_CONNECTION_STARTED, selectedDevice);
						if(reconnect) {
							// After the first progress event, later events leave the state
							// unchanged and skip the clearing step, so the flag stays set until a
							// different non-SCREEN_CONNECTED state is reached.
							didReconnect = true;
						}
					} else {
						Logger.d(LOG_TAG, "Ignored connection progress update callback");
					}
				}

				@Override
				public void onConnectionSuccess()
				{
					Logger.d(LOG_TAG, "In connectionSuccess " + device.mFriendlyName);

					// Cleared before the selected-device check, so even a callback from an
					// abandoned attempt resets the flag.
					isReconnectionInProgress = false;

					if (device.equals(selectedDevice)) {
						setStateAndDevice(DeviceState.SCREEN_CONNECTED, device);
					} else {
						Logger.d(LOG_TAG, "Ignored connection success callback");
					}
				}

				@Override
				public void onConnectionFailure(BelsarioError belsarioError)
				{
					Logger.d(LOG_TAG, "In connectionFailure " + device.mFriendlyName);

					isReconnectionInProgress = false;

					if (device.equals(selectedDevice)) {
						setStateAndDevice(DeviceState.DISCONNECTED, null);
					} else {
						Logger.d(LOG_TAG, "Ignored connection failure callback");
					}
				}

				@Override
				public void onDisconnection(BelsarioError belsarioError) {
					Logger.d(LOG_TAG, "In disconnection " + device.mFriendlyName);

					isReconnectionInProgress = false;

					if (device.equals(selectedDevice)) {
						setStateAndDevice(DeviceState.DISCONNECTED, null);
					} else {
						Logger.d(LOG_TAG, "Ignored disconnection callback");
					}
				}
			});
		}
		else {
			Logger.w(LOG_TAG, "Trying to launch and connect with an invalid device!");
		}
	}

	public void launchAndConnect(final DeviceInstance device) {
		launchAndConnect(device, false);
	}

	/**
	 * Same flow as launchAndDeeplink, except that it calls the controller's launchAndConnect.
	 */
	public void launchAndConnect(final DeviceInstance device, final boolean reconnect) {

		// Switching to a different device deselects the current one first (unless reconnecting)
		if (!reconnect && null != selectedDevice && !device.equals(selectedDevice)) {
			deselect();
		}

		// IGNORE: Logic for "Duplicate launchAndConnect detected. Ignoring ..." - won't start a new connection attempt
		if (null != selectedDevice && device.equals(selectedDevice)
				&& (selectedDeviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED || selectedDeviceState == DeviceState.SCREEN_CONNECTION_STARTED)) {
			Logger.w(LOG_TAG, "Duplicate launchAndConnect detected. Ignoring ...");
			return;
		}

		setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, device);

		if (null != device && null != device.mDeviceController)
		{
			if(reconnect) {
				isReconnectionInProgress = true;
			}else{
				isReconnectionInProgress = false;
			}

			device.mDeviceController.launchAndConnect(null, reconnect, new IAppConnectionController.IAppConnectionCallback() {
				@Override
				public void onProgressUpdate(int status, String tag, int statusCode)
				{
					Logger.d(LOG_TAG, "In connection progressUpdate " + device.mFriendlyName);
					if (device.equals(selectedDevice)) {
						setStateAndDevice(DeviceState.SCREEN_CONNECTION_STARTED, selectedDevice);
						if(reconnect) {
							didReconnect = true;
						}
					} else {
						Logger.d(LOG_TAG, "Ignored connection progress update callback");
					}
				}

				@Override
				public void onConnectionSuccess()
				{
					Logger.d(LOG_TAG, "In connectionSuccess " + device.mFriendlyName);

					isReconnectionInProgress = false;

					if (device.equals(selectedDevice)) {
						setStateAndDevice(DeviceState.SCREEN_CONNECTED, device);
					} else {
						Logger.d(LOG_TAG, "Ignored connection success callback");
					}
				}

				@Override
				public void onConnectionFailure(BelsarioError belsarioError)
				{
					Logger.d(LOG_TAG, "In connectionFailure " + device.mFriendlyName);

					isReconnectionInProgress = false;

					if (device.equals(selectedDevice)) {
						setStateAndDevice(DeviceState.DISCONNECTED, null);
					} else {
						Logger.d(LOG_TAG, "Ignored connection failure callback");
					}
				}

				@Override
				public void onDisconnection(BelsarioError belsarioError) {
					Logger.d(LOG_TAG, "In disconnection " + device.mFriendlyName);

					isReconnectionInProgress = false;

					if (device.equals(selectedDevice)) {
						setStateAndDevice(DeviceState.DISCONNECTED, null);
					} else {
						Logger.d(LOG_TAG, "Ignored disconnection callback");
					}
				}
			});
		}
		else {
			Logger.w(LOG_TAG, "Trying to launch and connect with an invalid device!");
		}
	}

	/**
	 * True only after a reconnect attempt has sent progress and no state other than
	 * SCREEN_CONNECTED has been set since.
	 */
	public boolean getDidReconnect() { return didReconnect; }

	/**
	 * From any state but SCREEN_CONNECTED this only clears the reconnection flag.
	 */
	protected void disconnect(boolean isStopVideoToTV, String disconnectCause) {
		isReconnectionInProgress = false;

		if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {

			Logger.v(LOG_TAG, String.format("Disconnecting from current device %s", selectedDevice));

			final DeviceInstance deviceInstance = selectedDevice;

			// The state changes before the controller is told, so listeners see DISCONNECTED, and
			// the phone fallback, first. The controller's later disconnection callback then finds
			// a different selected device and is ignored.
			setStateAndDevice(DeviceState.DISCONNECTED, selectedDevice);

			if (null != deviceInstance.mDeviceController) {
				deviceInstance.mDeviceController.disconnect(isStopVideoToTV, disconnectCause);
			}
		}
	}

	private void cleanupSmartHandoffDevice(DeviceInstance deviceInstance) {
		// The cast depends on isHandoffDevice being true only for SmartHandoffDeviceInstance
		// objects; any other class would throw ClassCastException here.
		if (deviceInstance != null && deviceInstance.isHandoffDevice()) {
			SmartHandoffDeviceInstance smartHandoffDeviceInstance = (SmartHandoffDeviceInstance)deviceInstance;

			Logger.d(LOG_TAG, "Cleaning up SmartHandoff device: " + smartHandoffDeviceInstance.mFriendlyName);
			smartHandoffDeviceInstance.cleanup();
		}
	}

	// ----------------------------------------------------------------
	// utility methods
	// ----------------------------------------------------------------


	private String getDebugDescription() {

		// Built on each accepted state change purely for the debug log; the state is appended
		// through the enum's default toString, which gives its name.
		final StringBuilder debugDescriptionBuilder = new StringBuilder();

		debugDescriptionBuilder.append("\n");
		debugDescriptionBuilder.append("-------------------------------").append("\n");
		debugDescriptionBuilder.append("Current Device Model").append("\n");
		debugDescriptionBuilder.append("Device Instance = ").append((null != selectedDevice ? selectedDevice.mFriendlyName : "NULL")).append("\n");
		debugDescriptionBuilder.append("Device State = ").append(selectedDeviceState).append("\n");
		debugDescriptionBuilder.append("-------------------------------").append("\n");

		return debugDescriptionBuilder.toString();
	}
}
