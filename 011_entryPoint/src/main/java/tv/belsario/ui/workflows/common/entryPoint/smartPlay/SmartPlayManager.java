/*
 * Drives the smart play workflow by first running a NoWifiDevicesManager child. If that child
 * finishes with a PostDeviceSelectionManager (no network or no devices), that step is passed on as
 * this manager's next state. If it finishes with no next state, checkCurrentDevice chooses the
 * next step. An existing non-local selection leads to the device card. Having no target device
 * leads to deselection and automatic device selection. Otherwise it leads to post-selection, with
 * the local device selected first when it is the target.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartPlay;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck.NoWifiDevicesManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Logger;

public class SmartPlayManager extends ParentStateManager {

    private static int playOnDeviceCount = 0;

    public SmartPlayManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager childState) {

        // If the base class refuses to start, no child is launched.
        if (!super.start(childState)) return false;

        startChild(NoWifiDevicesManager.class);

        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager childState) {
        if (!super.onChildFinished(childState)) return false;

        // childStateManager is the child that just ran, while childState is the next state that
        // child passed to onFinish, or null if it passed none.
        if (childStateManager instanceof NoWifiDevicesManager) {
            if (null == childState) {
                checkCurrentDevice();
                return true;
            } else if (childState instanceof PostDeviceSelectionManager) {
                onFinish(childState);
                return true;
            }
        }

        // Other child and next-state combinations are accepted without finishing this manager.
        return true;
    }

    private void checkCurrentDevice() {
        SmartPlayChecker smartPlayChecker =
                new SmartPlayChecker();
        // Passing the request's options lets a forced show or hide of the smart play card override
        // the configured frequency inside the checker.
        smartPlayChecker.setSmartPlayOptions(BelsarioUi.getWorkflowManager().getWorkflowState(this).getSmartPlayOptions());

        // This runs before the selection check below and may advance the play count even when a
        // device is already selected. With frequency 3, no persistence, no repeat mode and no
        // connected screen, the first call sees count 0, gets null and so goes to automatic device
        // selection. The second call sees count 1 and gets the local device.
        DeviceInstance targetDevice = smartPlayChecker.checkTargetDevice();
        DeviceInstance currentDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        // A selected non-local device takes priority over whatever target the checker returned.
        if (null != currentDevice &&
                currentDevice != DeviceInstance.getLocalDevice()) {
            Logger.v(LOG_TAG, "Device already selected, finishing state");
            onFinish(new DeviceCardManager(this));
        } else if (null == targetDevice) {
            // Before launching device selection, make sure there is no device currently selected.
            CurrentDeviceModelFactory.getInstance().deselect();
            onFinish(new AutomaticDeviceSelectionManager(this));
        }
        else {
            if (targetDevice == DeviceInstance.getLocalDevice()) {
                // The config mismatch is only logged, and playback on the local device still goes
                // ahead.
                if (!UiConfigManager.getInstance().getFlowSmartPlayInvokePlayOnLocalDevice()) {
                    Logger.w(LOG_TAG, "SmartPlayManager shouldn't be playing on phone when smart play short-cut is enabled!");
                }

                // Selects the local device explicitly, so the post-selection step sees it as the
                // current device.
                CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
            }
            onFinish(new PostDeviceSelectionManager(this));
        }
    }
}
