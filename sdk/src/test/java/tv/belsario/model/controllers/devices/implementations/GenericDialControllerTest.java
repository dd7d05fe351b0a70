// A DIAL TV (an LG NetCast: generic DIAL) found the way discovery finds it, driven through the
// controller chain RealControllerFactory builds for it, against the stand-in DIAL TV.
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
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.stubs.tv.DialTv;

@RunWith(RobolectricTestRunner.class)
public class GenericDialControllerTest {

    /**
     * The DIAL application name differs from appName in the config, so the running app asserted
     * below shows the controller addresses the TV by dialName.
     */
    private static final String DIAL_NAME = "BelsarioApp";

    private final StandInTvRig mRig = new StandInTvRig();
    private final DialTv mTv = new DialTv("127.0.74.1", "LG Electronics", "NetCast TV");
    private DeviceController mController;

    @Before
    public void setUp() throws Exception {
        mRig.loadConfig("{\"lg_netcast\":{\"appName\":\"Belsario\",\"dialName\":\"" + DIAL_NAME + "\"}}");
        // The store installs the app a while after it opened: the poll must ask again
        mTv.setInstallDelay(1500);
        mTv.start();
        DeviceInstance device = StandInTvRig.device(StandInTvRig.ssdpService(mTv));
        // The manufacturer and model the TV reports are what make this an LG_NETCAST device, and
        // that in turn gives the LG_NETCAST controller.
        assertEquals(DeviceType.LG_NETCAST, device.getDeviceType());
        mController = device.mDeviceController;
        assertNotNull("controller made", mController);
        assertEquals(DeviceControllerType.LG_NETCAST, mController.getDeviceControllerType());
    }

    @After
    public void tearDown() {
        mTv.stop();
        if (null != mController) {
            mController.disconnect(false, "test over");
        }
        mRig.tearDown();
    }

    @Test
    public void installsMissingAppFromStoreThenLaunchesIt() {
        // The TV knows the app by its DIAL name but has not installed it, so the store has
        // something to install.
        mTv.addApp(DIAL_NAME, "Belsario", false);

        assertFalse(isAppInstalled());
        assertTrue(StandInTvRig.answer(c -> mController.launchAppStore(c)));
        // Opening the store leaves the DIAL name as the TV's pending install, which proves the
        // store was opened for this app.
        assertEquals(DIAL_NAME, mTv.getPendingInstall());
        // The poll has to keep asking until the 1500 ms install delay set in setUp has passed, and
        // only then answers true.
        assertTrue(StandInTvRig.answer(c -> mController.pollAppInstalled(c)));
        assertTrue(isAppInstalled());

        Result<Boolean> launched = new Result<>();
        mController.launchApp(null, false, launched);
        assertTrue(launched.await().isSuccess());
        assertEquals(DIAL_NAME, mTv.getRunningApp());
    }

    @Test
    public void appTheTvDoesNotKnowIsRefused() {
        // No app was added, so the TV does not know DIAL_NAME at all.
        assertFalse(isAppInstalled());

        StandInTvRig.assertLaunchAndStoreRefused(mController, mTv);
    }

    @Test
    public void tvNotAnsweringFailsChecksAndLaunch() {
        // The app is installed first so that the failures that follow come only from the TV not
        // answering, not from a missing app.
        mTv.addApp(DIAL_NAME, "Belsario", true);
        mTv.stop();

        StandInTvRig.assertCheckAndLaunchFail(mController);
    }

    /**
     * Turns the callback-based install check into a boolean the tests can assert on.
     */
    private boolean isAppInstalled() {
        return StandInTvRig.answer(c -> mController.isAppInstalled(c));
    }
}
