// Kind of controller a device gets (chosen from its DeviceType by DeviceTypeToControllerMapper):
// the controller class the factory builds for it, and the connection extension wrapped around
// that controller. A kind with no controller class gets no controller.
package tv.belsario.model.controllers.devices.base;

import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.devices.extensions.connection.AppConnectionExtension;
import tv.belsario.model.controllers.devices.implementations.FireTVController;
import tv.belsario.model.controllers.devices.implementations.GenericDialController;
import tv.belsario.model.controllers.devices.implementations.GenericDialInstallController;
import tv.belsario.model.controllers.devices.implementations.GoogleCastAssistController;
import tv.belsario.model.controllers.devices.implementations.GoogleCastController;
import tv.belsario.model.controllers.devices.implementations.LGWebOSController;
import tv.belsario.model.controllers.devices.implementations.RokuController;
import tv.belsario.model.controllers.devices.implementations.SamsungTizenCloudAppController;
import tv.belsario.model.controllers.devices.implementations.SamsungTizenInstalledAppController;
import tv.belsario.model.controllers.devices.implementations.SonyScalarController;
import tv.belsario.model.controllers.devices.implementations.TestAppController;
import tv.belsario.model.controllers.devices.implementations.VizioSmartcastController;

public enum DeviceControllerType {
    UNKNOWN(null, null),
    ANDROID(null, null),
    BAD_DEVICE(null, null),
    TEST_DEVICE(TestAppController.class, AppConnectionExtension.class),
    TEST_DEVICE_PAIRING(TestAppController.class, AppConnectionExtension.class),
    TEST_DEVICE_WITH_NO_APP_INSTALL(TestAppController.class, AppConnectionExtension.class),
    TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL(TestAppController.class, AppConnectionExtension.class),
    WAN_DEVICE(null, null),
    WIFI_DEVICE(null, null),
    APPLETV(null, null),
    ROKU(RokuController.class, AppConnectionExtension.class),
    FIRETV(FireTVController.class, AppConnectionExtension.class),
    CHROMECAST(GoogleCastController.class, AppConnectionExtension.class),
    CHROMECAST_ASSIST(GoogleCastAssistController.class, AppConnectionExtension.class),
    LG_NETCAST(GenericDialController.class, AppConnectionExtension.class),
    /** The TV app is a web app, opened through webOS's redirect app. */
    LG_WEBOS(LGWebOSController.class, AppConnectionExtension.class),
    /** The TV app is a webOS app installed from the LG store. */
    LG_WEBOS__FULL_APP(LGWebOSController.class, AppConnectionExtension.class),
    VIZIO(GenericDialController.class, AppConnectionExtension.class),
    VIZIO_SMARTCAST(VizioSmartcastController.class, AppConnectionExtension.class),
    SONYTV_2014(SonyScalarController.class, AppConnectionExtension.class),
    SONY_BDP(GenericDialController.class, AppConnectionExtension.class),
    SAMSUNGTV_SMART(SamsungTizenCloudAppController.class, AppConnectionExtension.class),
    SAMSUNGTV_TIZEN(SamsungTizenInstalledAppController.class, AppConnectionExtension.class),
    XBOX_ONE(GenericDialInstallController.class, AppConnectionExtension.class);

    /** Controller class; it must have a constructor taking a DeviceInstance. */
    public final Class<? extends DeviceController> mClientClass;
    /** Connection extension class; it must have a constructor taking a DeviceController. */
    public final Class<? extends DeviceClientExtension> mConnectionExtensionClass;

    DeviceControllerType(Class<? extends DeviceController> clientClass, Class<? extends DeviceClientExtension> connectionExtensionClass) {
        mClientClass = clientClass;
        mConnectionExtensionClass = connectionExtensionClass;
    }
}
