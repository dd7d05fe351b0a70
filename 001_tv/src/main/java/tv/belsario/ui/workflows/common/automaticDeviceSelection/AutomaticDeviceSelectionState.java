/*
 * Holds the rule for picking a device without asking the user, and the device that rule picked. A
 * caller sets a Policy and a wait flag, and may set a target device directly or build one from a
 * type name. It then calls autoSelectDevice, which matches the policy against the device cache's
 * sorted list and stores the match. getAutoSelectedDevice returns whatever the last
 * autoSelectDevice call found, or null after reset, because nothing else updates that field.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import tv.belsario.utils.Logger;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.DeviceSessionManager;
import tv.belsario.model.session.device.DeviceSessionState;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

public class AutomaticDeviceSelectionState {

    private static final String LOG_TAG = "AutomaticDeviceSelectionState";

    /**
     * None selects nothing. The two Specific policies match against specificDevice, by equality or
     * by device id plus name. SingleDeviceInstance picks only when exactly one device is listed.
     * FirstDeviceInstance picks the head of the sorted list.
     */
    public enum Policy {
        None,
        SpecificDeviceInstance,
        SpecificDeviceAttributes,
        SingleDeviceInstance,
        FirstDeviceInstance
    }

    @NonNull
    private AutomaticDeviceSelectionState.Policy policy = AutomaticDeviceSelectionState.Policy.None;
    /**
     * Read back by callers through isShouldWait; autoSelectDevice itself never looks at it.
     */
    private boolean shouldWait = false;

    @Nullable
    private DeviceInstance specificDevice = null;
    /**
     * Output of autoSelectDevice. Every branch clears it before matching, so a failed match leaves
     * null rather than an earlier pick.
     */
    @Nullable
    private DeviceInstance autoSelectedDevice = null;

    @NonNull
    public AutomaticDeviceSelectionState.Policy getPolicy() {
        return policy;
    }

    public boolean isShouldWait() {
        return shouldWait;
    }

    @Nullable
    public DeviceInstance getSpecificDevice() {
        return specificDevice;
    }

    public void reset() {
        this.policy = AutomaticDeviceSelectionState.Policy.None;
        this.shouldWait = false;
        this.specificDevice = null;
        this.autoSelectedDevice = null;
    }

    public void setPolicy(@NonNull AutomaticDeviceSelectionState.Policy p, boolean wait) {
        this.policy = p;
        this.shouldWait = wait;
    }

    public void setSpecificDevice(@Nullable DeviceInstance deviceInstance) {
        this.specificDevice = deviceInstance;
    }

    /**
     * Builds and persists a target device from a type name, with the display name only when one is
     * given. An empty type returns before anything is persisted or set, leaving any earlier
     * specificDevice in place.
     */
    public void setDeviceFromType(@NonNull String type, @NonNull String name) {
        DeviceInstance deviceInstance = new DeviceInstance();
        if(TextUtils.isEmpty(type)) {
            return;
        }
        deviceInstance.setType(DeviceType.fromName(type));
        if(!TextUtils.isEmpty(name)) {
            deviceInstance.name = name;
        }
        deviceInstance.persist();
        setSpecificDevice(deviceInstance);
    }

    //***********************
    // Compute AutoSelectionDevice based on set Policy
    //***********************************

    public void autoSelectDevice() {
        if (policy == Policy.None) {
            Logger.v(LOG_TAG, "Policy is none");
            autoSelectedDevice = null;
            Logger.v(LOG_TAG, "AutoselectedDevice = " + autoSelectedDevice);
            return;
        }

        // Fetched once and shared by every non-None branch, so each policy sees the same ordering.
        List<DeviceInstance> allowedDevices = DeviceCache.getInstance().getSortedDevices();

        if (policy == Policy.SpecificDeviceInstance) {
            Logger.v(LOG_TAG, "Policy is specificDeviceInstance = " + specificDevice);
            autoSelectedDevice = null;

            // With no target set, this policy cannot match and the result stays null.
            if (specificDevice != null) {
                for (DeviceInstance device : allowedDevices) {
                    if (device.equals(specificDevice)) {
                        autoSelectedDevice = device;
                        Logger.v(LOG_TAG, "AutoselectedDevice = " + autoSelectedDevice.describe());
                        // Only this branch pushes a DISCONNECTED state to the session manager when
                        // it finds its device; the other policies leave session state alone.
                        DeviceSessionManager.getInstance().updateState(DeviceSessionState.ConnectionState.DISCONNECTED, null);
                        return;
                    }
                }
            }
            return;
        }

        if (policy == Policy.SpecificDeviceAttributes) {
            Logger.v(LOG_TAG, "Policy is specificDeviceAttributes = " + specificDevice);
            autoSelectedDevice = null;

            if (specificDevice != null) {
                for (DeviceInstance device : allowedDevices) {
                    // The device id must match, and the name must match ignoring case unless the
                    // target's name is "UNKNOWN". For example, a target with id X named "unknown"
                    // matches the first listed device with id X, whatever that device is called.
                    if (device.getDeviceId().equals(specificDevice.getDeviceId()) &&
                            (device.name.equalsIgnoreCase(specificDevice.name) ||
                                    specificDevice.name.equalsIgnoreCase("UNKNOWN"))) {
                        autoSelectedDevice = device;
                        Logger.v(LOG_TAG, "AutoselectedDevice = " + autoSelectedDevice.describe());
                        return;
                    }
                }
            }
            return;
        }

        if (policy == Policy.SingleDeviceInstance) {
            Logger.v(LOG_TAG, "Policy is singleDeviceAttributes");
            autoSelectedDevice = null;
            // More than one device makes the choice ambiguous, so nothing is picked: a list of
            // size 1 gives that device, while size 0 or 3 gives null.
            if (allowedDevices.size() == 1) {
                autoSelectedDevice = allowedDevices.get(0);
            }
            Logger.v(LOG_TAG, "AutoselectedDevice = " + autoSelectedDevice);

            return;
        }

        if (policy == Policy.FirstDeviceInstance) {
            autoSelectedDevice = null;
            // An empty cache leaves null; otherwise the first entry in the cache's sort order
            // wins.
            if (allowedDevices.size() > 0) {
                autoSelectedDevice = allowedDevices.get(0);
            }
            Logger.v(LOG_TAG, "AutoselectedDevice = " + autoSelectedDevice);
        }
    }

    @Nullable
    public DeviceInstance getAutoSelectedDevice() {
        return this.autoSelectedDevice;
    }
}
