// First step of the cast bar flow (the user tapped the cast bar): with a TV connected it goes to
// the player card or the device card, otherwise to device selection, connecting at once to the
// only TV around as the cast bar offered.
package tv.belsario.ui.workflows.common.entryPoint.castBar;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Logger;

/**
 * Finishes within start, naming the next state for the entry point manager.
 */
public class CastBarManager extends ParentStateManager {

    public CastBarManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) {
            return false;
        }

        checkCurrentDevice();
        return true;
    }

    private void checkCurrentDevice() {
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();

        if (null != connectedDevice) {
            if (null != CurrentVideoModel.getInstance().getCurrentVideo()) {
                Logger.d(LOG_TAG, "Casting to " + connectedDevice.mFriendlyName + ", going to the player card");
                onFinish(new PostDeviceSelectionManager(this));
            } else {
                Logger.d(LOG_TAG, "Connected to " + connectedDevice.mFriendlyName + ", going to the device card");
                onFinish(new DeviceCardManager(this));
            }
            return;
        }

        // The cast bar offers the only TV around directly ("Start casting now"), so that one is
        // selected without the device list.
        if (1 == DeviceCache.getInstance().getAllowedDeviceCount()) {
            BelsarioUi.getWorkflowManager().getWorkflowState(this)
                    .getAutomaticDeviceSelectionState()
                    .setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SingleDeviceInstance, false);
        }

        onFinish(new AutomaticDeviceSelectionManager(this));
    }
}
