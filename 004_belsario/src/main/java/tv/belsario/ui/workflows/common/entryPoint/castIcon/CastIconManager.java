/*
 * Runs the cast-icon flow by starting a FirstTimeManager child and, when it finishes, checking the
 * connected screen device and current video to pick the next workflow state. A connected device
 * with a current video leads to either the device status card or post device selection. Anything
 * else leads to automatic device selection, first setting a single-device policy in some cast-icon
 * cases. Each hand-off finishes this manager with a new manager as the next state.
 */
package tv.belsario.ui.workflows.common.entryPoint.castIcon;

import java.util.ArrayList;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Logger;

public class  CastIconManager extends ParentStateManager {

    public CastIconManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    // ----------------------------------------------------------------------
    // ParentStateManager overrides
    // ----------------------------------------------------------------------

    @Override
    public boolean start(TreeStateManager nextState) {

        // If the base start refuses, return false so no child is started.
        if (!super.start(nextState))
            return false;

        startChild(FirstTimeManager.class);

        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {
        if (!super.onChildFinished(nextState)) {
            return false;
        }

        // Only the first-time child leads on to the device check; any other child finishing ends
        // this manager with no next state.
        if (childStateManager instanceof FirstTimeManager) {
            checkCurrentDevice();
        } else {
            onFinish();
        }

        return true;
    }

    // ----------------------------------------------------------------------
    // Private
    // ----------------------------------------------------------------------

    private void checkCurrentDevice() {
        // If there is a connected device
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        // Both a connected screen device and a current video are needed to treat this as joining a
        // session that is already playing.
        if( (connectedDevice != null) && (CurrentVideoModel.getInstance().getCurrentVideo() != null) ) {

            VideoInfo videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
            CurrentDeviceModel.DeviceRoute route = CurrentDeviceModelFactory.getInstance().getSelectedDeviceRoute();

            // A null requested video with any route other than PLAYER goes to the device card; a
            // requested video, or a PLAYER route, goes to post device selection.
            if ((videoInfo == null) && (route != CurrentDeviceModel.DeviceRoute.PLAYER)) {
                Logger.d(LOG_TAG, "[PREVIEW MODE SCENARIO] We have just joined a video but the TV app says the route is not player, lets go to the device status card");
                onFinish(new DeviceCardManager(CastIconManager.this));
            } else {
                Logger.d(LOG_TAG, "[POST DEVICE SELECTION SCENARIO] We have just joined a video, lets go to the post device selection manager");
                onFinish(new PostDeviceSelectionManager(this));
            }

        } else {

            // Check for the single device trigger for cast icon scenarios
            // This is needed so that we do not go to any device selection scenario
            // instead we should connect to the screen
            if (BelsarioUi.getWorkflowManager().getWorkflowState(this).getEntryPoint() ==
                    EntryPointManager.EntryPoint.CAST_ICON) {
                ArrayList<DeviceInstance> devices = DeviceCache.getInstance().getAllowedDeviceList();
                // Exactly one allowed device is needed for the shortcut; with zero or two devices
                // the policy is left alone.
                if (devices.size() == 1) {
                    connectedDevice = devices.get(0);
                    // The single-device policy is set only when fast cast is enabled in the UI
                    // config and the device has a controller that is not a Google Cast controller.
                    if (UiConfigManager.getInstance().getFlowCastIconFastCast()
                            && connectedDevice.mDeviceController != null
                            && !connectedDevice.mDeviceController.isGoogleCastController()) {
                        BelsarioUi.getWorkflowManager().getWorkflowState(this)
                                .getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.
                                        AutomaticDeviceSelectionPolicy.SingleDeviceInstance, false);
                    }
                }
            }

            // Reached whether or not the policy was set, so this branch always ends in automatic
            // device selection.
            onFinish(new AutomaticDeviceSelectionManager(this));
        }
    }
}
