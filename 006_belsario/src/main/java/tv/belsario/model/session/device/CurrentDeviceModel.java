/*
 * Tracks which device the app is driving and how far its connection has got, keeping that state
 * consistent as user actions, cache updates and controller callbacks arrive in any order. Every
 * real transition goes through setStateAndDevice, which drops out-of-order requests, updates the
 * selected device, notifies CurrentVideoModel and posts a local state-changed broadcast on the UI
 * thread. The expected call order is select, which reaches SCREEN_SELECTED, then launchAndConnect,
 * which sets SCREEN_APP_LAUNCH_STARTED and lets the controller's callbacks move on to
 * SCREEN_CONNECTION_STARTED and SCREEN_CONNECTED. While connected, the sync video client's route
 * and UI-state callbacks are attached; disconnect and onDisconnection detach them.
 */
package tv.belsario.model.session.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class CurrentDeviceModel implements ICurrentDeviceModel{

    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    public final String LOG_TAG = getClass().getSimpleName();

    // --------------------------------------------------
    // Member vars
    // --------------------------------------------------

    public static enum DeviceState {
        /**
         * NONE is never assigned as the current state here; setStateAndDevice uses it only as the
         * previous state before a change happens.
         */
        NONE(0),
        DISCONNECTED(65536),
        PHONE_CONNECTED(131072),
        SCREEN_LAUNCHED(196608),
        SCREEN_CONNECTED(262144),
        /**
         * SCREEN_SELECTED equals the connecting mask, and the five *_STARTED states below each add
         * one low bit (1, 2, 4, 8, 16), so all six test as connecting; for example 524304 = 524288
         * + 16.
         */
        SCREEN_SELECTED(524288),
        SCREEN_POWER_ON_STARTED(524289),
        SCREEN_PAIRING_STARTED(524290),
        SCREEN_INSTALL_STARTED(524292),
        SCREEN_CONNECTION_STARTED(524296),
        SCREEN_APP_LAUNCH_STARTED(524304),
        /**
         * 327680 shares no bit with 524288, so this state, like SCREEN_CONNECTED (262144), does
         * not count as connecting.
         */
        SCREEN_DEEPLINK_COMPLETED(327680),
        ;

        /**
         * Tested with a bitwise AND in setStateAndDevice and isSelectedDeviceConnecting; any state
         * whose value has this bit set is treated as mid-connection.
         */
        static final int DEVICE_STATE_SCREEN_CONNECTING_MASK = 524288;

        private int value;
        private DeviceState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public enum DeviceRoute {
        CONTENT_BROWSING,
        SEARCH,
        PLAYER
    }

    /**
     * Each setStateAndDevice change to a state other than SCREEN_CONNECTED clears this flag, and a
     * progress update of a reconnecting launch sets it again, so it survives into SCREEN_CONNECTED
     * only for a reconnect.
     */
    protected boolean didReconnect = false;
    /**
     * Set on the first entry to SCREEN_CONNECTED and never cleared here; it is one condition for
     * the fallback to the phone after a screen drops.
     */
    private boolean didScreenConnectAtleastOnce = false;
    /**
     * the currently selected device
     */
    protected DeviceInstance selectedDevice;

    /**
     * Changed through setStateAndDevice, except setSelectedDeviceState, which writes it directly.
     */
    protected DeviceState selectedDeviceState;

    /**
     * Public and also returned by isReconnectionInProgress(); set by a reconnecting
     * launchAndConnect and cleared by disconnect, a non-reconnecting launch, or any success,
     * failure or disconnection callback.
     */
    public boolean isReconnectionInProgress = false;

    /**
     * Only held for callers; select, deselect and clearPreSelect each reset it to null.
     */
    private DeviceInstance preSelectedDevice;

    // Route for selected device
    private DeviceRoute selectedDeviceRoute;

    // UI state for selected device
    private JSONObject selectedDeviceUIState;

    // Create a list of uiStateChangedCallbacks
    private List<IUIStateChangedCallback> uiStateChangedCallbacks;

    /**
     * Attached to the sync video client on connection success. The route is stored before the
     * broadcast is posted, so receivers reading getSelectedDeviceRoute see the new value.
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
     * Attached alongside the route callback; it stores the device's UI state and passes it to
     * every registered listener in registration order.
     */
    private IUIStateChangedCallback uiStateChangedCallback = new IUIStateChangedCallback() {
        @Override
        public void onUIStateChanged(@NonNull JSONObject state) {
            // Despite @NonNull, a null state is dropped here so selectedDeviceUIState never
            // becomes null through this path.
            if (state == null) {
                Logger.d(LOG_TAG, "UI state changed to null, ignoring");
                return;
            }

            // Store the UI state
            selectedDeviceUIState = state;

            // Call all UI state changed callbacks
            for (IUIStateChangedCallback callback : uiStateChangedCallbacks) {
                // A listener that adds or removes listeners from inside this loop makes the
                // ArrayList iterator throw ConcurrentModificationException.
                callback.onUIStateChanged(state);
            }
        }
    };

    // --------------------------------------------------
    // Operations
    // --------------------------------------------------

    public CurrentDeviceModel() {
        preSelectedDevice = null;
        selectedDevice = null;
        // Starting at DISCONNECTED rather than NONE means the first guard in setStateAndDevice
        // drops connecting states until SCREEN_SELECTED arrives.
        selectedDeviceState = DeviceState.DISCONNECTED;

        // Default route is just the content browsing one
        selectedDeviceRoute = DeviceRoute.CONTENT_BROWSING;

        // Initial empty object
        selectedDeviceUIState = new JSONObject();

        // Init list of UI state callbacks
        uiStateChangedCallbacks = new ArrayList<>();

        // Registration runs in the constructor, so each instance adds its own receiver as soon as
        // it is built.
        addListeners();
    }

    protected void addListeners() {
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceCachedChangedEvent(intent);
            }
        }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
    }

    /**
     * Acts only when the cache lists no allowed devices; a non-empty update leaves the selection
     * alone, even if the selected device is not in it.
     */
    protected void onDeviceCachedChangedEvent(Intent intent) {
        List<DeviceInstance> allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        if (allowedDevices.isEmpty()) {
            Logger.d(LOG_TAG, "Got device cache update with 0 devices -- cleaning up");

            // Only disconnect if we have a device
            if (null != selectedDevice) {
                // disconnect only acts on a connected screen; the explicit DISCONNECTED transition
                // below also covers SCREEN_SELECTED, connecting and PHONE_CONNECTED states.
                disconnect(false, "WIFI_CHANGED");
            }

            setStateAndDevice(DeviceState.DISCONNECTED, null);
        }
    }

    /**
     * Returns false only when one of the two guards drops the request; an unchanged state and
     * device return true without side effects.
     */
    @Override
    public boolean
    setStateAndDevice(DeviceState deviceState, DeviceInstance deviceInstance) {
        // Ignore some states that might arrive out of order
        if (
            ((deviceState.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0) &&
            (deviceState != DeviceState.SCREEN_SELECTED) &&
            (selectedDeviceState == DeviceState.DISCONNECTED ||
                    selectedDeviceState == DeviceState.PHONE_CONNECTED)
        ) {
            // Reached for any masked state except SCREEN_SELECTED while DISCONNECTED or
            // PHONE_CONNECTED; for example a late SCREEN_CONNECTION_STARTED (524296 & 524288 != 0)
            // after a failure reset the model is dropped, so only select can start a connection.
            Logger.w(LOG_TAG, "Got connecting state when disconnected (IGNORED)");
            return false;
        }
        if (
            (deviceInstance != null && selectedDevice != null) &&
            (!deviceInstance.equals(selectedDevice) &&
                (selectedDeviceState == DeviceState.PHONE_CONNECTED &&
                    deviceState == DeviceState.DISCONNECTED))
        ) {
            // Reached when a DISCONNECTED for a device not equal to the selected one arrives while
            // the phone is connected, so a stale screen's disconnect does not unseat the phone.
            Logger.w(LOG_TAG, "Got disconnected from device1 when connected to device2 (IGNORED)");
            return false;
        }

        // Stays NONE unless the change branch below runs.
        DeviceState previousSelectedDeviceState = DeviceState.NONE;

        // The device is compared by reference here, unlike the equals tests in the guards, so a
        // distinct instance alone triggers the full change path and broadcast.
        if (selectedDeviceState != deviceState || selectedDevice != deviceInstance) {
            Logger.d(LOG_TAG, String.format(
                    "Changing state (for device) from %s (%s) => %s (%s)",
                    selectedDeviceState.name(),
                    (selectedDevice != null ? selectedDevice.mFriendlyName : "NULL"),
                    deviceState.name(),
                    (deviceInstance != null ? deviceInstance.mFriendlyName : "NULL"))
            );

            previousSelectedDeviceState = selectedDeviceState;

            // DISCONNECTED clears the device whatever instance was passed, so callers may pass the
            // old device only to make the reference test above succeed.
            if (DeviceState.DISCONNECTED == deviceState) {
                selectedDevice = null;
            } else {
                selectedDevice = deviceInstance;
            }
            selectedDeviceState = deviceState;
            if (selectedDeviceState != DeviceState.SCREEN_CONNECTED) {
                didReconnect = false;
            }

            // CurrentVideoModel is notified synchronously, before the broadcast is posted.
            CurrentVideoModel.getInstance().onConnectedDeviceStateChange();

            Logger.d(LOG_TAG, getDebugDescription());

            AsyncManager.runOnUI(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The intent carries no extras; receivers read the new state back from
                            // the model.
                            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(new Intent("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
                        }
                    }
            );


            if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
                didScreenConnectAtleastOnce = true;
            }

            // A drop from SCREEN_CONNECTED to DISCONNECTED falls back to the local phone: the
            // recursive call passes both guards, since PHONE_CONNECTED has no mask bit and is not
            // DISCONNECTED, and it posts a second broadcast.
            if (
                (selectedDeviceState == DeviceState.DISCONNECTED) &&
                (previousSelectedDeviceState == DeviceState.SCREEN_CONNECTED) &&
                    (didScreenConnectAtleastOnce)
            ) {
                setStateAndDevice(DeviceState.PHONE_CONNECTED, DeviceInstance.getLocalDevice());

                // Also we reset the smart play confirm count so that the user never misses the onboarding
                new SmartPlayChecker().resetSmartPlayCount();
            }
        }
        return true;
    }

    /**
     * Writes the state directly, with no guards, no device change, no didReconnect reset, no
     * video-model call and no broadcast.
     */
    @Override
    public void setSelectedDeviceState(DeviceState deviceState) {
        Logger.d(LOG_TAG, String.format(
                "Changing state for device (%s) from %s => %s",
                (selectedDevice != null ? selectedDevice.mFriendlyName : "NULL"),
                selectedDeviceState.name(),
                deviceState.name()));

        selectedDeviceState = deviceState;
    }

    @Override
    public DeviceState getSelectedDeviceState() {
        return selectedDeviceState;
    }

    /**
     * Stores only, never pushes to the device. Matching is exact and case-sensitive, and any
     * other string maps to CONTENT_BROWSING. A null routeName throws.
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

    @Override
    public DeviceRoute getSelectedDeviceRoute() {
        return selectedDeviceRoute;
    }

    /**
     * The value is stored in every state but pushed to the device only while the screen is
     * SCREEN_CONNECTED, the state in which the sync client's callbacks are attached.
     */
    @Override
    public void setSelectedDeviceUIState(JSONObject uiState) {
        selectedDeviceUIState = uiState;

        Logger.d(LOG_TAG, "Setting selected device UI state: " + uiState);

        // Only emit if we have a device
        if (null != selectedDevice && selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
            selectedDevice.mDeviceController.getSyncVideoClient().setCurrentUIState(uiState);
        }
    }

    @Override
    public JSONObject getSelectedDeviceUIState() {
        return selectedDeviceUIState;
    }

    /**
     *
     * @return {@code true} if Cast session is in the process of being established
     */
    @Override
    public boolean isSelectedDeviceConnecting() {
        // True for SCREEN_SELECTED and the five *_STARTED states; SCREEN_CONNECTED and
        // SCREEN_DEEPLINK_COMPLETED lack the mask bit.
        return (selectedDeviceState.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0;
    }

    @Override
    public boolean isSelectedDeviceConnectingOrConnected() {
        return isSelectedDeviceConnecting() || selectedDeviceState == DeviceState.SCREEN_CONNECTED;
    }

    @Override
    public DeviceInstance getConnectedDevice() {
        // In PHONE_CONNECTED this returns the selected device, which after a screen drop is
        // DeviceInstance.getLocalDevice().
        return (selectedDeviceState == DeviceState.SCREEN_CONNECTED ||
                selectedDeviceState == DeviceState.PHONE_CONNECTED) ? selectedDevice : null;
    }

    @Override
    public DeviceInstance getConnectedScreenDevice() {
        return (selectedDeviceState == DeviceState.SCREEN_CONNECTED) ? selectedDevice : null;
    }

    @Override
    public boolean isLocalDeviceSelected() {
        // Decided by state alone, not by which instance is selected.
        return (selectedDeviceState == DeviceState.PHONE_CONNECTED);
    }

    @Override
    public void preSelect(DeviceInstance device) {
        preSelectedDevice = device;
    }

    @Override
    public DeviceInstance getPreSelectedDevice() {
        return preSelectedDevice;
    }

    @Override
    public void clearPreSelect() {
        preSelectedDevice = null;
    }

    @Override
    public void select(DeviceInstance deviceInstance) {
        preSelectedDevice = null;

        // Deselect the current device if the screen is different
        if (null != selectedDevice && deviceInstance != selectedDevice) {
            // Reference comparison: reselecting the same instance skips deselect, while an equal
            // but distinct instance is deselected first.
            deselect();
        }

        // Selecting the local device means the phone is connected
        if (deviceInstance == DeviceInstance.getLocalDevice()) {
            // Identity check against the local device; the phone needs no launch, so it goes
            // straight to PHONE_CONNECTED.
            setStateAndDevice(DeviceState.PHONE_CONNECTED, deviceInstance);
            return;
        }

        // SCREEN_SELECTED is the one masked state the first guard accepts from DISCONNECTED, which
        // lets launchAndConnect's later states stick.
        setStateAndDevice(DeviceState.SCREEN_SELECTED, deviceInstance);
    }

    @Override
    @Nullable
    public DeviceInstance getSelectedDevice() {
        return selectedDevice;
    }

    @Override
    public void deselect() {
        deselect(true);
    }

    @Override
    public void deselect(boolean updateVideoState) {
        preSelectedDevice = null;

        // Saved before disconnect, which clears selectedDevice; passing the old instance to the
        // final transition keeps the reference test in setStateAndDevice true even when the state
        // is already DISCONNECTED, so the change is applied and broadcast again.
        DeviceInstance currentSelectedDeviceInstance = selectedDevice;
        if (null != selectedDevice) {
            disconnect(updateVideoState, "USER_INVOKED_DISCONNECT");
        }

        // Update current instance connected state -- skip the same check
        setStateAndDevice(DeviceState.DISCONNECTED, currentSelectedDeviceInstance);
    }

    @Override
    public void launchAndConnect(final DeviceInstance device) {
        launchAndConnect(device, false);
    }

    /**
     * With reconnect, the current selection is kept and progress updates set didReconnect; without
     * it, a different selected device is deselected first. The SCREEN_APP_LAUNCH_STARTED
     * transition is dropped by setStateAndDevice when the model is DISCONNECTED or
     * PHONE_CONNECTED, so the device is normally selected before this call.
     */
    public void launchAndConnect(final DeviceInstance device, final boolean reconnect) {
        // Deselect a different device unless reconnecting
        if (!reconnect) {
            if (null != selectedDevice && !device.equals(selectedDevice)) {
                deselect();
            }
        }

        // Sanity check for duplicate connects to the same device
        if (null != selectedDevice && device.equals(selectedDevice) &&
            (selectedDeviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED ||
             selectedDeviceState == DeviceState.SCREEN_CONNECTION_STARTED
            )) {
            // Only the two latest launch phases count as duplicates; a second call during
            // SCREEN_SELECTED or SCREEN_CONNECTED goes ahead and launches again.
            Logger.w(LOG_TAG, "Duplicate launchAndConnect detected. Ignoring ...");
            return;
        }

        setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, device);

        // Then call connect on the device controller
        if (null == device || null == device.mDeviceController) {
            Logger.w(LOG_TAG, "Trying to launch and connect with an invalid device!");
            return;
        }

        if (reconnect) {
            isReconnectionInProgress = true;
        } else {
            isReconnectionInProgress = false;
        }

        // Each callback acts only while this device still equals selectedDevice, so results from a
        // launch whose device has since been replaced are logged and ignored.
        device.mDeviceController.launchAndConnect(null, reconnect, new IAppConnectionController.IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int progress, String message, int launchingStateValue) {
                Logger.d(LOG_TAG, "In connection progressUpdate " + device.mFriendlyName);

                // Only if we are the selected device -- else ignore this callback
                if (device.equals(selectedDevice)) {

                    // Every progress update sends the same state and instance again; after the
                    // first, setStateAndDevice finds nothing changed and does nothing.
                    setStateAndDevice(DeviceState.SCREEN_CONNECTION_STARTED, selectedDevice);

                    if (reconnect) {
                        didReconnect = true;
                    }
                } else {
                    Logger.d(LOG_TAG, "Ignored connection progress update callback");
                }
            }

            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, "In connectionSuccess " + device.mFriendlyName);
                // Cleared before the selection check, so even an ignored result ends the
                // reconnection flag; the failure and disconnection callbacks do the same.
                isReconnectionInProgress = false;

                // Only if we are the selected device -- else ignore this callback
                if (device.equals(selectedDevice)) {
                    // Get the current route right after connect success
                    String currentRoute = device.mDeviceController.getSyncVideoClient().getCurrentRoute();
                    // Route and UI state are read before SCREEN_CONNECTED is set, so receivers of
                    // that state broadcast find them already current.
                    setSelectedDeviceRoute(currentRoute);

                    // Get the current UI state right away as well
                    selectedDeviceUIState = device.mDeviceController.getSyncVideoClient().getCurrentUIState();

                    setStateAndDevice(DeviceState.SCREEN_CONNECTED, device);

                    Logger.d(LOG_TAG, "Setting route changed callback");
                    // Attached only after SCREEN_CONNECTED is set; disconnect and onDisconnection
                    // remove both.
                    selectedDevice.mDeviceController.getSyncVideoClient().setOnRouteChangedCallback(routeChangedCallback);
                    selectedDevice.mDeviceController.getSyncVideoClient().setOnUIStateChangedCallback(uiStateChangedCallback);
                } else {
                    Logger.d(LOG_TAG, "Ignored connection success callback");
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "In connectionFailure " + device.mFriendlyName);
                isReconnectionInProgress = false;

                // Only if we are the selected device -- else ignore this callback
                if (device.equals(selectedDevice)) {
                    // Failure from a connecting state goes straight to DISCONNECTED with no
                    // device; the previous state is not SCREEN_CONNECTED, so there is no fallback
                    // to the phone.
                    setStateAndDevice(DeviceState.DISCONNECTED, null);
                } else {
                    Logger.d(LOG_TAG, "Ignored connection failure callback");
                }
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.d(LOG_TAG, "In disconnection " + device.mFriendlyName);
                isReconnectionInProgress = false;

                // Only if we are the selected device -- else ignore this callback
                if (device.equals(selectedDevice)) {
                    // Removed before the state change because that change clears selectedDevice.
                    selectedDevice.mDeviceController.getSyncVideoClient().removeOnRouteChangedCallback();
                    selectedDevice.mDeviceController.getSyncVideoClient().removeOnUIStateChangedCallback();

                    // From SCREEN_CONNECTED this transition triggers the fallback to
                    // PHONE_CONNECTED on the local device.
                    setStateAndDevice(DeviceState.DISCONNECTED, null);
                } else {
                    Logger.d(LOG_TAG, "Ignored disconnection callback");
                }
            }
        });
    }

    @Override
    public boolean isReconnectionInProgress() {
        return isReconnectionInProgress;
    }

    @Override
    public boolean getDidReconnect() {
        return didReconnect;
    }

    // --------------------------------------------------
    // Protected operations
    // --------------------------------------------------

    protected void disconnect(boolean updateVideoState, String reason) {
        // Reset reconnect flag
        isReconnectionInProgress = false;

        // Only a connected screen needs disconnecting
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
            // Remove the route changed callback
            selectedDevice.mDeviceController.getSyncVideoClient().removeOnRouteChangedCallback();
            // Both callbacks are detached first because the transition below nulls selectedDevice
            // and may replace it with the local device.
            selectedDevice.mDeviceController.getSyncVideoClient().removeOnUIStateChangedCallback();

            Logger.v(LOG_TAG, String.format("Disconnecting from current device %s", selectedDevice));
            // Kept so the controller call still reaches the screen after setStateAndDevice has
            // changed selectedDevice.
            DeviceInstance deviceInstance = selectedDevice;

            // Update current instance connected state -- skip the same check
            setStateAndDevice(DeviceState.DISCONNECTED, selectedDevice);

            if (null != deviceInstance.mDeviceController) {
                // Runs after the model already reads DISCONNECTED or PHONE_CONNECTED, so the
                // change is made and broadcast before the controller is told.
                deviceInstance.mDeviceController.disconnect(updateVideoState, reason);
            }
        }
    }

    @Override
    public void addUIStateChangedCallback(IUIStateChangedCallback callback) {
        // No duplicate check: a listener added twice is called twice, and each remove call takes
        // out one occurrence.
        uiStateChangedCallbacks.add(callback);
    }

    @Override
    public void removeUIStateChangedCallback(IUIStateChangedCallback callback) {
        uiStateChangedCallbacks.remove(callback);
    }

    // --------------------------------------------------
    // Debug utils
    // --------------------------------------------------

    protected String getDebugDescription() {
        return "\n-------------------------------\n" +
            "Current Device Model" +
            "\nDevice Instance = " + (null != selectedDevice ? selectedDevice.mFriendlyName  : "NULL") +
            "\nDevice State = " + selectedDeviceState +
            "\n-------------------------------\n";
    }
}
