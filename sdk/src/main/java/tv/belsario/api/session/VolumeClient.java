// Volume control of a BelsarioSession's TV, through its device controller until the session is
// torn down.
package tv.belsario.api.session;

import tv.belsario.model.controllers.devices.base.DeviceController;

public class VolumeClient {

    private DeviceController mDeviceController;

    VolumeClient(DeviceController deviceController) {
        mDeviceController = deviceController;
    }

    void tearDown() {
        mDeviceController = null;
    }
}
