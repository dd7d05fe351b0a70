package tv.belsario.api.session;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;

/**
 * <p>To monitor state of the Belsario SDK</p>
 */
public class BelsarioSessionManager {

    // Public APIs


    /**
     * <p> To get current SDK state
     **/
    public int getSessionState() {
        return mSessionState;
    }

    /**
     * <p> To register to get connection status notifications
     **/
    public void addSessionStateListener(SessionStateListener listener) {
        mSessionStateListeners.add(listener);
    }

    /**
     * Unregister listener
     **/
    public void removeSessionStateListener(SessionStateListener listener) {
        mSessionStateListeners.remove(listener);
    }

    /**
     * To check if a session is connecting
     *
     * @return true if a remote device is connecting, false otherwise.
     **/
    public boolean isConnecting() {
        return mSessionState == 3;
    }

    /**
     * To check if a session is connected
     *
     * @return true if a remote device is connected, false otherwise
     **/
    public boolean isConnected() {
        return mSessionState == 4;
    }

    /**
     * To check if the connection was a result of a reconnection
     *
     * @return true if a remote device is reconnected, false otherwise
     **/
    public boolean didReconnect() {
        return CurrentDeviceModelFactory.getCastModelInstance().getDidReconnect();
    }

    /**
     * Disconnect the current session
     */
    public void disconnectSession() {
        // Deselects only while connected; in any other state this does nothing.
        if (null != getCurrentSession()) {
            CurrentDeviceModelFactory.getCastModelInstance().deselect(false);
        }
    }

    /**
     * Get a handle to the current session
     */
    public BelsarioSession getCurrentSession() {


        // Returns null unless the state is 4, even while a session object exists.
        if (isConnected()) {
            return mCurrentSession;
        }

        return null;
    }

    /**
     * Trigger the device selection card UI
     */
    public void onCastIconClicked(Activity activity) {
        EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
        epm.castIcon(activity);
    }


    /**
     * Track the device selection card shown metric
     */
    public void trackDeviceSelectionShownEvent() {
        MetricsAdapter.deviceSelectionCardShown();
    }

    // Internal methods

    private CopyOnWriteArraySet<SessionStateListener> mSessionStateListeners;
    private int mSessionState;
    private BelsarioSession mCurrentSession;

    public BelsarioSessionManager(Context context) {
        mSessionStateListeners = new CopyOnWriteArraySet<>();
        // Must be set before registering, because registration runs onStateChanged at once and
        // compares the new state against this value.
        mSessionState = 1;
        registerBroadcastReceivers(context);
    }

    private void registerBroadcastReceivers(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(mDeviceCacheReceiver,
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mDeviceStateReceiver,
                new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // Sync to current state
        onStateChanged();
    }

    private BroadcastReceiver mDeviceCacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateChanged();
        }
    };

    private BroadcastReceiver mDeviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateChanged();
        }
    };

    private void onStateChanged() {
        int newState;
        // With no allowed devices the state is 1, whatever the cast model reports as selected.
        if (DeviceCache.getInstance().getAllowedDeviceList().isEmpty()) {
            newState = 1;
        } else {
            CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getCastModelInstance().getSelectedDeviceState();
            newState = SessionStateHelper.toSessionState(deviceState);
        }

        // Notify if state is different
        if (newState != mSessionState) {
            onSessionStateChanged(newState);
        }
    }

    private void onSessionStateChanged(int newState) {
        if (4 == newState) {
            DeviceInstance connectedDevice = CurrentDeviceModelFactory.getCastModelInstance().getConnectedDevice();

            // Without a connected device the state is not updated and listeners are not told, so
            // the next broadcast tries the move to 4 again.
            if (null == connectedDevice) {
                return;
            }

            mCurrentSession = new BelsarioSession(connectedDevice);
        } else {
            // Leaving state 4 tears down the session's volume and video clients before dropping
            // the session.
            clearCurrentSession();
        }

        // The state is stored before notifying, so listeners calling isConnected or
        // getCurrentSession see the new value. The copy-on-write set lets listeners add or remove
        // themselves during the loop.
        mSessionState = newState;
        for (SessionStateListener listener : mSessionStateListeners) {
            if (null != listener) {
                listener.onSessionStateChanged(mSessionState);
            }
        }
    }

    private void clearCurrentSession() {
        if (null != mCurrentSession) {
            mCurrentSession.tearDown();
        }

        mCurrentSession = null;
    }

}
