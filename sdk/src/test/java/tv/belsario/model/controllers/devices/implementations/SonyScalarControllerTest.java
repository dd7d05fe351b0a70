// A Sony TV found the way SSDP discovery finds it (its Scalar web API service, control URL
// http://<ip>/sony), driven through the controller chain RealControllerFactory builds for it
// (SonyScalarController over the Scalar API on port 80), against the stand-in Sony TV.
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.implementations.StandInTvRig.Result;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.stubs.tv.SonyTv;

@RunWith(RobolectricTestRunner.class)
public class SonyScalarControllerTest {

    /** The host's TV app as the TV's web app runtime knows it. */
    private static final String APP = "localapp://webappruntime?url=acme-tv-app";

    private final StandInTvRig mRig = new StandInTvRig();
    private final SonyTv mTv = new SonyTv("127.0.75.3");
    private SSDPServiceInstance mService;
    private DeviceController mController;

    @Before
    public void setUp() throws Exception {
        mRig.loadConfig("{\"sonytv_2014\":{\"appName\":\"Acme\",\"appStoreId\":\"" + APP + "\"}}");
        mTv.start();
        mService = StandInTvRig.ssdpService(mTv);
        assertEquals("http://127.0.75.3/sony", mService.mControlURL);
        DeviceInstance device = StandInTvRig.device(mService);
        assertEquals(DeviceType.SONYTV_2014, device.getDeviceType());
        mController = device.mDeviceController;
        assertNotNull("controller made", mController);
        assertEquals(DeviceControllerType.SONYTV_2014, mController.getDeviceControllerType());
    }

    @After
    public void tearDown() {
        mTv.stop();
        mRig.tearDown();
    }

    @Test
    public void pairsWithPinAndLaunchesWebApp() {
        mTv.addApp(APP, "Acme", true);

        assertFalse(StandInTvRig.answer(mController::checkPairing));
        String pin = mTv.getPin();
        assertNotNull(pin);
        assertFalse(StandInTvRig.answer(c -> mController.confirmPairing(pin.equals("0000") ? "1111" : "0000", c)));
        assertFalse(mTv.isPaired());
        assertTrue(StandInTvRig.answer(c -> mController.confirmPairing(pin, c)));
        assertTrue(mTv.isPaired());
        // Once paired, the TV's MAC is read for Wake-on-LAN
        StandInTvRig.waitFor("MAC for Wake-on-LAN", () -> SonyTv.MAC_ADDRESS.equals(mService.mMACAddress));

        // A web app of the TV's runtime: nothing to install, no store to open
        assertFalse(mController.requiresAppInstall());
        assertTrue(StandInTvRig.answer(mController::isAppInstalled));
        assertFalse(mController.canLaunchAppStore());

        Result<Boolean> launched = new Result<>();
        mController.launchApp(null, false, launched);
        assertTrue(launched.await().isSuccess());
        assertEquals(APP, mTv.getRunningApp());
        assertEquals(mController.mDeviceInstance.mBelsarioUniqueDeviceID, mTv.getLastLaunchParams().get("deviceid"));
        Result<Boolean> reconnected = new Result<>();
        mController.launchApp(null, true, reconnected);
        assertTrue(reconnected.await().isSuccess());
    }

    @Test
    public void unpairedLaunchIsRefused() {
        mTv.addApp(APP, "Acme", true);

        Result<Boolean> launched = new Result<>();
        mController.launchApp(null, false, launched);
        launched.await().error();
        assertNull(mTv.getRunningApp());
    }

    @Test
    public void appTheTvDoesNotKnowIsNotLaunched() {
        assertFalse(StandInTvRig.answer(mController::checkPairing));
        assertTrue(StandInTvRig.answer(c -> mController.confirmPairing(mTv.getPin(), c)));

        Result<Boolean> launched = new Result<>();
        mController.launchApp(null, false, launched);
        launched.await().error();
        assertNull(mTv.getRunningApp());
        // With no app running, a reconnect finds nothing to reconnect to
        Result<Boolean> reconnected = new Result<>();
        mController.launchApp(null, true, reconnected);
        assertEquals("APP_NOT_RUNNING", reconnected.await().error().getError());
    }
}
