/*
 * Tracks the device the app works with, its connection state, the route it reports and its UI
 * state, and announces changes through local broadcasts. Each guarded state change goes through
 * setStateAndDevice, which rejects certain transitions, updates device and state together,
 * notifies the current video model and posts the state-changed broadcast on the UI thread. select,
 * deselect and launchAndConnect build on it. launchAndConnect starts the device controller, whose
 * callbacks move the state to connected or disconnected and, on success, hook route and UI state
 * listeners into the sync video client. An empty allowed-device list from the device cache forces
 * a disconnect.
 */
package tv.belsario.model.session.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.sync.base.IRouteChangedCallback;
import tv.belsario.model.controllers.services.sync.base.IUIStateChangedCallback;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.Constants;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CurrentDeviceModel {

    /**
     * States are bit values: each connecting state is the 0x80000 mask plus one low bit, e.g.
     * SCREEN_PAIRING_STARTED = 0x80000 | 0x2 = 0x80002. SCREEN_SELECTED is the bare mask, so a
     * mask test matches it as well as the five connecting states, and code that must tell them
     * apart compares against SCREEN_SELECTED explicitly.
     */
    public enum DeviceState {
        // No state
        NONE(0x00000),
        // Disconnected from any device
        DISCONNECTED(0x10000),
        // Connected to local device
        PHONE_CONNECTED(0x20000),
        // Connected to remote device
        SCREEN_CONNECTED(0x40000),
        // Screen is selected by user
        SCREEN_SELECTED(0x80000),
        // Screen is powering on
        SCREEN_POWER_ON_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | 0x1),
        // Screen is undergoing pairing
        SCREEN_PAIRING_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | 0x2),
        // Screen is undergoing installation
        SCREEN_INSTALL_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | 0x4),
        // Screen is undergoing connection
        SCREEN_CONNECTION_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | 0x8),
        // Screen is undergoing app launch
        SCREEN_APP_LAUNCH_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | 0x10);

        private int value;

        DeviceState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Because this is a compile-time constant, the constant arguments above can use it even
         * though it is declared after them.
         */
        private static final int DEVICE_STATE_SCREEN_CONNECTING_MASK = 0x80000;
    }

    /**
     * Which screen the connected device shows; the setSelectedDeviceRoute overloads map these to
     * and from the strings "search", "player" and "content-browsing".
     */
    public enum DeviceRoute {
        CONTENT_BROWSING,
        SEARCH,
        PLAYER
    }

    // Logger TAG
    public final String LOG_TAG = "CurrentDeviceModel";

    // Preselected device instance
    private DeviceInstance preSelectedDevice;

    // Selected device instance
    private DeviceInstance selectedDevice;

    // State for selected device instance
    private DeviceState selectedDeviceState;

    // Route for selected device
    private DeviceRoute selectedDeviceRoute;

    // UI state for selected device
    private JSONObject selectedDeviceUIState;

    // To track if the last connection was successfully a reconnection
    private boolean didReconnect = false;

    /**
     * Set the first time setStateAndDevice enters SCREEN_CONNECTED and never cleared in this
     * class; it gates the fallback to PHONE_CONNECTED.
     */
    private boolean didScreenConnectAtleastOnce = false;

    /**
     * Set by launchAndConnect from its reconnect argument; cleared by each connection outcome
     * callback and by disconnect.
     */
    public boolean isReconnectionInProgress = false;

    // Create a list of uiStateChangedCallbacks
    private List<IUIStateChangedCallback> uiStateChangedCallbacks;

    /**
     * Installed on the sync video client after a successful connection. It uses the String
     * overload of setSelectedDeviceRoute, which only stores the route, so a route reported by the
     * device is not sent back to it. The broadcast carries no data, so receivers read
     * getSelectedDeviceRoute.
     */
    private IRouteChangedCallback routeChangedCallback = routeName -> {
        // Store the route name
        Logger.d(LOG_TAG, "Route changed to " + routeName);

        // Update current device route
        setSelectedDeviceRoute(routeName);

        // Raise an event so the app's UI changes
        AsyncManager.runOnUI(() -> LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(new Intent(Constants.INTENT_SELECTED_DEVICE_ROUTE_CHANGED_EVENT)));
    };

    /**
     * Installed on the sync video client together with the route callback. It stores each new UI
     * state and relays it to every listener added through addUIStateChangedCallback, in the order
     * they were added.
     */
    private IUIStateChangedCallback uiStateChangedCallback = new IUIStateChangedCallback() {
        @Override
        public void onUIStateChanged(@NonNull JSONObject state) {
            // @NonNull is not checked at runtime, so a null state is dropped here and the stored
            // state and the listeners stay as they were.
            if (state == null) {
                Logger.d(LOG_TAG, "UI state changed to null, ignoring");
                return;
            }

            // Store the UI state
            selectedDeviceUIState = state;

            // Call all UI state changed callbacks
            for (IUIStateChangedCallback callback : uiStateChangedCallbacks) {
                // Listeners must not add or remove callbacks from inside this call, since changing
                // the ArrayList while it is iterated throws ConcurrentModificationException.
                callback.onUIStateChanged(state);
            }
        }
    };

    /**
     * Starts DISCONNECTED with no device, the CONTENT_BROWSING route and an empty UI state, so the
     * getters never return a null state or route. Each instance registers its own receiver for
     * device-cache changes on the application context.
     */
    public CurrentDeviceModel() {
        // There is no selected device at the start
        preSelectedDevice = null;

        // There is no selected device at the start
        selectedDevice = null;

        // We start in the disconnected state
        // We don't want all our clients to deal with issues regarding the selectedDeviceState
        // being null
        // Going from DISCONNECTED => SCREEN_SELECTED counts as a device state change event
        selectedDeviceState = DeviceState.DISCONNECTED;

        // Default route is just the content browsing one
        selectedDeviceRoute = DeviceRoute.CONTENT_BROWSING;

        // Initial empty object
        selectedDeviceUIState = new JSONObject();

        // Init list of UI state callbacks
        uiStateChangedCallbacks = new ArrayList<>();

        // Listen for device cache changed updates
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceCachedChangedEvent(intent);
            }
        }, new IntentFilter(Constants.INTENT_DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT));
    }

    /**
     * The intent's contents are not read; only an empty allowed-device list acts. A non-empty list
     * leaves the selection alone, even if it no longer holds the selected device. disconnect only
     * tears down a SCREEN_CONNECTED device, and the DISCONNECTED call after it clears the
     * selection in every other state.
     */
    protected void onDeviceCachedChangedEvent(Intent i) {
        List<DeviceInstance> allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        if (allowedDevices.isEmpty()) {
            Logger.d(LOG_TAG, "Got device cache update with 0 devices -- cleaning up");
            if (null != selectedDevice) {
                disconnect(false, "WIFI_CHANGED");
            }
            setStateAndDevice(DeviceState.DISCONNECTED, null);
        }
    }

    public boolean setStateAndDevice(DeviceState state, DeviceInstance device) {
        // A connecting state cannot be entered from DISCONNECTED or PHONE_CONNECTED, e.g.
        // SCREEN_CONNECTION_STARTED (0x80008) is refused there. SCREEN_SELECTED also carries the
        // mask bit and is exempted, so select can still leave those states.
        if ((state.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0
                && state != DeviceState.SCREEN_SELECTED
                && (selectedDeviceState == DeviceState.DISCONNECTED || selectedDeviceState == DeviceState.PHONE_CONNECTED)) {
            Logger.w(LOG_TAG, "Got connecting state when disconnected (IGNORED)");
            return false;
        }

        // Ignores a DISCONNECTED report for another device while the phone is connected. deselect
        // on a connected screen shows why: disconnect moves to DISCONNECTED and then falls back to
        // PHONE_CONNECTED with the local device. deselect's following DISCONNECTED call still
        // names the screen, so it is dropped here and the phone stays connected.
        if (null != device && null != selectedDevice && !device.equals(selectedDevice)
                && (selectedDeviceState == DeviceState.PHONE_CONNECTED && state == DeviceState.DISCONNECTED)) {
            Logger.w(LOG_TAG, "Got disconnected from device1 when connected to device2 (IGNORED)");
            return false;
        }

        DeviceState previousSelectedDeviceState = DeviceState.NONE;
        // Only the two guards above return false; an unchanged state and device also yield true.
        // The device is compared by reference here, so an equal but distinct instance counts as a
        // change.
        if (selectedDeviceState != state || selectedDevice != device) {
            Logger.d(LOG_TAG, String.format("Changing state (for device) from %s (%s) => %s (%s)", selectedDeviceState.name(), (selectedDevice != null ? selectedDevice.mFriendlyName : "NULL"), state.name(), (device != null ? device.mFriendlyName : "NULL")));
            previousSelectedDeviceState = selectedDeviceState;
            // DISCONNECTED always clears the device, whatever was passed; the argument then only
            // matters to the guard above.
            if (state == DeviceState.DISCONNECTED) {
                selectedDevice = null;
            } else {
                selectedDevice = device;
            }

            // End state
            selectedDeviceState = state;

            // didReconnect survives only while SCREEN_CONNECTED, and entering any other state
            // clears it.
            if (selectedDeviceState != DeviceState.SCREEN_CONNECTED) {
                didReconnect = false;
            }

            // Also notify the current video model
            CurrentVideoModel.getInstance().onConnectedDeviceStateChange();

            Logger.d(LOG_TAG, getDebugDescription());

            // The broadcast carries no state, and LocalBroadcastManager delivers it
            // asynchronously, so receivers read the getters and may see a later state, such as the
            // PHONE_CONNECTED fallback below.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(new Intent(Constants.INTENT_SELECTED_DEVICE_STATE_CHANGED_EVENT));
                }
            });

            if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
                didScreenConnectAtleastOnce = true;
            }

            // In case the last state was screen connected
            // force the status to be phone_connected instead
            if (selectedDeviceState == DeviceState.DISCONNECTED && previousSelectedDeviceState == DeviceState.SCREEN_CONNECTED && didScreenConnectAtleastOnce) {
                // The recursive call passes both guards, because PHONE_CONNECTED lacks the mask
                // bit and the state is now DISCONNECTED. Two state-changed broadcasts are
                // therefore posted: DISCONNECTED, then PHONE_CONNECTED. The flag check requires an
                // earlier SCREEN_CONNECTED set through this method; setSelectedDeviceState does
                // not set the flag.
                Logger.w(LOG_TAG, "Forcing state to PHONE_CONNECTED after SCREEN_CONNECTED => DISCONNECTED");
                setStateAndDevice(DeviceState.PHONE_CONNECTED, DeviceInstance.getLocalDevice());

                // Additionally, reset smart play count when moving from screen_connected => phone_connected
                new SmartPlayChecker().resetSmartPlayCount();
            }
        }
        return true;
    }

    /**
     * Writes the state directly. It applies no guards, notifies neither the video model nor
     * broadcast receivers, and leaves didReconnect and the connected-once flag unchanged.
     */
    public void setSelectedDeviceState(DeviceState deviceState) {
        Logger.d(LOG_TAG, String.format("Changing state for device (%s) from %s => %s", (selectedDevice != null ? selectedDevice.mFriendlyName : "NULL"), selectedDeviceState.name(), deviceState.name()));
        selectedDeviceState = deviceState;
    }

    public DeviceState getSelectedDeviceState() {
        return selectedDeviceState;
    }

    /**
     * Only stores the route; nothing is sent to the device. Matching is exact and case-sensitive,
     * so any other string, e.g. "Player" or "settings", becomes CONTENT_BROWSING, and a null name
     * throws NullPointerException.
     */
    public void setSelectedDeviceRoute(String routeName) {
        Logger.d(LOG_TAG, "Setting selected device route: " + routeName);

        if (routeName.equals("search")) {
            Logger.d(LOG_TAG, "Setting route to " + DeviceRoute.SEARCH.name());
            selectedDeviceRoute = DeviceRoute.SEARCH;
        } else if (routeName.equals("player")) {
            Logger.d(LOG_TAG, "Setting route to " + DeviceRoute.PLAYER.name());
            selectedDeviceRoute = DeviceRoute.PLAYER;
        } else {
            Logger.d(LOG_TAG, "Unknown route " + routeName + ", defaulting to content-browsing");
            selectedDeviceRoute = DeviceRoute.CONTENT_BROWSING;
        }
    }

    /**
     * Stores the route and sends its string form to the device only while a device is
     * SCREEN_CONNECTED.
     */
    public void setSelectedDeviceRoute(DeviceRoute route) {
        selectedDeviceRoute = route;

        // Only emit if we have a device
        if (null != selectedDevice && selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
            String routeStr = "content-browsing";
            if (route == DeviceRoute.SEARCH) {
                routeStr = "search";
            } else if (route == DeviceRoute.PLAYER) {
                routeStr = "player";
            }

            selectedDevice.mDeviceController.getSyncVideoClient().setCurrentRoute(routeStr);
        }
    }

    public DeviceRoute getSelectedDeviceRoute() {
        return selectedDeviceRoute;
    }

    /**
     * The object is stored even when nothing is connected, but it is sent to the device only while
     * SCREEN_CONNECTED; the registered UI state listeners are not called.
     */
    public void setSelectedDeviceUIState(JSONObject uiState) {
        selectedDeviceUIState = uiState;

        Logger.d(LOG_TAG, "Setting selected device UI state: " + uiState);

        // Only emit if we have a device
        if (null != selectedDevice && selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
            selectedDevice.mDeviceController.getSyncVideoClient().setCurrentUIState(uiState);
        }
    }

    public JSONObject getSelectedDeviceUIState() {
        return selectedDeviceUIState;
    }

    /**
     * This is a mask test, so SCREEN_SELECTED (0x80000) counts as connecting along with the five
     * *_STARTED states, while SCREEN_CONNECTED (0x40000) does not.
     */
    public boolean isSelectedDeviceConnecting() {
        return ((selectedDeviceState.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0);
    }

    public boolean isSelectedDeviceConnectingOrConnected() {
        return (isSelectedDeviceConnecting() || (selectedDeviceState == DeviceState.SCREEN_CONNECTED));
    }

    /**
     * While PHONE_CONNECTED this returns the local device; getConnectedScreenDevice below returns
     * a device only for a screen.
     */
    public DeviceInstance getConnectedDevice() {
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED || selectedDeviceState == DeviceState.PHONE_CONNECTED) {
            return selectedDevice;
        }

        return null;
    }

    public DeviceInstance getConnectedScreenDevice() {
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
            return selectedDevice;
        }

        return null;
    }

    public boolean isLocalDeviceSelected() {
        return (selectedDeviceState == DeviceState.PHONE_CONNECTED);
    }

    /**
     * The pre-selection is cleared by select and by both deselect overloads.
     */
    public void preSelect(DeviceInstance device) {
        preSelectedDevice = device;
    }

    public DeviceInstance getPreSelectedDevice() {
        return preSelectedDevice;
    }

    public void clearPreSelect() {
        preSelectedDevice = null;
    }

    /**
     * A different device that is already selected is deselected first, compared by reference,
     * which may leave the phone connected through the fallback. SCREEN_SELECTED is still accepted
     * from PHONE_CONNECTED, because the connecting guard exempts it.
     */
    public void select(DeviceInstance device) {
        // Remove the pre-selected device
        preSelectedDevice = null;

        // If there is an existing selected device
        // disconnect from it
        if (null != selectedDevice && device != selectedDevice) {
            deselect();
        }

        // Check which device it is, set appropriate state
        if (device == DeviceInstance.getLocalDevice()) {
            // The local device is recognised by reference to DeviceInstance.getLocalDevice() and
            // goes straight to PHONE_CONNECTED, without any connection step.
            Logger.w(LOG_TAG, "Selecting local device");
            setStateAndDevice(DeviceState.PHONE_CONNECTED, device);
        } else {
            setStateAndDevice(DeviceState.SCREEN_SELECTED, device);
        }
    }

    public DeviceInstance getSelectedDevice() {
        return selectedDevice;
    }

    public void deselect() {
        deselect(true);
    }

    /**
     * The device is captured first because disconnect clears selectedDevice. Passing it to the
     * final call lets the other-device guard in setStateAndDevice keep a phone fallback. When the
     * device was only selected or still connecting, disconnect leaves the state alone and this
     * final call clears it.
     */
    public void deselect(boolean shouldStopVideo) {
        // Remove the pre-selected device
        preSelectedDevice = null;

        DeviceInstance currentSelectedDeviceInstance = selectedDevice;

        // Disconnect
        if (null != selectedDevice) {
            disconnect(shouldStopVideo, "USER_INVOKED_DISCONNECT");
        }

        // Deselect after clearing selectedDeviceInstance for disconnect
        setStateAndDevice(DeviceState.DISCONNECTED, currentSelectedDeviceInstance);
    }

    public void launchAndConnect(DeviceInstance device) {
        launchAndConnect(device, false);
    }

    /**
     * Unless reconnecting, a different selected device is deselected first. The
     * SCREEN_APP_LAUNCH_STARTED state set below is refused from DISCONNECTED or PHONE_CONNECTED,
     * and the result is not checked. The callbacks therefore only act when this device is already
     * the selected one, e.g. after select put it in SCREEN_SELECTED.
     */
    public void launchAndConnect(DeviceInstance device, boolean reconnect) {
        if (!reconnect) {
            // Remove any pre-existing device
            if (null != selectedDevice && !device.equals(selectedDevice)) {
                deselect();
            }
        }

        // Check for duplicate event
        if (null != selectedDevice && device.equals(selectedDevice)) {
            // A second call for the same device while it is launching or connecting returns early,
            // so the controller is not started twice; from any other state, SCREEN_CONNECTED
            // included, it launches again.
            if (selectedDeviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED
                    || selectedDeviceState == DeviceState.SCREEN_CONNECTION_STARTED) {
                Logger.w(LOG_TAG, "Duplicate launchAndConnect detected. Ignoring ...");
                return;
            }
        }

        // Set our state to be SCREEN_APP_LAUNCH_STARTED
        setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, device);

        // isReconnectionInProgress follows the reconnect argument and stays set until an outcome
        // callback or disconnect clears it.
        if (null != device && null != device.mDeviceController) {
            if (reconnect) {
                isReconnectionInProgress = true;
            } else {
                isReconnectionInProgress = false;
            }

            // Each callback checks that the device it was started for is still the selected one,
            // so reports from a connection that has since been deselected or replaced leave the
            // state alone.
            device.mDeviceController.launchAndConnect(null, reconnect, new IAppConnectionController.IAppConnectionCallback() {
                @Override
                public void onProgressUpdate(int progress, String progressMessage, int progressLevel) {
                    Logger.d(LOG_TAG, "In connection progressUpdate " + device.mFriendlyName);
                    if (device.equals(selectedDevice)) {
                        // After the first update, the repeated requests change nothing.
                        // didReconnect is set after the state change, since entering a state other
                        // than SCREEN_CONNECTED clears it.
                        setStateAndDevice(DeviceState.SCREEN_CONNECTION_STARTED, selectedDevice);
                        if (reconnect) {
                            // Remember that this connection is a reconnection
                            didReconnect = true;
                        }
                    } else {
                        Logger.d(LOG_TAG, "Ignored connection progress update callback");
                    }
                }

                @Override
                public void onConnectionSuccess() {
                    Logger.d(LOG_TAG, "In connectionSuccess " + device.mFriendlyName);
                    isReconnectionInProgress = false;

                    if (device.equals(selectedDevice)) {
                        // Get the current route right after connect success
                        String currentRoute = device.mDeviceController.getSyncVideoClient().getCurrentRoute();
                        setSelectedDeviceRoute(currentRoute);

                        // Get the current UI state right away as well
                        selectedDeviceUIState = device.mDeviceController.getSyncVideoClient().getCurrentUIState();

                        setStateAndDevice(DeviceState.SCREEN_CONNECTED, device);

                        Logger.d(LOG_TAG, "Setting route changed callback");
                        // The listeners are hooked only once the state is SCREEN_CONNECTED;
                        // disconnect and onDisconnection remove them again.
                        selectedDevice.mDeviceController.getSyncVideoClient().setOnRouteChangedCallback(routeChangedCallback);
                        selectedDevice.mDeviceController.getSyncVideoClient().setOnUIStateChangedCallback(uiStateChangedCallback);
                    } else {
                        Logger.d(LOG_TAG, "Ignored connection success callback");
                    }
                }

                @Override
                public void onConnectionFailure(BelsarioError connectionError) {
                    Logger.d(LOG_TAG, "In connectionFailure " + device.mFriendlyName);
                    isReconnectionInProgress = false;

                    if (device.equals(selectedDevice)) {
                        setStateAndDevice(DeviceState.DISCONNECTED, null);
                    } else {
                        Logger.d(LOG_TAG, "Ignored connection failure callback");
                    }
                }

                @Override
                public void onDisconnection(BelsarioError disconnectionError) {
                    Logger.d(LOG_TAG, "In disconnection " + device.mFriendlyName);
                    isReconnectionInProgress = false;

                    if (device.equals(selectedDevice)) {
                        // Remove the route changed callback
                        selectedDevice.mDeviceController.getSyncVideoClient().removeOnRouteChangedCallback();
                        selectedDevice.mDeviceController.getSyncVideoClient().removeOnUIStateChangedCallback();

                        // If the state was SCREEN_CONNECTED, setStateAndDevice then falls back to
                        // PHONE_CONNECTED with the local device.
                        setStateAndDevice(DeviceState.DISCONNECTED, null);
                    } else {
                        Logger.d(LOG_TAG, "Ignored disconnection callback");
                    }
                }
            });
        } else {
            Logger.w(LOG_TAG, "Trying to launch and connect with an invalid device!");
        }
    }

    /**
     * True only while in a SCREEN_CONNECTED state reached by a reconnect that reported at least
     * one progress update; any later state change clears it.
     */
    public boolean getDidReconnect() {
        boolean reconnectStatus = didReconnect;

        return reconnectStatus;
    }

    /**
     * Acts only while SCREEN_CONNECTED; otherwise it just clears isReconnectionInProgress. The
     * listeners come off first, so no route or UI updates arrive during teardown. The state is
     * cleared before the controller disconnects, so an onDisconnection report from it no longer
     * finds this device selected and is ignored.
     */
    protected void disconnect(boolean shouldStopVideo, String reason) {
        isReconnectionInProgress = false;
        // If the current device is connected to a screen device
        // disconnect from it
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
            // Remove the route changed callback
            selectedDevice.mDeviceController.getSyncVideoClient().removeOnRouteChangedCallback();
            selectedDevice.mDeviceController.getSyncVideoClient().removeOnUIStateChangedCallback();

            // Set our state and clear the selected device in a synchronous fashion
            // See SELECTED_DEVICE_STATE_CHANGED_EVENT events
            Logger.v(LOG_TAG, String.format("Disconnecting from current device %s", selectedDevice));

            // Kept because the state change clears selectedDevice, or swaps in the local device,
            // before the controller is reached.
            DeviceInstance diToDisconnect = selectedDevice;
            setStateAndDevice(DeviceState.DISCONNECTED, selectedDevice);

            // Now disconnect
            if (null != diToDisconnect.mDeviceController) {
                diToDisconnect.mDeviceController.disconnect(shouldStopVideo, reason);
            }
        }
    }

    /**
     * Duplicates are allowed: a callback added twice is called twice, and each remove call takes
     * out one occurrence.
     */
    public void addUIStateChangedCallback(IUIStateChangedCallback callback) {
        uiStateChangedCallbacks.add(callback);
    }

    public void removeUIStateChangedCallback(IUIStateChangedCallback callback) {
        uiStateChangedCallbacks.remove(callback);
    }

    /**
     * Multi-line summary of the device and state, logged after each accepted state change.
     */
    private String getDebugDescription() {
        return "\n-------------------------------\n" +
                "Current Device Model\n" +
                "Device Instance = " + (null != selectedDevice ? selectedDevice.mFriendlyName : "NULL") + "\n" +
                "Device State = " + selectedDeviceState + "\n" +
                "-------------------------------\n";
    }
}
