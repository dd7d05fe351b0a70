// First step of the deep link flow (a link to a video, or to a TV by its attributes, opened the
// SDK): plays the linked video on the connected TV, or lets the user pick a TV, or plays it on the
// phone when the UI config turns device selection off for deep links.
package tv.belsario.ui.workflows.common.entryPoint.deepLink;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Logger;

/**
 * Finishes within start, naming the next state for the entry point manager. A deep link to a TV
 * (EntryPointManager.connectToReceiver) has already set the automatic selection policy for it.
 */
public class DeepLinkManager extends ParentStateManager {

    public DeepLinkManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) {
            return false;
        }

        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        boolean hasRequestedVideo = null != CurrentVideoModel.getInstance().getRequestedVideo();

        if (null != connectedDevice) {
            Logger.d(LOG_TAG, "Deep link while connected to " + connectedDevice.mFriendlyName);
            onFinish(hasRequestedVideo ? new PostDeviceSelectionManager(this) : new DeviceCardManager(this));
        } else if (hasRequestedVideo && !UiConfigManager.getInstance().getFlowDeepLinkShowDeviceSelection()) {
            Logger.d(LOG_TAG, "Deep link without device selection: playing on the phone");
            CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
            onFinish(new PostDeviceSelectionManager(this));
        } else {
            onFinish(new AutomaticDeviceSelectionManager(this));
        }
        return true;
    }
}
