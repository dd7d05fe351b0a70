/*
 * Picks the next workflow step from network and device availability as soon as it starts. With no
 * local network, or with zero allowed devices in the cache, it selects the phone's local device
 * and finishes, passing a PostDeviceSelectionManager as the next state. Otherwise it finishes with
 * no next state, and the parent decides what follows.
 */
package tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck;

import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class NoWifiDevicesManager extends ThreadSafeStateManager {

    public NoWifiDevicesManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {
        // If the base class refuses to start, no checks run and nothing is selected.
        if (!super.start()) return false;

        if (!Environment.isConnectedToLocalNetwork()) {
            onNoWifi();
            return true;
        }

        // Reached only with a local network, so an empty cache here means no allowed devices on
        // the network.
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            onNoDevices();
            return true;
        }

        onWifiAndDevices();
        return true;
    }

    protected void onNoDevices() {
        onNoWifiOrDevices();
    }

    protected void onNoWifi() {
        onNoWifiOrDevices();
    }

    /**
     * Both failure cases select the local device before finishing, so the post-selection step
     * always sees a device chosen.
     */
    private void onNoWifiOrDevices() {
        CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
        onFinish(new PostDeviceSelectionManager(this));
    }

    protected void onWifiAndDevices() {
        onFinish();
    }
}
