// Discovery as the SDK runs it: BelsarioContext.init with Wi-Fi up and the stand-in cloud's config
// drives DiscoveryManager, whose scanners find the stand-in TVs through SsdpResponder and fill
// DeviceCache.
package tv.belsario.model.discovery.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.discovery.scanners.TestDeviceScanner;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.stubs.tv.RokuTv;
import tv.belsario.stubs.tv.SamsungTv;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.stubs.tv.VizioTv;
import tv.belsario.testing.SdkRig;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {

    /**
     * Made by startSdk, so it stays null when a test fails before starting the SDK; tearDown
     * checks for that.
     */
    private SdkRig mRig;
    /** TVs switched on during a test, after the rig started its own. */
    private final List<StandInTv> mLateTvs = new ArrayList<>();
    /**
     * Copy-on-write so that test conditions can read the list while the receiver adds to it.
     */
    private final List<String> mBroadcastDeviceIds = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing device id extra into the string "null", which the
            // Wi-Fi test waits for as the broadcast of the emptied list.
            mBroadcastDeviceIds.add(String.valueOf(intent.getStringExtra("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID")));
        }
    };

    @After
    public void tearDown() throws Exception {
        // TVs started inside a test are not part of the rig, so they are stopped here.
        for (StandInTv tv : mLateTvs) {
            tv.stop();
        }
        if (null != mRig) {
            // Unregistered through the same application it was registered with in startSdk, before
            // the rig closes.
            LocalBroadcastManager.getInstance(mRig.app).unregisterReceiver(mReceiver);
            mRig.close();
        }
    }

    //-------------------------------------------
    // Tests
    //-------------------------------------------

    @Test
    public void scanPutsTvsOfTwoKindsInCacheWithTheirTypeAndServices() throws Exception {
        RokuTv roku = new RokuTv("127.0.5.11");
        SamsungTv samsung = new SamsungTv("127.0.5.12");
        startSdk(SdkRig.config("\"roku\": {}", "\"samsungtv_tizen\": {}"), roku, samsung);

        DeviceInstance rokuDevice = awaitAllowed(roku.getIp());
        DeviceInstance samsungDevice = awaitAllowed(samsung.getIp());

        assertEquals(DeviceType.ROKU, rokuDevice.getDeviceType());
        assertTrue(rokuDevice.isOn());
        SSDPServiceInstance ecp = (SSDPServiceInstance) rokuDevice.mServices.get(ServiceType.ECP);
        assertNotNull(ecp);
        // The Roku's ECP control URL is its base URL on port 8060, with a trailing slash.
        assertEquals("http://127.0.5.11:8060/", ecp.mControlURL);
        assertEquals(roku.getName(), rokuDevice.mFriendlyName);
        // A device the config allows gets a controller, as does the Samsung below.
        assertNotNull(rokuDevice.mDeviceController);

        assertEquals(DeviceType.SAMSUNGTV_TIZEN, samsungDevice.getDeviceType());
        // Named from its MSF device info, not from the alive reply
        assertEquals(samsung.getName(), samsungDevice.mFriendlyName);
        assertTrue(samsungDevice.isOn());
        assertNotNull(samsungDevice.mServices.get(ServiceType.SAMSUNG_MSF));
        assertNotNull(samsungDevice.mDeviceController);

        // Each arrival was broadcast with the device's id
        assertTrue(mBroadcastDeviceIds.contains(rokuDevice.mBelsarioUniqueDeviceID));
        assertTrue(mBroadcastDeviceIds.contains(samsungDevice.mBelsarioUniqueDeviceID));
    }

    @Test
    public void aNameWithAnEscapedCharacterIsReadWhole() throws Exception {
        // The subclass replaces the friendly name in the description with an XML-escaped "&amp;",
        // so the name is only right if the parser unescapes it.
        DialTv fireTv = new DialTv("127.0.5.71", "Amazon", "AFTMM") {
            @Override
            protected String description(String deviceType, String manufacturer, String modelName, String extra) {
                return super.description(deviceType, manufacturer, modelName, extra).replace(mName, "Den &amp; Bar");
            }
        };
        // FIRETV_SCREEN_DEVICE is the config entry that allows Fire TVs, so this TV can reach the
        // allowed list.
        startSdk(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), fireTv);

        assertEquals("Den & Bar", awaitAllowed(fireTv.getIp()).mFriendlyName);
    }

    @Test
    public void devicesTheConfigRefusesAreNotInTheAllowedList() throws Exception {
        // Fire TV is not in the config's allowed set; the Roku's modelName fails its filter
        DialTv fireTv = new DialTv("127.0.5.21", "Amazon", "AFTMM");
        RokuTv roku = new RokuTv("127.0.5.22");
        SamsungTv samsung = new SamsungTv("127.0.5.23");
        startSdk(SdkRig.config("\"roku\": {\"filters\": [{\"property\": \"modelName\", \"matcher\": \"Roku Express.*\"}]}",
                "\"samsungtv_tizen\": {}"), fireTv, roku, samsung);

        // Waiting for the allowed Samsung first shows that the scan itself worked.
        awaitAllowed(samsung.getIp());
        // The found list also holds devices the config refuses; awaitFound also waits for the
        // right type and for the device to be on.
        DeviceInstance fireTvDevice = awaitFound(fireTv.getIp(), DeviceType.FIRETV);
        DeviceInstance rokuDevice = awaitFound(roku.getIp(), DeviceType.ROKU);
        // Lets pending work finish, so the checks below see the settled lists rather than a moment
        // before filtering.
        SdkRig.idle();

        assertNull(findAllowed(fireTv.getIp()));
        assertNull(findAllowed(roku.getIp()));
        // NOT_ALLOWED marks a kind missing from the config, and FILTERED a kind the config has
        // whose filter fails.
        assertEquals(DeviceInstance.AllowStatus.NOT_ALLOWED, fireTvDevice.getAllowStatus());
        assertEquals(DeviceInstance.AllowStatus.FILTERED, rokuDevice.getAllowStatus());
        // Only the Samsung is counted as allowed.
        assertEquals(1, DeviceCache.getInstance().getAllowedDeviceCount());
    }

    @Test
    public void descriptionThatIsNotXmlIsSkippedAndTheScanGoesOn() throws Exception {
        BrokenDialTv broken = new BrokenDialTv("127.0.5.31");
        startSdk(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), broken);

        // The broken description is read before the other TV switches on
        SdkRig.idleUntil("description of the broken TV fetched", () -> broken.mDescriptionRequests.get() > 0);
        DialTv fireTv = new DialTv("127.0.5.32", "Amazon", "AFTMM");
        // Kept in mLateTvs so tearDown stops it.
        mLateTvs.add(fireTv);
        fireTv.start();
        // Makes SsdpResponder answer searches for this TV as well.
        mRig.responder.add(fireTv);

        DeviceInstance fireTvDevice = awaitAllowed(fireTv.getIp());
        assertEquals(DeviceType.FIRETV, fireTvDevice.getDeviceType());
        // No found service has the broken TV's IP, so its unparseable description left nothing in
        // the cache.
        for (ServiceInstance service : DeviceCache.getInstance().mFoundServices.values()) {
            assertFalse(broken.getIp().equals(service.mInternalIP));
        }
    }

    @Test
    public void tvThatStopsAnsweringLeavesTheCache() throws Exception {
        RokuTv roku = new RokuTv("127.0.5.41");
        SamsungTv samsung = new SamsungTv("127.0.5.42");
        startSdk(SdkRig.config("\"roku\": {}", "\"samsungtv_tizen\": {}"), roku, samsung);
        awaitAllowed(roku.getIp());
        awaitAllowed(samsung.getIp());

        roku.stop();
        samsung.stop();

        // A device counts as gone only when neither the allowed list nor the found list still
        // holds it.
        SdkRig.idleUntil("Roku left the cache", () -> null == findAllowed(roku.getIp()) && null == findFound(roku.getIp()));
        SdkRig.idleUntil("Samsung left the cache", () -> null == findAllowed(samsung.getIp()) && null == findFound(samsung.getIp()));
        assertEquals(0, DeviceCache.getInstance().getAllowedDeviceCount());
    }

    @Test
    public void mdnsServiceThatNsdManagerResolvesIsCached() throws Exception {
        startSdk(SdkRig.config("\"vizio_smartcast\": {}"));
        NsdManager nsdManager = (NsdManager) mRig.app.getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager nsd = Shadow.extract(nsdManager);

        // What Android reports of a SmartCast TV on the network, found and then resolved
        SdkRig.idleUntil("mDNS search for SmartCast TVs", () -> !nsd.getDiscoveryListeners("_viziocast._tcp").isEmpty());
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Living Room");
        // The found info has a trailing dot, while the resolved info below has a leading dot,
        // matching the two shapes Android reports.
        found.setServiceType("_viziocast._tcp.");
        // Waited for above, so this listener exists before the service is reported to it.
        nsd.getDiscoveryListeners("_viziocast._tcp").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Living Room");
        resolved.setServiceType("._viziocast._tcp");
        resolved.setHost(InetAddress.getByName("127.0.5.51"));
        resolved.setPort(VizioTv.PORT);
        // Handing the resolved info to the resolve listener for the found service completes the
        // chain the mDNS scanner waits on.
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);

        DeviceInstance vizio = awaitAllowed("127.0.5.51");
        assertEquals(DeviceType.VIZIO_SMARTCAST, vizio.getDeviceType());
        // The friendly name comes from the mDNS service name.
        assertEquals("Living Room", vizio.mFriendlyName);
        assertNotNull(vizio.mServices.get(ServiceType.VIZIOCAST));
    }

    @Test
    public void wifiLossEmptiesTheListAndWifiBackFindsTheTvsAgain() throws Exception {
        RokuTv roku = new RokuTv("127.0.5.61");
        SamsungTv samsung = new SamsungTv("127.0.5.62");
        startSdk(SdkRig.config("\"roku\": {}", "\"samsungtv_tizen\": {}"), roku, samsung);
        awaitAllowed(roku.getIp());
        awaitAllowed(samsung.getIp());

        // Cleared so that only broadcasts after Wi-Fi goes down are counted.
        mBroadcastDeviceIds.clear();
        mRig.setWifiConnected(false);
        // The emptied list is broadcast after the cache empties
        SdkRig.idleUntil("device list emptied", () -> 0 == DeviceCache.getInstance().getAllowedDeviceCount()
                && mBroadcastDeviceIds.contains("null"));
        // Wi-Fi loss empties the found list as well, not only the allowed one.
        assertEquals(0, DeviceCache.getInstance().getFoundDeviceCount());

        // With Wi-Fi back, both TVs are found again without restarting the SDK.
        mRig.setWifiConnected(true);
        awaitAllowed(roku.getIp());
        awaitAllowed(samsung.getIp());
    }

    @Test
    public void enableTestDevicesShowsOnlyThoseTestDevices() throws Exception {
        // Both calls come before startSdk, so the test scanner already knows which test devices to
        // report when discovery starts.
        BelsarioContext.getInstance().enableUiTesting();
        BelsarioContext.getInstance().enableTestDevices(TestDeviceScanner.TEST_ROKU_NO_APP_ID, TestDeviceScanner.TEST_LG_WEBOS_ID);
        startSdk(SdkRig.config("\"roku\": {}", "\"lg_webos\": {}", "\"samsungtv_tizen\": {}", "\"test_device\": {}"));

        SdkRig.idleUntil("both test devices listed", () -> allowedNames().containsAll(
                Arrays.asList("ROKU Roku w/o app", "LG_WEBOS LG WebOS")));
        // The scanner reported its devices before the config came, so none is still to come
        assertEquals(2, DeviceCache.getInstance().getFoundDeviceCount());
        // The failure message shows the listed names, making any extra device easy to spot.
        assertEquals(allowedNames().toString(), 2, allowedNames().size());
    }

    //-------------------------------------------
    // Helpers
    //-------------------------------------------

    /** A DIAL TV whose description is not XML. */
    private static class BrokenDialTv extends StandInTv {

        /**
         * Counts description requests, so a test can tell when the broken description has been
         * fetched.
         */
        final AtomicInteger mDescriptionRequests = new AtomicInteger();

        BrokenDialTv(String ip) {
            super(ip, "Broken " + ip);
        }

        @Override
        protected void startServers() throws IOException {
            // A single HTTP server on the DIAL port answers every request with handle.
            httpServer(DialTv.PORT, this::handle);
        }

        private void handle(HttpExchange exchange, String body) throws IOException {
            mDescriptionRequests.incrementAndGet();
            // Sends the Application-URL header a DIAL server puts on its description response.
            exchange.getResponseHeaders().set("Application-URL", "http://" + mIp + ":" + DialTv.PORT + "/apps/");
            // The body breaks off inside friendlyName, leaving root and device unclosed, so it is
            // not well-formed XML.
            send(exchange, 200, "text/xml", "<root><device><manufacturer>Amazon</manufacturer><friendlyName>Broken");
        }

        @Override
        public String getSearchTarget() {
            // Answers SSDP searches as a DIAL TV, so discovery goes on to fetch its description.
            return DialTv.SEARCH_TARGET;
        }

        @Override
        public String getLocation() {
            // Points at /dd.xml on the DIAL port; handle serves the same broken body for any path.
            return "http://" + mIp + ":" + DialTv.PORT + "/dd.xml";
        }
    }

    /**
     * Starts the TVs and the SDK as a host does, with the device list open (so the scanners search
     * every 2 s), and waits for the config.
     */
    private void startSdk(String config, StandInTv... tvs) throws Exception {
        mRig = new SdkRig(config, tvs);
        // Registered before init, so no cache broadcast sent during startup is missed.
        LocalBroadcastManager.getInstance(mRig.app).registerReceiver(mReceiver,
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
        // Marks the device list as open before init, as the javadoc above requires for the 2 s
        // search cycle.
        DiscoveryManager.getInstance().onBelsarioUIShown();
        mRig.initAndAwaitActive();
    }

    private DeviceInstance awaitAllowed(String ip) {
        // Polls the allowed list, then looks the device up again to return it.
        SdkRig.idleUntil("allowed device at " + ip, () -> null != findAllowed(ip));
        return findAllowed(ip);
    }

    private DeviceInstance awaitFound(String ip, DeviceType type) {
        // Waits for the right type and for the device to be on, not only for an entry at the IP.
        SdkRig.idleUntil(type + " found at " + ip, () -> {
            DeviceInstance device = findFound(ip);
            return null != device && type == device.getDeviceType() && device.isOn();
        });
        return findFound(ip);
    }

    private static List<String> allowedNames() {
        List<String> names = new ArrayList<>();
        for (DeviceInstance device : DeviceCache.getInstance().getAllowedDeviceList()) {
            // Strings such as "ROKU Roku w/o app", matched by the test-devices test.
            names.add(device.getDeviceType() + " " + device.mFriendlyName);
        }
        return names;
    }

    @Nullable
    private static DeviceInstance findAllowed(String ip) {
        // Returns the first allowed device with this IP, or null when none has it.
        for (DeviceInstance device : DeviceCache.getInstance().getAllowedDeviceList()) {
            if (ip.equals(device.mInternalIP)) {
                return device;
            }
        }
        return null;
    }

    @Nullable
    private static DeviceInstance findFound(String ip) {
        // Same lookup over the found list, which also holds devices the config refuses.
        for (DeviceInstance device : DeviceCache.getInstance().getFoundDeviceList()) {
            if (ip.equals(device.mInternalIP)) {
                return device;
            }
        }
        return null;
    }
}
