// DisconnectionMonitor probe: succeeds while our app is running on the device, fails when the
// device says it is not or cannot be asked (so MetaCommand retries until its timeout).
package tv.belsario.model.controllers.devices.extensions.disconnection;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class AppStatusCheckCommand extends Command<Boolean> {

    private DeviceController mDeviceController;

    public AppStatusCheckCommand(DeviceController deviceController) {
        mDeviceController = deviceController;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> callback) {
        mDeviceController.isAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (Boolean.TRUE.equals(isRunning)) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(BelsarioError.newError("APP_NOT_RUNNING", "Screen app is not running"));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }
}
