// Callback of AutomaticDeviceSelectionWaiter: gives it the selection state to apply and hears
// which device the wait ended with.
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import tv.belsario.model.types.devices.DeviceInstance;

public interface DeviceSelectionCallback {

    AutomaticDeviceSelectionState getSelectionState();

    /**
     * Called on the UI thread when the wait ends: with the device the policy selected, or null
     * when the wait timed out or the policy selects none.
     */
    void onDeviceReady(DeviceInstance deviceInstance);
}
