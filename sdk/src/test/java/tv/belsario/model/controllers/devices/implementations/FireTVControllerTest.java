// A Fire TV (a DIAL device by Amazon) found the way discovery finds it, driven through the
// controller chain RealControllerFactory builds for it: DIAL launch with verification against the
// stand-in DIAL TV, and the app store through WhisperPlay.
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertEquals;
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
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;

@RunWith(RobolectricTestRunner.class)
public class FireTVControllerTest {

    private final StandInTvRig mRig = new StandInTvRig();
    private final DialTv mTv = new DialTv("127.0.74.2", "Amazon", "AFTMM");
    private DeviceInstance mDevice;
    private DeviceController mController;

    @Before
    public void setUp() throws Exception {
        mRig.loadConfig("{" + SdkRig.FIRETV_SCREEN_DEVICE + "}");
        mTv.start();
        mDevice = StandInTvRig.device(StandInTvRig.ssdpService(mTv));
        mController = mDevice.mDeviceController;
        assertNotNull("controller made", mController);
        assertEquals(DeviceControllerType.FIRETV, mController.getDeviceControllerType());
    }

    @After
    public void tearDown() {
        // The TV is stopped before the controller disconnects, and the rig is torn down last.
        mTv.stop();
        // mController stays null when building the device throws in setUp, so disconnect is only
        // called on a controller that was made.
        if (null != mController) {
            mController.disconnect(false, "test over");
        }
        mRig.tearDown();
    }

    @Test
    public void launchesInstalledAppAndVerifiesItRuns() {
        // The last argument true marks the app as already installed on the TV, so the DIAL install
        // check can succeed.
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", true);

        assertTrue(StandInTvRig.answer(c -> mController.isAppInstalled(c)));
        Result<Boolean> reconnected = new Result<>();
        // With the second argument true the launch only reconnects to a running app: nothing runs
        // yet, so it fails with APP_NOT_RUNNING, and the next assertion checks that it launched
        // nothing.
        mController.launchApp(null, true, reconnected);
        assertEquals("APP_NOT_RUNNING", reconnected.await().error().getError());
        assertNull(mTv.getRunningApp());

        Result<Boolean> launched = new Result<>();
        // With false the app is really launched over DIAL, and the TV records the launch
        // parameters, whose deviceid must be the SDK's unique ID for this device.
        mController.launchApp(null, false, launched);
        assertTrue(launched.await().isSuccess());
        assertEquals(SdkRig.TV_APP, mTv.getRunningApp());
        assertEquals(mDevice.mBelsarioUniqueDeviceID, mTv.getLastLaunchParams().get("deviceid"));
    }

    @Test
    public void storeGoesThroughWhisperPlayNotDial() {
        // Here the TV knows the app but does not have it installed, which is the case where a
        // store would be needed.
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", false);

        Result<Boolean> store = new Result<>();
        mController.launchAppStore(store);
        // The outcome is only awaited so that the request has finished. The test then checks that
        // the DIAL TV got no pending install, which means the store was not opened through DIAL.
        store.await().error();
        assertNull(mTv.getPendingInstall());
    }
}
