/*
 * Translates a device's DeviceType into the DeviceControllerType that picks its controller, using
 * a fixed lookup table filled once when the class loads. Callers that also hold a
 * ScreenDeviceConfig use the two-argument get. It handles the one case that needs extra data, then
 * falls back to the plain table lookup. A null device or a type missing from the table yields
 * UNKNOWN.
 */
package tv.belsario.model.controllers.devices.factory;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

public class DeviceTypeToControllerMapper {
    /**
     * Filled only by the static initializer below and never changed afterwards in this class; a
     * DeviceType with no entry here resolves to UNKNOWN rather than null.
     */
    private static HashMap<DeviceType, DeviceControllerType> map;

    static {
        map = new HashMap<DeviceType, DeviceControllerType>();
        map.put(DeviceType.ANDROID, DeviceControllerType.ANDROID);
        map.put(DeviceType.UNKNOWN, DeviceControllerType.UNKNOWN);

        // Testing devices
        map.put(DeviceType.BAD_DEVICE, DeviceControllerType.BAD_DEVICE);
        map.put(DeviceType.TEST_DEVICE, DeviceControllerType.TEST_DEVICE);
        // Not every device type has a controller type of its own: this test type reuses
        // CHROMECAST.
        map.put(DeviceType.TEST_DEVICE_WITH_CHROMECAST, DeviceControllerType.CHROMECAST);
        map.put(
                DeviceType.TEST_DEVICE_WITH_NO_APP_INSTALL,
                DeviceControllerType.TEST_DEVICE_WITH_NO_APP_INSTALL);
        map.put(
                DeviceType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL,
                DeviceControllerType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL);
        map.put(DeviceType.TEST_DEVICE_PAIRING, DeviceControllerType.TEST_DEVICE_PAIRING);

        // WAN
        map.put(DeviceType.WAN_DEVICE, DeviceControllerType.WAN_DEVICE);
        // WiFi
        map.put(DeviceType.WIFI_DEVICE, DeviceControllerType.WIFI_DEVICE);

        // Screen devices
        map.put(DeviceType.APPLETV, DeviceControllerType.APPLETV);
        map.put(DeviceType.ROKU, DeviceControllerType.ROKU);
        map.put(DeviceType.FIRETV, DeviceControllerType.FIRETV);
        map.put(DeviceType.CHROMECAST, DeviceControllerType.CHROMECAST);

        // One of two device types in this table that share the CHROMECAST_ASSIST controller type.
        map.put(DeviceType.VERIZON_STREAM_TV, DeviceControllerType.CHROMECAST_ASSIST);

        // LG
        map.put(DeviceType.LG_NETCAST, DeviceControllerType.LG_NETCAST);
        map.put(DeviceType.LG_WEBOS, DeviceControllerType.LG_WEBOS);
        // Vizio
        map.put(DeviceType.VIZIO_SMARTCAST, DeviceControllerType.VIZIO_SMARTCAST);
        map.put(DeviceType.VIZIO, DeviceControllerType.VIZIO);
        // Sony
        map.put(DeviceType.SONYTV_2014, DeviceControllerType.SONYTV_2014);
        map.put(DeviceType.SONY_ANDROID_TV, DeviceControllerType.CHROMECAST_ASSIST);
        map.put(DeviceType.SONY_BDP, DeviceControllerType.SONY_BDP);
        // Samsung
        map.put(DeviceType.SAMSUNGTV_SMART, DeviceControllerType.SAMSUNGTV_SMART);
        map.put(DeviceType.SAMSUNGTV_TIZEN, DeviceControllerType.SAMSUNGTV_TIZEN);
        // MS
        map.put(DeviceType.XBOX_ONE, DeviceControllerType.XBOX_ONE);
    }

    /**
     * Checks the config-dependent case first, then defers to the table. For example, an LG_WEBOS
     * device whose config mAppType is "FULL" or "full" gets LG_WEBOS__FULL_APP. The same device
     * with no config, a null mAppType or any other value gets LG_WEBOS from the table.
     * LG_WEBOS__FULL_APP has no table entry, so only this overload can return it.
     */
    public static DeviceControllerType get(DeviceInstance deviceInstance, ScreenDeviceConfig deviceAppConfig) {
        DeviceControllerType controllerType = DeviceControllerType.UNKNOWN;
        if (null == deviceInstance) {
            return controllerType;
        }

        // Here, we take care of any device types for which we need additional information
        // to determine controller

        // LG FULL APP (based on the device app config)
        if (deviceInstance.getDeviceType().equals(DeviceType.LG_WEBOS) &&
                null != deviceAppConfig &&
                null != deviceAppConfig.mAppType &&
                deviceAppConfig.mAppType.equalsIgnoreCase("full")) {
            controllerType = DeviceControllerType.LG_WEBOS__FULL_APP;
            return controllerType;
        }

        // Everything else falls back to original type
        controllerType = get(deviceInstance);
        return controllerType;
    }

    /**
     * Plain table lookup; the containsKey check keeps the UNKNOWN default for unmapped types,
     * including a null device type, because no null key is ever put into the map.
     */
    public static DeviceControllerType get(DeviceInstance deviceInstance) {
        DeviceControllerType controllerType = DeviceControllerType.UNKNOWN;
        if (null == deviceInstance) {
            return controllerType;
        }
        if (map.containsKey(deviceInstance.getDeviceType())) {
            controllerType = map.get(deviceInstance.getDeviceType());
        }

        return controllerType;
    }
}
