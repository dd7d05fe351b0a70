// A Samsung Tizen TV found the way MSF discovery finds it (its "alive" reply), driven over MSF
// (HTTP and the control WebSocket) through the controller chain RealControllerFactory builds for
// it, against the stand-in Samsung TV.
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.stubs.tv.SamsungTv;

@RunWith(RobolectricTestRunner.class)
public class SamsungTizenInstalledAppControllerTest {

    private static final String APP_ID = "3201234567";

    private final StandInTvRig mRig = new StandInTvRig();
    private final SamsungTv mTv = new SamsungTv("127.0.74.4");
    private DeviceInstance mDevice;
    private DeviceController mController;

    @Before
    public void setUp() throws Exception {
        // Loaded before the service, device and controller below are made, so they are made with
        // this samsungtv_tizen entry already in place.
        mRig.loadConfig("{\"samsungtv_tizen\":{\"appName\":\"Belsario\",\"appStoreId\":\"" + APP_ID + "\"}}");
        // The store installs the app a while after it opened: the poll must ask again
        mTv.setInstallDelay(1500);
        mTv.start();
        // What MSFSocket makes of the TV's "alive" reply
        MSFServiceInstance service = new MSFServiceInstance(mTv.getUsn(), mTv.getIp(), mTv.getMsfUri());
        // StandInTvRig.device builds the device of a service that is on, so the service is
        // switched on first.
        service.setOn();
        mDevice = StandInTvRig.device(service);
        // Each test drives this one controller; device() leaves it null when none could be made,
        // which the assertion below reports at once.
        mController = mDevice.mDeviceController;
        assertNotNull("controller made", mController);
        assertEquals(DeviceControllerType.SAMSUNGTV_TIZEN, mController.getDeviceControllerType());
    }

    @After
    public void tearDown() {
        mTv.stop();
        // Guarded because setUp can fail before mController is assigned, and tearDown still runs
        // then.
        if (null != mController) {
            mController.disconnect(false, "test over");
        }
        mRig.tearDown();
    }

    @Test
    public void installsMissingAppFromStoreThenLaunchesIt() {
        // The last argument false leaves the app known to the TV but not installed, as the first
        // isAppInstalled check confirms.
        mTv.addApp(APP_ID, "Belsario", false);

        assertFalse(StandInTvRig.answer(c -> mController.isAppInstalled(c)));
        // A successful store launch leaves APP_ID recorded as the TV's pending install, which the
        // next line checks.
        assertTrue(StandInTvRig.answer(c -> mController.launchAppStore(c)));
        assertEquals(APP_ID, mTv.getPendingInstall());
        assertTrue(StandInTvRig.answer(c -> mController.pollAppInstalled(c)));
        assertTrue(StandInTvRig.answer(c -> mController.isAppInstalled(c)));
        Result<Boolean> reconnected = new Result<>();
        // Reconnecting (true) before any launch finds nothing running, so it fails with
        // APP_NOT_RUNNING rather than starting the app.
        mController.launchApp(null, true, reconnected);
        assertEquals("APP_NOT_RUNNING", reconnected.await().error().getError());

        Result<Boolean> launched = new Result<>();
        mController.launchApp(null, false, launched);
        assertTrue(launched.await().isSuccess());
        assertEquals(APP_ID, mTv.getRunningApp());
        // A fresh launch passes the device's unique id to the TV as its deviceid launch parameter.
        assertEquals(mDevice.mBelsarioUniqueDeviceID, mTv.getLastLaunchParams().get("deviceid"));
    }

    @Test
    public void appTheStoreDoesNotOfferIsRefused() {
        // No app was added, so the TV does not know APP_ID and the install check answers false.
        assertFalse(StandInTvRig.answer(c -> mController.isAppInstalled(c)));

        StandInTvRig.assertLaunchAndStoreRefused(mController, mTv);
    }

    @Test
    public void tvNotAnsweringFailsChecksAndLaunch() {
        // The app is installed here, so the failures below come only from the TV having stopped
        // answering.
        mTv.addApp(APP_ID, "Belsario", true);
        mTv.stop();

        StandInTvRig.assertCheckAndLaunchFail(mController);
    }
}
