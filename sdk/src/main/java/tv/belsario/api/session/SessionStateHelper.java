// Maps the selected device's state to BelsarioSessionManager's session state: 2 not connected,
// 3 connecting, 4 connected (state 1, no TV available, comes from the device cache).
package tv.belsario.api.session;

import tv.belsario.model.session.device.CurrentDeviceModel;

class SessionStateHelper {

    /**
     * The bit that all connecting states (SCREEN_SELECTED and the *_STARTED states) carry.
     */
    private static final int SCREEN_CONNECTING_MASK = 524288;

    static int toSessionState(CurrentDeviceModel.DeviceState deviceState) {
        switch (deviceState) {
            case SCREEN_CONNECTED:
            case SCREEN_DEEPLINK_COMPLETED:
                return 4;
            case SCREEN_LAUNCHED:
                return 3;
            default:
                return (deviceState.getValue() & SCREEN_CONNECTING_MASK) != 0 ? 3 : 2;
        }
    }
}
