// DisconnectionMonitor probe for devices that can only tell whether some app is running:
// succeeds while one is, fails otherwise (so MetaCommand retries until its timeout).
package tv.belsario.model.controllers.devices.extensions.disconnection;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class IsAnyAppRunningCheckCommand extends Command<Boolean> {

    private DeviceController mDeviceController;

    public IsAnyAppRunningCheckCommand(DeviceController deviceController) {
        mDeviceController = deviceController;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> callback) {
        mDeviceController.isAnyAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (Boolean.TRUE.equals(isRunning)) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(BelsarioError.newError("APP_NOT_RUNNING", "No app is running on the screen"));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }
}
