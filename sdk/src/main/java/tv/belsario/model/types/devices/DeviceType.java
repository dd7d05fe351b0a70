// Kind of screen device. Each kind has a config name (its lowercase constant name, the key of its
// ScreenDeviceConfig in the cloud config), display names and the services it is made of.
package tv.belsario.model.types.devices;

import java.util.Locale;

import tv.belsario.api.ScreenType;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceType;

public enum DeviceType {
    UNKNOWN("Unknown", "Unknown Device", none(), none()),
    ANDROID("Android", "Android Device", none(), none()),
    APPLETV("Apple TV", "Apple TV", none(), none()),
    BAD_DEVICE("Bad Device", "Bad Device", none(), none()),
    CHROMECAST("Chromecast", "Chromecast", of(ServiceType.GOOGLECAST), none()),
    FIRETV("Fire TV", "Amazon Fire TV", of(ServiceType.DIAL), of(ServiceType.MEDIA_RENDERER)),
    LG_NETCAST("LG TV", "LG NetCast TV", of(ServiceType.DIAL), of(ServiceType.MEDIA_RENDERER, ServiceType.LG_WEBOS)),
    LG_WEBOS("LG TV", "LG webOS TV", of(ServiceType.LG_WEBOS), of(ServiceType.DIAL, ServiceType.MEDIA_RENDERER)),
    ROKU("Roku", "Roku", of(ServiceType.ECP), of(ServiceType.DIAL, ServiceType.MEDIA_RENDERER)),
    SAMSUNGTV_SMART("Samsung TV", "Samsung Smart TV", of(ServiceType.SAMSUNG_MSF), of(ServiceType.DIAL, ServiceType.MEDIA_RENDERER)),
    SAMSUNGTV_TIZEN("Samsung TV", "Samsung Tizen TV", of(ServiceType.SAMSUNG_MSF), of(ServiceType.DIAL, ServiceType.MEDIA_RENDERER)),
    SONY_ANDROID_TV("Sony TV", "Sony Android TV", of(ServiceType.GOOGLECAST), none()),
    SONY_BDP("Sony Blu-ray", "Sony Blu-ray Player", of(ServiceType.DIAL), of(ServiceType.MEDIA_RENDERER)),
    SONYTV_2014("Sony TV", "Sony TV", of(ServiceType.SONY_SCALAR_WEB_API), of(ServiceType.DIAL, ServiceType.MEDIA_RENDERER)),
    TEST_DEVICE("Test Device", "Test Device", of(ServiceType.TEST), none()),
    TEST_DEVICE_PAIRING("Test Device", "Test Device With Pairing", of(ServiceType.TEST), none()),
    TEST_DEVICE_WITH_CHROMECAST("Test Device", "Test Device With Chromecast", of(ServiceType.TEST), none()),
    TEST_DEVICE_WITH_NO_APP_INSTALL("Test Device", "Test Device Without App Install", of(ServiceType.TEST), none()),
    TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL("Test Device", "Test Device With Pairing Without App Install", of(ServiceType.TEST), none()),
    VERIZON_STREAM_TV("Stream TV", "Verizon Stream TV", of(ServiceType.GOOGLECAST), none()),
    VIZIO("Vizio TV", "Vizio TV", of(ServiceType.DIAL), of(ServiceType.VIZIOCAST, ServiceType.MEDIA_RENDERER)),
    VIZIO_SMARTCAST("Vizio TV", "Vizio SmartCast TV", of(ServiceType.VIZIOCAST), of(ServiceType.DIAL, ServiceType.MEDIA_RENDERER)),
    WAN_DEVICE("Router", "WAN Device", of(ServiceType.WAN_DEVICE), none()),
    WIFI_DEVICE("Wi-Fi Device", "Wi-Fi Device", of(ServiceType.WIFI_DEVICE), none()),
    XBOX_ONE("Xbox One", "Microsoft Xbox One", of(ServiceType.DIAL), of(ServiceType.MEDIA_RENDERER));

    /** Key of this kind's ScreenDeviceConfig, e.g. "roku", "lg_webos". */
    public final String mConfigName;
    /** Short name shown to the user, e.g. "LG TV". */
    public final String mDeviceName;
    /** Full name, e.g. "LG webOS TV". */
    public final String mFullName;

    private final ServiceType[] mRequiredServices;
    private final ServiceType[] mOptionalServices;

    DeviceType(String deviceName, String fullName, ServiceType[] requiredServices, ServiceType[] optionalServices) {
        mConfigName = name().toLowerCase(Locale.US);
        mDeviceName = deviceName;
        mFullName = fullName;
        mRequiredServices = requiredServices;
        mOptionalServices = optionalServices;
    }

    /**
     * The kind with this config name (ignoring case), UNKNOWN when there is none.
     */
    public static DeviceType getDeviceType(String configName) {
        for (DeviceType type : values()) {
            if (type.mConfigName.equalsIgnoreCase(configName)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * This kind's config from the cloud config; null when the config has none for it.
     */
    public ScreenDeviceConfig getDeviceConfig() {
        return ConfigManager.getInstance().getScreenDeviceConfig(mConfigName);
    }

    /** What a screen of this kind plays, for the host to pick a stream; every kind takes any. */
    public ScreenType getScreenType() {
        return new ScreenType();
    }

    /** Services a device of this kind must have before it can be used. */
    ServiceType[] getRequiredServices() {
        return mRequiredServices;
    }

    /** Required services first, then the optional ones. */
    public ServiceType[] getAllServices() {
        ServiceType[] all = new ServiceType[mRequiredServices.length + mOptionalServices.length];
        System.arraycopy(mRequiredServices, 0, all, 0, mRequiredServices.length);
        System.arraycopy(mOptionalServices, 0, all, mRequiredServices.length, mOptionalServices.length);
        return all;
    }

    public boolean canAttachServiceType(ServiceType serviceType) {
        for (ServiceType st : getAllServices()) {
            if (st == serviceType) {
                return true;
            }
        }
        return false;
    }

    private static ServiceType[] of(ServiceType... serviceTypes) {
        return serviceTypes;
    }

    private static ServiceType[] none() {
        return new ServiceType[0];
    }
}
