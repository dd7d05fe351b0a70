/*
 * Feeds a fixed set of simulated devices into ServiceDiscoveryQueue. startScan builds each entry
 * from a device type, a service type, names, IP text, a deviceMapId and
 * DeviceControllerProperties. It passes each entry to addIfAllowed, which queues it only when the
 * allow list is empty or holds its deviceMapId. The allow list is filled through allowDevices and
 * lasts as long as the instance, so all getInstance callers share one filter. addDevice queues a
 * single device with a set power state and ignores the filter, while passive scanning and stopping
 * do nothing.
 */
package tv.belsario.model.discovery.scanners;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belsario.model.controllers.devices.base.DeviceControllerConfig;
import tv.belsario.model.controllers.devices.implementations.DeviceControllerProperties;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.DiscoveredService;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;

/**
 * Scanner that reports a fixed set of simulated test devices.
 */
public class TestDeviceScanner extends Scanner {
    /**
     * SOURCE retention keeps the marker out of class files, so it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TestOnly {

    }

    /**
     * These are the deviceMapIds of entries queued by startScan; pass them to allowDevices to
     * restrict a scan.
     */
    public static final String TEST_DEVICE_1_ID = "test_device_1_test";
    public static final String TEST_DEVICE_1_DELAYED_STATUS_ID = "test_device_1_test_with_appstatusdelay";
    public static final String TEST_PAIRING_INSTALL_ID = "test_device1_test_appinstall_pairing_confirmappinstalldelay";
    public static final String TEST_DEVICE_2_ID = "test_device_2_test";
    public static final String TEST_DEVICE_3_ID = "test_device_3_test";
    public static final String TEST_XBOX_NO_APP_ID = "test_xbox_one_no_app";
    public static final String TEST_FIRE_TV_NO_APP_ID = "test_fire_tv_no_app";
    public static final String TEST_ROKU_NO_APP_ID = "test_roku_no_app";
    public static final String TEST_LG_WEBOS_ID = "test_lg_webos";

    private static final String TAG2 = "TestScanner";

    /**
     * Created lazily by getInstance without locking; the constructor is public, so other instances
     * can exist alongside this one.
     */
    private static TestDeviceScanner instance;

    /**
     * An empty list lets every entry pass; entries are only ever added, never removed.
     */
    private final List<String> allowedDeviceMapIds = new ArrayList<>();

    public TestDeviceScanner(ScannerType scannerType) {
        super(scannerType);
    }

    /**
     * Once created, the same instance of type ScannerType.TEST is returned on every call.
     */
    public static TestDeviceScanner getInstance() {
        if (instance == null) {
            instance = new TestDeviceScanner(ScannerType.TEST);
        }

        return instance;
    }

    /**
     * Registers the device with ServiceDiscoveryQueue only when no filter is set or when its
     * deviceMapId is in the filter.
     */
    private void addIfAllowed(DeviceType deviceType, ServiceType serviceProtocol, String friendlyName, String friendlyId,
                              String ipAddress, String deviceMapId,
                              DeviceControllerProperties controllerProperties) {

        // With allowDevices(TEST_LG_WEBOS_ID) set, only the LG webOS entry reaches the queue; with
        // the list empty, every entry does.
        if (allowedDeviceMapIds.isEmpty()
                || allowedDeviceMapIds.contains(deviceMapId)) {
            DiscoveredService discoveredService = new DiscoveredService(
                    deviceType, serviceProtocol, friendlyName, friendlyId, ipAddress, deviceMapId, controllerProperties);
            ServiceDiscoveryQueue.updateService(discoveredService);
        }
    }

    /**
     * Duplicate IDs are kept but change nothing, since the filter only uses contains().
     */
    public void allowDevices(String... deviceMapIds) {
        allowedDeviceMapIds.addAll(Arrays.asList(deviceMapIds));
    }

    /**
     * Unlike the startScan entries, this device skips the allow list and has its on or off state
     * set before it is queued.
     */
    public void addDevice(DeviceType deviceType,
                          ServiceType serviceProtocol,
                          String friendlyName,
                          String friendlyId,
                          String ipAddress,
                          String deviceMapId,
                          DeviceControllerProperties controllerProperties,
                          boolean isOn) {
        // Simulates the device's power state
        ServiceInstance discoveredService = new DiscoveredService(
                deviceType, serviceProtocol, friendlyName, friendlyId, ipAddress, deviceMapId, controllerProperties);
        if (isOn) {
            discoveredService.setOn();
        } else {
            discoveredService.setOff();
        }

        ServiceDiscoveryQueue.updateService(discoveredService);
    }



    @Override
    public void startScan() {
        // TEST_DEVICE_1 serves as the friendlyId and TEST_IP_1 as the ipAddress for the device 1
        // entries.
        String TEST_DEVICE_1 = "test_device_1";
        String TEST_IP_1 = "test_ip_1";


        // These defaults are reused by the device 1, 2 and 3 entries; every entry below is
        // filtered only by its deviceMapId and queued in source order.
        DeviceType deviceType = DeviceType.TEST_DEVICE;
        ServiceType serviceProtocol = ServiceType.TEST;
        // The properties of TEST_DEVICE supply the config for every plain test entry; the
        // Chromecast, pairing, console and TV entries each take the config matching their own
        // type.
        DeviceControllerConfig deviceControllerConfig = DeviceControllerConfig.TEST_DEVICE;
        String friendlyName = "Device 1";

        addIfAllowed(deviceType, serviceProtocol, friendlyName, TEST_DEVICE_1, TEST_IP_1, TEST_DEVICE_1_ID,
                new DeviceControllerProperties.Builder(

                ).setConfig(
                        deviceControllerConfig.properties
                ).build());

        // Repeats the previous call with identical arguments, so the queue receives
        // TEST_DEVICE_1_ID twice. The next entry shares the name and IP but has its own friendlyId
        // and deviceMapId, plus an app status delay of 1000.
        addIfAllowed(deviceType, serviceProtocol, friendlyName, TEST_DEVICE_1, TEST_IP_1, TEST_DEVICE_1_ID,
                new DeviceControllerProperties.Builder(

                ).setConfig(
                        deviceControllerConfig.properties
                ).build());

        // Same as above but with a delayed app status
        addIfAllowed(deviceType, serviceProtocol, friendlyName, "test_device_1_with_appStatusDelay", TEST_IP_1, TEST_DEVICE_1_DELAYED_STATUS_ID,
                new DeviceControllerProperties.Builder(

                ).setConfig(
                        deviceControllerConfig.properties
                ).setAppStatusDelay(
                        1000
                ).build());


        // Test device with a Chromecast controller config
        String CHROMECAST_FRIENDLY_NAME = "Test Chromecast Device";
        // In the Chromecast entry this string serves as both friendlyId and deviceMapId, so
        // allowDevices must be given this exact text to keep it.
        String DEVICE_3_FRIENDLY_ID = "test_device_with_chromecast_with_googlecast_client";
        String DEVICE_3_IP_ADDRESS = "test_ip_for_chromecast";
        addIfAllowed(DeviceType.TEST_DEVICE_WITH_CHROMECAST, serviceProtocol, CHROMECAST_FRIENDLY_NAME, DEVICE_3_FRIENDLY_ID, DEVICE_3_IP_ADDRESS, DEVICE_3_FRIENDLY_ID,
                new DeviceControllerProperties.Builder(

                ).setConfig(
                        DeviceControllerConfig.CHROMECAST.properties
                ).build());

        // Test device pairing scenarios
        addIfAllowed(DeviceType.TEST_DEVICE_PAIRING, serviceProtocol, "TEST DEVICE PAIRING", "test_device1_appinstall_pairing_confirmappinstalldelay", "test_device1_pairing_ip", TEST_PAIRING_INSTALL_ID,
                new DeviceControllerProperties.Builder(

                ).setAppAvailable(
                        false
                ).setPairingEnabled(
                        false
                ).setConfig(
                        DeviceControllerConfig.TEST_DEVICE_PAIRING.properties
                ).setInstallDelay(
                        1500
                ).build());

        // The device 2 and 3 entries differ from device 1 only in name, IP, IDs and an explicit
        // app availability value.
        String TEST_DEVICE_2, TEST_IP_2, DEVICE_2_FRIENDLY_NAME;

        TEST_DEVICE_2 = "test_device_2";
        TEST_IP_2 = "test_ip_2";
        DEVICE_2_FRIENDLY_NAME = "Device 2";
        // Same as above but calls setAppAvailable(true)
        addIfAllowed(deviceType, serviceProtocol, DEVICE_2_FRIENDLY_NAME, TEST_DEVICE_2, TEST_IP_2, TEST_DEVICE_2_ID,
                new DeviceControllerProperties.Builder(

                ).setAppAvailable(
                        true
                ).setConfig(
                        deviceControllerConfig.properties
                ).build());

        String TEST_DEVICE_3, TEST_IP_3, DEVICE_3_FRIENDLY_NAME;

        TEST_DEVICE_3 = "test_device_3";
        TEST_IP_3 = "test_ip_3";
        DEVICE_3_FRIENDLY_NAME = "Device 3";
        // Same as above but calls setAppAvailable(false)
        addIfAllowed(deviceType, serviceProtocol, DEVICE_3_FRIENDLY_NAME, TEST_DEVICE_3, TEST_IP_3, TEST_DEVICE_3_ID,
                new DeviceControllerProperties.Builder(

                ).setAppAvailable(
                        false
                ).setConfig(
                        deviceControllerConfig.properties
                ).build());

        String TEST_DEVICE_4, TEST_IP_4, DEVICE_4_FRIENDLY_NAME;

        TEST_DEVICE_4 = "test_device_4";
        TEST_IP_4 = "test_ip_4";
        // Device 4 uses a literal deviceMapId with no matching constant, as do device 5 and the
        // Samsung entry.
        DEVICE_4_FRIENDLY_NAME = "Device 4";
        // Test device without app install, app not available
        addIfAllowed(DeviceType.TEST_DEVICE_WITH_NO_APP_INSTALL, serviceProtocol, DEVICE_4_FRIENDLY_NAME, TEST_DEVICE_4, TEST_IP_4, "test_device_4_test",
                new DeviceControllerProperties.Builder(

                ).setAppAvailable(
                        false
                ).setConfig(
                        DeviceControllerConfig.TEST_DEVICE_WITH_NO_APP_INSTALL.properties
                ).build());

        String TEST_DEVICE_5, TEST_IP_5, DEVICE_5_FRIENDLY_NAME;

        TEST_DEVICE_5 = "test_device_5";
        TEST_IP_5 = "test_ip_5";
        // Device 5 turns off both pairing and app availability. The two Xbox One entries after it,
        // MEDIA_RENDERER and DIAL, share friendlyId, IP and TEST_XBOX_NO_APP_ID, so one allow-list
        // entry passes both.
        DEVICE_5_FRIENDLY_NAME = "Device 5";
        // Test device with pairing disabled and no app install, app not available
        addIfAllowed(DeviceType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL, serviceProtocol, DEVICE_5_FRIENDLY_NAME, TEST_DEVICE_5, TEST_IP_5, "test_device_5_test",
                new DeviceControllerProperties.Builder(

                ).setPairingEnabled(
                        false
                ).setAppAvailable(
                        false
                ).setConfig(
                        DeviceControllerConfig.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL.properties
                ).build());

        // add Xbox One device without app but with avail as false
        addIfAllowed(DeviceType.XBOX_ONE, ServiceType.MEDIA_RENDERER, "XBOX ONE w/o app", "test_xbox_one_no_app_dial",
                "test_xbox_one_no_app_ip", TEST_XBOX_NO_APP_ID,
                new DeviceControllerProperties.Builder(

                ).setAppAvailable(
                        false
                ).setConfig(
                        DeviceControllerConfig.XBOX_ONE.properties
                ).build());

        // add Xbox One device with app and with avail as false
        addIfAllowed(DeviceType.XBOX_ONE, ServiceType.DIAL, "XBOX ONE w/o app", "test_xbox_one_no_app_dial", "test_xbox_one_no_app_ip", TEST_XBOX_NO_APP_ID,
                new DeviceControllerProperties.Builder(

                ).setAppAvailable(
                        false
                ).setConfig(
                        DeviceControllerConfig.XBOX_ONE.properties
                ).build());

        // add Fire TV device with app and with avail as false
        addIfAllowed(DeviceType.FIRETV, ServiceType.DIAL, "Fire TV w/o app", "test_fire_tv_no_app_dial", "test_fire_tv_no_app_ip", TEST_FIRE_TV_NO_APP_ID,
                new DeviceControllerProperties.Builder(

                ).setAppAvailable(
                        false
                ).setConfig(
                        DeviceControllerConfig.FIRETV.properties
                ).build());

        // add Roku device without app but avail is false
        addIfAllowed(DeviceType.ROKU, ServiceType.ECP, "Roku w/o app", "test_roku_no_app_ecp", "test_roku_no_app_ip", TEST_ROKU_NO_APP_ID,
                null
        );
        // This entry shares TEST_ROKU_NO_APP_ID and its IP with the ECP entry above, which passes
        // null properties. The last two entries, Samsung Tizen and LG webOS, each have their own
        // deviceMapId.
        addIfAllowed(DeviceType.ROKU, ServiceType.DIAL, "Roku w/o app", "test_roku_no_app_dial", "test_roku_no_app_ip", TEST_ROKU_NO_APP_ID,
                new DeviceControllerProperties.Builder(

                ).setAppAvailable(
                        false
                ).setConfig(
                        DeviceControllerConfig.ROKU.properties
                ).build());

        // add Samsung TV without app
        addIfAllowed(DeviceType.SAMSUNGTV_TIZEN, ServiceType.SAMSUNG_MSF, "Samsung Tizen w/o app", "test_samsung_tizen_no_app_msf", "test_samsung_tizen_no_app_ip", "test_samsung_tizen_no_app",
                new DeviceControllerProperties.Builder(
                ).setAppAvailable(
                        false
                ).setConfig(
                        DeviceControllerConfig.SAMSUNGTV_TIZEN.properties
                ).build());

        // add LG webOS without pairing
        addIfAllowed(DeviceType.LG_WEBOS, ServiceType.LG_WEBOS, "LG WebOS", "test_lg_webos", "test_lg_webos_ip", TEST_LG_WEBOS_ID,
                new DeviceControllerProperties.Builder(
                ).setPairingEnabled(
                        false
                ).setConfig(
                        DeviceControllerConfig.LG_WEBOS.properties
                ).build());
    }

    /**
     * Passive scanning reports no devices.
     */
    @Override
    public void startPassiveScan() {

    }

    /**
     * Stopping does nothing here.
     */
    @Override
    public void stopScan() {

    }

}
