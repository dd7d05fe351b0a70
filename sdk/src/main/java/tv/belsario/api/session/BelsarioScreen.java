// The TV of a BelsarioSession.
package tv.belsario.api.session;

import tv.belsario.model.types.devices.DeviceInstance;

public class BelsarioScreen {

    private final DeviceInstance mDevice;

    BelsarioScreen(DeviceInstance device) {
        mDevice = device;
    }

    public ScreenInfo getScreenInfo() {
        return new ScreenInfo();
    }

    /** What the host may show of the TV. */
    public class ScreenInfo {
        public String getFriendlyName() {
            return mDevice.mFriendlyName;
        }
    }
}
