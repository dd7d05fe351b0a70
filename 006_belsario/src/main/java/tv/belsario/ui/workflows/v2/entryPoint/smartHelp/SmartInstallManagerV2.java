/*
 * Keeps a list of devices on which the app can be installed and reports it to a card callback.
 * getAppInstallableDevices stores the callback, seeds the list with the device from
 * getAppInstallDevice, reports it, then runs refreshDeviceOptions. A device-cache-changed
 * broadcast reruns that same refresh. The refresh drops listed devices that are no longer allowed,
 * then asks each newly allowed device's controller whether the app is installed, and adds matches
 * on the UI thread. Selecting a device marks the card for dismissal and hands off to automatic
 * device selection fixed on that instance.
 */
package tv.belsario.ui.workflows.v2.entryPoint.smartHelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.SmartInstallManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SmartInstallManagerV2 extends SmartInstallManager {
    // Callback
    @VisibleForTesting
    public SmartInstallCardContract.Callback appInstallableDevicesCallback;

    // Contains devices that require app installation
    private final List<DeviceInstance> appInstallableDevices = new ArrayList<>();

    public SmartInstallManagerV2(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    /////////////////////////////
    // Model Listeners
    /////////////////////////////

    @Override
    protected void addModelListeners() {
        super.addModelListeners();

        // Registered after the base listeners so both sets stay active. Each cache-changed
        // broadcast reruns the full refresh, so the card tracks the allowed device set.
        registerBroadcastReceiver(new BroadcastReceiver() {
                                      @Override
                                      public void onReceive(final Context context, final Intent intent) {
                                          Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
                                          refreshDeviceOptions();
                                      }
                                  },
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
    }

    /**
     * Test hook for the protected listener setup.
     */
    @VisibleForTesting
    public void testAddModelListeners() {
        addModelListeners();
    }

    @VisibleForTesting
    public void refreshDeviceOptions() {
        // Until getAppInstallableDevices supplies a callback there is nobody to report to, so the
        // refresh is skipped entirely.
        if(null == appInstallableDevicesCallback) {
            Logger.w(LOG_TAG, "AppInstallableDevicesCallback must not be null");
            return;
        }

        // Working on a copy lets the removeAll below trim it without touching the list returned by
        // the cache.
        ArrayList<DeviceInstance> allowedDevices = new ArrayList<>(DeviceCache.getInstance().getAllowedDeviceList());
        Logger.v(LOG_TAG, "allowedDevices after the device list is changed");
        for (DeviceInstance di : allowedDevices) {
            Logger.v(LOG_TAG, di.mFriendlyName);
        }

        // Update the list of existing devices in the card
        // so that devices which are no longer allowed are not displayed to the user
        boolean isAppInstallableListChanged = appInstallableDevices.retainAll(allowedDevices);
        // retainAll returns true only when a listed device was removed. Example: listed {A,B} and
        // allowed {A,C} drops B and reports {A}; after the removeAll below, allowed becomes {C},
        // so only C is queried.
        if(isAppInstallableListChanged && null != appInstallableDevicesCallback) {
            appInstallableDevicesCallback.onDeviceListUpdated(appInstallableDevices);
        }

        // Fetch app installed status of newly discovered devices only.
        allowedDevices.removeAll(appInstallableDevices);

        Logger.v(LOG_TAG, "allowedDevices after removing the existing app installable devices");
        for (DeviceInstance di : allowedDevices) {
            Logger.v(LOG_TAG, di.mFriendlyName);
        }

        // When every allowed device is already listed, no status query is started.
        if(!allowedDevices.isEmpty()) {
            fetchAppInstallationStatusAndInvokeUICallback(allowedDevices);
        }
    }

    @VisibleForTesting
    public void fetchAppInstallationStatusAndInvokeUICallback(ArrayList<DeviceInstance> allowedDevices) {
        // Each query is asynchronous, so answers can arrive in any order and each matching device
        // is added on its own.
        for (final DeviceInstance device : allowedDevices) {

            // A null controller counts as not requiring an install.
            boolean requiresAppInstall = null != device.mDeviceController && device.mDeviceController.requiresAppInstall();
            // The guided-flow config is looked up per device type. A missing or unreadable
            // "enable" flag reads as false.
            JSONObject smartInstallGuidedFlowConfig =  UiConfigManager.getInstance().getFlowSmartInstallGuided(device.getDeviceType().mConfigName);
            boolean isGuidedFlowEnabled = (Boolean) JSONReadHelper.readBoolean(smartInstallGuidedFlowConfig, "enable").getValueOrDefault(false);

            // Only query known devices that need the app and offer a way to install it
            if (device.getDeviceType() != DeviceType.UNKNOWN &&
                    requiresAppInstall &&
                    null != device.mDeviceController &&
                    (device.mDeviceController.canLaunchAppStore() || isGuidedFlowEnabled)) {
                // The answer arrives through this callback rather than as a return value.
                device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isAppInstalled) {
                        Logger.v(LOG_TAG, "App status is fetched successfully for device " +
                                "= " + device.mFriendlyName + ", " +
                                "isAppInstalled = " + isAppInstalled);

                        // If the app is not installed on the device, add the device to
                        // the list and invoke UI callback
                        if (!isAppInstalled) {
                            // Installed devices are never added here, and a device that is already
                            // listed is not removed by this path.
                            addDeviceAndInvokeUICallback(device);
                        }
                    }

                    // A failed query still lists the device when the include-unpaired config flag
                    // is on and its controller requires pairing; otherwise the failure is only
                    // logged.
                    @Override
                    public void onFailure(BelsarioError belsarioError) {
                        boolean includeUnpairedDevices = UiConfigManager.getInstance().getFlowSmartInstallIncludeUnpairedDevices();
                        if (includeUnpairedDevices && device.mDeviceController.requiresPairing()) {
                            Logger.d(LOG_TAG, "UNPAIRED DEVICE FOUND " + device.getDeviceType() + " Adding to the SmartInstallCard Device = " + device.mFriendlyName);
                            addDeviceAndInvokeUICallback(device);
                        } else {
                            // Guards the log message against a null error.
                            String errorMessage = (null != belsarioError) ? belsarioError.getLocalizedMessage() : "Unknown error";

                            Logger.e(LOG_TAG, "Failure obtaining app install status from device " +
                                    "= " + device.getDeviceType() + ", " +
                                    "name = " + device.mFriendlyName + ", " +
                                    "error = " + errorMessage + ")");
                        }
                    }
                });
            }
        }
    }

    /**
     * Updates the {@link List<DeviceInstance>} eligible for app installation
     * and invokes the UI callback.
     *
     * Note that this method ensures that the operations are performed on the
     * main thread.
     */
    private void addDeviceAndInvokeUICallback(final DeviceInstance device) {
        // All list changes and callback calls happen on the UI thread, so the list and the card
        // stay in step. The contains check matters because a second refresh can query a device
        // again before its first answer lands, and the device would otherwise be added twice.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (!appInstallableDevices.contains(device)) {
                    appInstallableDevices.add(device);

                    // Checked again because the callback field is public and can be changed
                    // between posting and running.
                    if(null != appInstallableDevicesCallback) {
                        appInstallableDevicesCallback.onDeviceListUpdated(appInstallableDevices);
                    }
                }
            }
        });
    }

    /////////////////////////////
    // Presentation Responder Methods
    /////////////////////////////

    @Override
    public void userDidSelectDevice(DeviceInstance deviceInstance) {
        // Base handling runs first. The line that follows stops the card from being popped when
        // hidden.
        super.userDidSelectDevice(deviceInstance);

        // remove and hide the card
        SmartInstallManagerV2.this.shouldPopCardOnHide = false;
        // The card is marked for dismissal only when a view is attached.
        if (null != view) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }

        // trigger an AutomaticDeviceSelection with the selected device
        // setup the strategy to be specific device and set the device
        BelsarioUi.getWorkflowManager().<SmartInstallWorkflowStateV2>
                getWorkflowState(SmartInstallManagerV2.this).getAutomaticDeviceSelectionState()
                .setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
        // Writes to the same selection state whose policy was just set to SpecificDeviceInstance,
        // naming the device to use.
        BelsarioUi.getWorkflowManager().<SmartInstallWorkflowStateV2>
                getWorkflowState(SmartInstallManagerV2.this).getAutomaticDeviceSelectionState()
                .setPolicyDeviceInstance(deviceInstance);
        // The policy and device are set before onFinish, so they are in place when the
        // automatic-selection manager takes over.
        onFinish(new AutomaticDeviceSelectionManager(SmartInstallManagerV2.this));

    }

    /**
     * Fetches the list of devices that are eligible for app-installation
     */
    @Override
    public void getAppInstallableDevices(SmartInstallCardContract.Callback appInstallableDevicesCallback) {
        // Base handling runs first. A null callback changes nothing here.
        super.getAppInstallableDevices(appInstallableDevicesCallback);

        if(null != appInstallableDevicesCallback) {
            this.appInstallableDevicesCallback = appInstallableDevicesCallback;

            // Add the device for which the receiver is installed
            DeviceInstance deviceInstance = getAppInstallDevice();
            // The seed device is added only when present and not already listed, which avoids
            // duplicates on repeated calls.
            if(deviceInstance != null && !this.appInstallableDevices.contains(deviceInstance))
                this.appInstallableDevices.add(getAppInstallDevice());
            // Reports at once, before any asynchronous status query, so the card can show the
            // seeded device right away.
            this.appInstallableDevicesCallback.onDeviceListUpdated(this.appInstallableDevices);
            // Runs the first refresh now that a callback is stored, since refreshDeviceOptions
            // returns early without one.
            refreshDeviceOptions();
        }
    }

    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    @VisibleForTesting
    public List<DeviceInstance> getAppInstallableDevices() {
        return this.appInstallableDevices;
    }
}
