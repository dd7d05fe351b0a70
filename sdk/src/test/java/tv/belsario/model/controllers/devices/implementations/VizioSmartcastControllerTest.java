// A Vizio SmartCast TV found the way mDNS discovery finds it (its _viziocast._tcp service parsed
// as the mDNS scanner parses it), driven through the controller chain RealControllerFactory builds
// for it (VizioSmartcastController over the SmartCast API, https on port 7345), against the
// stand-in Vizio TV.
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Map;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.implementations.StandInTvRig.Result;
import tv.belsario.model.discovery.scanners.mdns.parser.NsdServiceInfoParserFactory;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.stubs.tv.VizioTv;

@RunWith(RobolectricTestRunner.class)
public class VizioSmartcastControllerTest {

    /** SmartCast app id and the URL of the host's cloud TV app (sent as its MESSAGE). */
    private static final String APP = "77";
    /**
     * The config passes this under packageName, and the launch test reads it back as the MESSAGE
     * parameter.
     */
    private static final String APP_URL = "acme://tv-app";

    private final StandInTvRig mRig = new StandInTvRig();
    private final VizioTv mTv = new VizioTv("127.0.75.2");
    /**
     * Set by controller(); unpairedLaunchIsRefused uses its unique id as the key of the stored
     * auth code.
     */
    private ServiceInstance mService;

    @Before
    public void setUp() throws Exception {
        // The auth token is kept in the SDK's storage
        BelsarioContext.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // Clears any token a previous test stored, so each test starts unpaired; tearDown clears
        // again.
        BelsarioStorage.clearAll();
        // appStoreId gives the SmartCast app id APP, and dialName "3" comes back as the NAME_SPACE
        // launch parameter.
        mRig.loadConfig("{\"vizio_smartcast\":{\"appName\":\"Acme\",\"appStoreId\":\"" + APP + "\","
                + "\"packageName\":\"" + APP_URL + "\",\"dialName\":\"3\"}}");
        // Only the TV starts here; each test makes its device and controller through controller().
        mTv.start();
    }

    @After
    public void tearDown() {
        mTv.stop();
        mRig.tearDown();
        BelsarioStorage.clearAll();
    }

    @Test
    public void pairsWithPinAndLaunchesCloudApp() throws Exception {
        mTv.addApp(APP, "Acme", true);
        // Made after addApp so the TV already knows APP when the controller first talks to it.
        DeviceController controller = controller();

        // No token is stored yet, so checkPairing answers false and the TV shows a PIN that getPin
        // then reads.
        assertFalse(StandInTvRig.answer(controller::checkPairing));
        String pin = mTv.getPin();
        assertNotNull(pin);
        // A PIN that is surely wrong: "0000", or "1111" when the real PIN is "0000"; the TV
        // refuses it and stays unpaired.
        assertFalse(StandInTvRig.answer(c -> controller.confirmPairing(pin.equals("0000") ? "1111" : "0000", c)));
        assertFalse(mTv.isPaired());
        assertTrue(StandInTvRig.answer(c -> controller.confirmPairing(pin, c)));
        assertTrue(mTv.isPaired());
        // With the token from the confirmed pairing kept in storage, checkPairing now answers
        // true.
        assertTrue(StandInTvRig.answer(controller::checkPairing));

        // A cloud app: always there, never installed from a store
        assertFalse(controller.requiresAppInstall());
        assertTrue(StandInTvRig.answer(controller::isAppInstalled));
        assertFalse(controller.canLaunchAppStore());

        Result<Boolean> launched = new Result<>();
        controller.launchApp(null, false, launched);
        assertTrue(launched.await().isSuccess());
        assertEquals(APP, mTv.getRunningApp());
        // The three parameters are the device's unique id, APP_URL from packageName, and "3" from
        // dialName.
        Map<String, String> params = mTv.getLastLaunchParams();
        assertEquals(controller.mDeviceInstance.mBelsarioUniqueDeviceID, params.get("deviceid"));
        assertEquals(APP_URL, params.get("MESSAGE"));
        assertEquals("3", params.get("NAME_SPACE"));
    }

    @Test
    public void unpairedLaunchIsRefused() throws Exception {
        mTv.addApp(APP, "Acme", true);
        DeviceController controller = controller();

        Result<Boolean> launched = new Result<>();
        // No pairing was done, so the launch fails and nothing runs on the TV.
        controller.launchApp(null, false, launched);
        launched.await().error();
        assertNull(mTv.getRunningApp());

        // A token the TV no longer knows (it forgot the pairing) counts as unpaired
        BelsarioStorage.setSmartcastAuthCode(mService.mBelsarioUniqueID, "forgotten");
        // Besides answering false, the check starts a new pairing, so the TV shows a PIN again.
        assertFalse(StandInTvRig.answer(controller::checkPairing));
        assertNotNull("pairing started again", mTv.getPin());
        Result<Boolean> relaunched = new Result<>();
        // Still unpaired after the forgotten token, so a second launch is refused as well.
        controller.launchApp(null, false, relaunched);
        relaunched.await().error();
        assertNull(mTv.getRunningApp());
    }

    @Test
    public void appTheTvDoesNotKnowIsNotLaunched() throws Exception {
        DeviceController controller = controller();
        assertFalse(StandInTvRig.answer(controller::checkPairing));
        // Paired with the TV's real PIN, but no addApp was done, so the TV does not know APP.
        assertTrue(StandInTvRig.answer(c -> controller.confirmPairing(mTv.getPin(), c)));

        Result<Boolean> launched = new Result<>();
        controller.launchApp(null, false, launched);
        launched.await().error();
        assertNull(mTv.getRunningApp());
    }

    /** The device mDNS discovery makes of the TV's SmartCast service, and its controller. */
    private DeviceController controller() throws Exception {
        // Filled as Android reports a resolved service: name, type with a leading dot, host and
        // the SmartCast port.
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(mTv.getName());
        resolved.setServiceType("._viziocast._tcp");
        resolved.setHost(InetAddress.getByName(mTv.getIp()));
        resolved.setPort(VizioTv.PORT);
        // The parser chosen for this service type turns the resolved info into the service
        // instance; null would mean no parser took it.
        mService = NsdServiceInfoParserFactory.parse(resolved);
        assertNotNull(mService);

        // Builds the device the way the device cache does, which also sets its controller.
        DeviceInstance device = StandInTvRig.device(mService);
        assertEquals(DeviceType.VIZIO_SMARTCAST, device.getDeviceType());
        assertNotNull("controller made", device.mDeviceController);
        assertEquals(DeviceControllerType.VIZIO_SMARTCAST, device.mDeviceController.getDeviceControllerType());
        return device.mDeviceController;
    }
}
