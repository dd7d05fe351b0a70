// Presets of the simulated test devices (TestDeviceScanner): the controller properties a test
// device of each kind starts from. The app is installed on all; the kinds that ask for pairing say so.
package tv.belsario.model.controllers.devices.base;

import tv.belsario.model.controllers.devices.implementations.DeviceControllerProperties;

public enum DeviceControllerConfig {
    TEST_DEVICE(false),
    TEST_DEVICE_PAIRING(true),
    TEST_DEVICE_WITH_NO_APP_INSTALL(false),
    TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL(true),
    CHROMECAST(false),
    FIRETV(false),
    ROKU(false),
    SAMSUNGTV_TIZEN(false),
    LG_WEBOS(true),
    XBOX_ONE(false);

    public final DeviceControllerProperties properties;

    DeviceControllerConfig(boolean pairingEnabled) {
        properties = new DeviceControllerProperties.Builder().setPairingEnabled(pairingEnabled).build();
    }
}
