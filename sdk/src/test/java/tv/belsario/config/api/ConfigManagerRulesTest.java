// The rules the SDK's config readers rest on, with configs fetched from the stand-in cloud through the
// ConfigManager calls BelsarioContext makes (initWithoutFetch with the proxy host, fetchConfigInfo):
// a failed refetch drops the config, the allowed device set feeds the allowed-device filter, and
// feature flags are read at the paths their readers name.
package tv.belsario.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import tv.belsario.model.discovery.scanners.ssdp.SSDPSocket;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.stubs.cloud.StandInCloud;
import tv.belsario.testing.SdkRig;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerRulesTest {

    private static final String APP_ID = "acme-app";

    private static final String ROKU = "{\"appName\": \"Acme for Roku\", \"dialName\": \"AcmeDial\","
            + " \"filters\": [ {\"property\": \"modelName\", \"matcher\": \"^3[0-9]{3}X$\"} ] }";

    private StandInCloud mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new StandInCloud();
        mCloud.start();
        ConfigManager.getInstance().initWithoutFetch(RuntimeEnvironment.getApplication(), APP_ID,
                false, false, URLMode.PROXY_HOST, mCloud.getHost());
    }

    @After
    public void tearDown() throws Exception {
        mCloud.stop();
        // The next getInstance() makes a ConfigManager without this test's config.
        Field instance = ConfigManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void failedRefetchDropsTheConfigAndTellsCallback() throws Exception {
        mCloud.setConfig(APP_ID, config("\"screenDevices\": {\"roku\": " + ROKU + "}"));
        assertEquals("success", fetch());
        assertNotNull(DeviceType.ROKU.getDeviceConfig());

        // A config that turns the SDK off counts as a failed fetch.
        mCloud.setConfig(APP_ID, config("\"sdkMode\": \"INACTIVE\", \"screenDevices\": {\"roku\": " + ROKU + "}"));
        assertEquals("failure", fetch());
        assertInactiveWithoutConfig();

        // Server down.
        mCloud.setConfig(APP_ID, config("\"screenDevices\": {\"roku\": " + ROKU + "}"));
        assertEquals("success", fetch());
        mCloud.stop();
        assertEquals("failure", fetch());
        assertInactiveWithoutConfig();
    }

    @Test
    public void allowedDeviceSetFeedsAllowedDeviceFilter() {
        SSDPServiceInstance rokuExpress = dialService("Roku", "Express");
        SSDPServiceInstance roku3930 = dialService("Roku", "3930X");

        // Without a config, and with a config that does not allow roku, the default
        // (manufacturer) filter decides.
        assertEquals(DeviceType.ROKU, rokuExpress.inferDeviceType());
        mCloud.setConfig(APP_ID, config("\"screenDevices\": {\"firetv\": {\"appName\": \"Acme\","
                + " \"filters\": [ {\"property\": \"modelName\", \"matcher\": \"AFT.*\"} ] } }"));
        assertEquals("success", fetch());
        assertEquals(DeviceType.ROKU, rokuExpress.inferDeviceType());

        // Once roku is allowed, its config filters replace the default.
        mCloud.setConfig(APP_ID, config("\"screenDevices\": {\"roku\": " + ROKU + "}"));
        assertEquals("success", fetch());
        assertEquals(DeviceType.ROKU, roku3930.inferDeviceType());
        assertEquals(DeviceType.UNKNOWN, rokuExpress.inferDeviceType());
    }

    @Test
    public void featureFlagsAreReadFromTheConfigItem() {
        SSDPSocket socket = new SSDPSocket();
        GoogleCastServiceInstance lgCast = new GoogleCastServiceInstance();
        lgCast.mModelName = "OLED55C1PUA";

        // Relative paths (getFeatureBooleanConfig) and absolute ones (getJson, "data.items....")
        // both reach the first config item.
        mCloud.setConfig(APP_ID, config("\"screenDevices\": {\"lg_webos\": {\"appName\": \"Acme\"}},"
                + " \"discoveryModule\": {\"scanners\": {\"shouldSearchForWAN\": true,"
                + " \"googleCast\": {\"shouldFilterGooglecastOfLGWebOS\": false} } }"));
        assertEquals("success", fetch());
        assertTrue(socket.isValidSearchTarget(SSDPSocket.SEARCH_TARGET_WAN_DEVICE));
        assertFalse(socket.isValidSearchTarget(SSDPSocket.SEARCH_TARGET_WIFI_DEVICE));
        assertEquals(DeviceType.CHROMECAST, lgCast.inferDeviceType());

        // Without the flags: no WAN search, and Cast routes of LG webOS TVs are filtered out.
        mCloud.setConfig(APP_ID, config("\"screenDevices\": {\"lg_webos\": {\"appName\": \"Acme\"}}"));
        assertEquals("success", fetch());
        assertFalse(socket.isValidSearchTarget(SSDPSocket.SEARCH_TARGET_WAN_DEVICE));
        assertEquals(DeviceType.BAD_DEVICE, lgCast.inferDeviceType());
    }

    private static String config(String item) {
        return "{\"data\": {\"items\": [ {" + item + "} ] } }";
    }

    private static SSDPServiceInstance dialService(String manufacturer, String modelName) {
        SSDPServiceInstance service = new SSDPServiceInstance(SSDPSocket.SEARCH_TARGET_DIAL, "127.0.0.2",
                "Server", "uuid:" + modelName, "http://127.0.0.2:8060/dial.xml");
        service.mManufacturer = manufacturer;
        service.mModelName = modelName;
        return service;
    }

    private static void assertInactiveWithoutConfig() {
        ConfigManager configManager = ConfigManager.getInstance();
        assertFalse(configManager.isActiveMode());
        assertEquals(ConfigMode.NO_CONFIG_MODE, configManager.getConfigMode());
        assertNull(DeviceType.ROKU.getDeviceConfig());
        try {
            configManager.getAllowedDeviceSet();
            fail("allowed device set without a config");
        } catch (ConfigDBException expected) {
        }
    }

    /**
     * Runs one fetch as BelsarioContext does; "success" or "failure" as its callback was told.
     */
    private static String fetch() {
        final AtomicReference<String> result = new AtomicReference<>();
        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode mode) {
                result.set(SDKMode.ACTIVE == mode ? "success" : "success with " + mode);
            }

            @Override
            public void onFailure(BelsarioError error) {
                result.set("failure");
            }
        });
        SdkRig.idleUntil("config fetch result", () -> null != result.get());
        return result.get();
    }
}
