// The SDK's start through BelsarioContext.init, as a host's Application calls it.
package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;

/**
 * Runs under Robolectric, so BelsarioContext.init and the SDK's Android calls run on the JVM
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioContextTest {

    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        // The only TV on the rig's network; the first test expects this address back on the one
        // device it finds.
        DialTv tv = new DialTv("127.0.8.2", "Amazon", "AFTMM");
        tv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        // Built with the rig's standard config, whose screen devices name the Fire TV, so
        // discovery reports this TV as FIRETV.
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), tv);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void initOnWifiFetchesConfigFromCloudAndGoesActiveAndFindsTheTv() {
        // Returns only once the cloud config has been fetched and the SDK is active; discovery is
        // checked after that.
        mRig.initAndAwaitActive();

        List<DeviceInstance> devices = mRig.awaitDevices(1);
        assertEquals(DeviceType.FIRETV, devices.get(0).getDeviceType());
        assertEquals("127.0.8.2", devices.get(0).mInternalIP);
    }

    @Test
    public void initWithEmptyAppIdOrNullAdapterIsRefused() {
        mRig.init("", new SdkRig.Adapter());
        assertRefused();

        // Clears the singleton's initialized flag between the two attempts, so the null-adapter
        // attempt is judged on its own and not on what the first attempt left behind.
        BelsarioContext.getInstance().setIsSDKInitialized(false);
        mRig.init(SdkRig.APP_ID, null);
        assertRefused();
    }

    @Test
    public void aHostThatCallsInitAgainWithItsAppIdAfterARefusedInitGetsTheSdkActive() {
        mRig.init("", new SdkRig.Adapter());
        assertRefused();

        // No flag is cleared here: a second init with a valid app id after a refused one must
        // still bring the SDK to active.
        mRig.initAndAwaitActive();
    }

    private void assertRefused() {
        // Lets queued work from init finish first, so a refusal is not mistaken for an init that
        // has not finished yet.
        SdkRig.idle();
        BelsarioContext context = BelsarioContext.getInstance();
        assertNull(context.getSmartPlayAdapter());
        assertNull(context.getApplicationContext());
        assertFalse(context.isSDKActive());
        // smartPlay tells the host that the SDK was not started
        assertFalse(context.smartPlay(mRig.app, "video-1", 0));
    }
}
