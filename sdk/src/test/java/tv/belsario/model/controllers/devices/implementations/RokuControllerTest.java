// A Roku found the way discovery finds it (roku:ecp), driven over ECP through the controller chain
// RealControllerFactory builds for it, against the stand-in Roku.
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
import tv.belsario.stubs.tv.RokuTv;

@RunWith(RobolectricTestRunner.class)
public class RokuControllerTest {

    /**
     * The channel id is used both as the appStoreId in the config and as the app id the Roku
     * lists.
     */
    private static final String CHANNEL_ID = "123456";

    private final StandInTvRig mRig = new StandInTvRig();
    private final RokuTv mTv = new RokuTv("127.0.74.3");
    private DeviceInstance mDevice;
    private DeviceController mController;

    @Before
    public void setUp() throws Exception {
        mRig.loadConfig("{\"roku\":{\"appName\":\"Belsario\",\"appStoreId\":\"" + CHANNEL_ID + "\"}}");
        // The store installs the app a while after it opened: the poll must ask again
        mTv.setInstallDelay(1500);
        mTv.start();
        // The device is built from the SSDP description of the running Roku, so mTv must already
        // be started.
        mDevice = StandInTvRig.device(StandInTvRig.ssdpService(mTv));
        mController = mDevice.mDeviceController;
        assertNotNull("controller made", mController);
        assertEquals(DeviceControllerType.ROKU, mController.getDeviceControllerType());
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
    public void installsMissingChannelFromStoreThenLaunchesIt() {
        // The channel is known to the Roku store but not installed, which is the case where an
        // install is needed.
        mTv.addApp(CHANNEL_ID, "Belsario", false);

        assertFalse(StandInTvRig.answer(c -> mController.isAppInstalled(c)));
        assertTrue(StandInTvRig.answer(c -> mController.launchAppStore(c)));
        // Launching the store makes the Roku's store app the running app.
        assertEquals(RokuTv.STORE_ID, mTv.getRunningApp());
        assertTrue(mController.canConfirmAppInstall());
        // Confirming the install presses a key on the Roku, and the next line checks that the
        // first key sent was Select.
        assertTrue(StandInTvRig.answer(c -> mController.confirmAppInstall(c)));
        assertEquals("Select", mTv.getKeys().get(0));
        // The poll keeps asking until the 1500 ms install delay has passed, and only then answers
        // true.
        assertTrue(StandInTvRig.answer(c -> mController.pollAppInstalled(c)));
        assertTrue(StandInTvRig.answer(c -> mController.isAppInstalled(c)));

        Result<Boolean> launched = new Result<>();
        mController.launchApp(null, false, launched);
        assertTrue(launched.await().isSuccess());
        assertEquals(CHANNEL_ID, mTv.getRunningApp());
        // The channel runs and received the device's unique SDK ID as its deviceid launch
        // parameter.
        assertEquals(mDevice.mBelsarioUniqueDeviceID, mTv.getLastLaunchParams().get("deviceid"));
    }

    @Test
    public void channelTheStoreDoesNotOfferIsRefused() {
        // No app is added, so the channel is unknown to the Roku and its store.
        assertFalse(StandInTvRig.answer(c -> mController.isAppInstalled(c)));

        StandInTvRig.assertLaunchAndStoreRefused(mController, mTv);
    }

    @Test
    public void tvNotAnsweringFailsChecksAndLaunch() {
        // The channel is installed before the Roku stops, so the failures that follow come only
        // from the Roku not answering.
        mTv.addApp(CHANNEL_ID, "Belsario", true);
        mTv.stop();

        StandInTvRig.assertCheckAndLaunchFail(mController);
    }
}
