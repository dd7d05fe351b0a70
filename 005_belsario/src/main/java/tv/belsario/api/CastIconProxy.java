/*
 * Keeps a cast icon state worked out from three inputs, in a fixed order: whether the SDK is
 * active, how many allowed devices DeviceCache holds, and the selected device state of the cast
 * CurrentDeviceModel. The constructor registers three local broadcast receivers. Each one re-runs
 * the same chain, updateBasedOnSDKMode to updateBasedOnDeviceCache to
 * updateBasedOnSelectedDeviceState, which ends in setCastingState. Listeners are told only when
 * the state really changes. The class also passes icon clicks to BelsarioContext and builds a
 * sorted list of allowed device names from configuration.
 */
package tv.belsario.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class CastIconProxy {

    private static final String LOG_TAG = "CastIconProxy";
    /**
     * The application context is kept, so the receivers registered here do not hold on to a
     * caller's Activity.
     */
    private Context mContext;
    /**
     * Starts as DEACTIVATED and is changed only through setCastingState, so every change passes
     * its equality check.
     */
    private CastingState mCastingState;
    /**
     * A copy-on-write set lets notifyListeners iterate over a snapshot, so a listener may add or
     * remove listeners inside onStateChange without a ConcurrentModificationException; adding the
     * same listener twice keeps one entry.
     */
    private CopyOnWriteArraySet<CastIconStateListener> mCastStateListeners;
    /**
     * Holds every receiver registered through registerBroadcastReceiver, so unregisterReceivers
     * can remove them all.
     */
    private ArrayList<BroadcastReceiver> mBroadcastReceivers;

    public CastIconProxy(Context context) {

        mCastingState = CastingState.DEACTIVATED;
        mContext = context.getApplicationContext();
        mCastStateListeners = new CopyOnWriteArraySet<>();
        mBroadcastReceivers = new ArrayList<>();

        // This also works out the first state; no listener can be registered yet, so the change is
        // not reported and callers must read getCastState.
        registerReceivers();
    }

    private void registerReceivers() {

        // Listen to BelsarioContext's SDK mode changes
        registerBroadcastReceiver(new BroadcastReceiver() {
                                                 @Override
                                                 public void onReceive(Context context, Intent intent) {
                                                     Logger.i(LOG_TAG, "External signal - SDK mode changed with isSDKActive = " + BelsarioContext.getInstance().isSDKActive());
                                                     updateBasedOnSDKMode();
                                                 }
                                             },
                new IntentFilter("tv.belsario.action.SDK_MODE_CHANGED"));

        // Listen to CurrentDeviceModel's selected device state changes
        registerBroadcastReceiver(new BroadcastReceiver() {
                                                      @Override
                                                      public void onReceive(Context context, Intent intent) {
                                                          Logger.i(LOG_TAG, "External signal - Selected device state changed = " + CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
                                                          updateBasedOnSDKMode();
                                                      }
                                                  },
                new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));


        // Listen to DeviceCache's device count changes
        registerBroadcastReceiver(new BroadcastReceiver() {
                                                          @Override
                                                          public void onReceive(Context context, Intent intent) {
                                                              Logger.i(LOG_TAG, "External signal - Device cache changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
                                                              updateBasedOnSDKMode();
                                                          }
                                                      },
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

        // The broadcasts only report later changes, so the state is worked out once here from the
        // current values.
        updateBasedOnSDKMode();

    }

    private void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // LocalBroadcastManager delivers only intents sent inside this process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        mBroadcastReceivers.add(receiver);
    }

    private void unregisterReceivers() {
        // Removes each receiver that was added, then empties the list so a second call does
        // nothing.
        for (BroadcastReceiver receiver : mBroadcastReceivers) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        }
        mBroadcastReceivers.clear();
    }

    /**
     * @param activity Activity
     * This needs to be called on cast icon click so that Belsario can show dialog
     */
    public void performClick(Activity activity) {
        // A null activity is ignored silently; no dialog is requested.
        if (null == activity) {
            return;
        }
        BelsarioContext.getInstance().onCastIconClicked(activity);
    }

    public void addStateChangeListener(CastIconStateListener listener) {
        if (null == listener) {
            return;
        }
        mCastStateListeners.add(listener);
    }

    public void removeStateChangeListener(CastIconStateListener listener) {
        if (null == listener) {
            return;
        }
        mCastStateListeners.remove(listener);
    }

    private void notifyListeners() {
        Logger.d(LOG_TAG, "notifyListeners - State: " + mCastingState.name());
        for (CastIconStateListener listener : mCastStateListeners) {
            listener.onStateChange(mCastingState);
        }
    }

    private void updateBasedOnSDKMode() {

        BelsarioContext belsarioContext = BelsarioContext.getInstance();
        // An inactive SDK wins over everything: the state is DEACTIVATED whatever the device count
        // or selection.
        if (belsarioContext.isSDKActive()) {
            updateBasedOnDeviceCache();
        } else {
            setCastingState(CastingState.DEACTIVATED);
        }
    }

    private void updateBasedOnDeviceCache() {
        // Get count of screen devices
        int deviceCount = DeviceCache.getInstance().getAllowedDeviceCount();

        // With zero allowed devices the state is UNAVAILABLE, and the selected device state is
        // never read.
        if (0 == deviceCount) {
            setCastingState(CastingState.UNAVAILABLE);
        } else {
            updateBasedOnSelectedDeviceState();
        }
    }

    private void updateBasedOnSelectedDeviceState() {
        CurrentDeviceModel currentDeviceModel = CurrentDeviceModelFactory.getCastModelInstance();
        // Maps many session states onto three icon states. For example, SCREEN_PAIRING_STARTED
        // shows CONNECTING, and PHONE_CONNECTED shows DISCONNECTED, like no connection at all.
        switch (currentDeviceModel.getSelectedDeviceState()) {

            case PHONE_CONNECTED:
            case DISCONNECTED:
                setCastingState(CastingState.DISCONNECTED);
                break;

            case SCREEN_SELECTED:
            case SCREEN_PAIRING_STARTED:
            case SCREEN_INSTALL_STARTED:
            case SCREEN_APP_LAUNCH_STARTED:
            case SCREEN_CONNECTION_STARTED:
                setCastingState(CastingState.CONNECTING);
                break;

            case SCREEN_CONNECTED:
                setCastingState(CastingState.CONNECTED);
                break;

            // Any state not listed above also shows DISCONNECTED.
            default:
                setCastingState(CastingState.DISCONNECTED);
                break;
        }
    }

    private void setCastingState(CastingState castingState) {
        // Suppresses repeats: a DEVICE_CACHE_CHANGED broadcast that leaves the state at CONNECTED
        // triggers no listener call.
        if (castingState != mCastingState) {
            mCastingState = castingState;
            notifyListeners();
        }
    }

    public CastingState getCastState() {
        return mCastingState;
    }

    /**
     * Turns each configured device string into its DeviceType full name and skips strings that
     * resolve to UNKNOWN. If ConfigDBException is thrown, the list is returned as collected so far
     * and is not sorted.
     */
    public List<String> getAllowedScreenDevices() {
        List<String> allowedDeviceList = new ArrayList<>();
        try {
            Set<String> configList = ConfigManager.getInstance().getAllowedDeviceSet();
            for (String device : configList) {
                DeviceType type = DeviceType.getDeviceType(device);
                if (!DeviceType.UNKNOWN.equals(type)) {
                    allowedDeviceList.add(type.mFullName);
                }
            }
            try {
                // Sorts in natural String order; a failure is only logged, and the list is then
                // returned in set iteration order.
                Collections.sort(allowedDeviceList);
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        } catch (ConfigDBException e) {
            e.printStackTrace();
        }
        return allowedDeviceList;
    }

    /**
     * Is called with the new state only when it differs from the previous one.
     */
    public interface CastIconStateListener {
        void onStateChange(CastingState state);
    }
}
