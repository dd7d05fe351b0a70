// The config fetch as the SDK's start runs it: BelsarioContext.init on Wi-Fi fetches the config from
// the stand-in cloud through ConfigManager and tells the host's config fetch listeners.
package tv.belsario.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import tv.belsario.api.BelsarioContext;
import tv.belsario.testing.SdkRig;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private SdkRig mRig;
    /** The first thing the host's config fetch listener was told: "active" or "failed". */
    private final AtomicReference<String> mFetchResult = new AtomicReference<>();

    @After
    public void tearDown() throws Exception {
        // mRig stays null when the rig's constructor throws, so there is nothing to close.
        if (null != mRig) {
            mRig.close();
        }
    }

    @Test
    public void fetchFromCloudMakesSdkActiveAndAnswersScreenDeviceConfig() throws Exception {
        // The asserted app name, DIAL name and app store id below all come from
        // SdkRig.FIRETV_SCREEN_DEVICE in this config.
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE));

        initAndAwaitFetchResult();

        assertEquals("active", mFetchResult.get());
        assertTrue(BelsarioContext.getInstance().isSDKActive());
        assertEquals(SDKMode.ACTIVE, ConfigManager.getInstance().getSdkMode());
        ScreenDeviceConfig fireTv = ConfigManager.getInstance().getScreenDeviceConfig("firetv");
        assertNotNull(fireTv);
        assertEquals("Rig TV app", fireTv.mAppName);
        assertEquals(SdkRig.TV_APP, fireTv.mDialName);
        assertEquals("B0RIG", fireTv.mAppStoreId);
        // The config only lists firetv, so there is no roku entry to return.
        assertNull(ConfigManager.getInstance().getScreenDeviceConfig("roku"));
    }

    @Test
    public void badConfigJsonLeavesSdkInactiveAndTellsListener() throws Exception {
        // The body stops after the firetv entry without its closing brackets, so the fetched
        // config cannot be parsed.
        mRig = new SdkRig("{\"data\": {\"items\": [{\"screenDevices\": {" + SdkRig.FIRETV_SCREEN_DEVICE);

        initAndAwaitFetchResult();

        assertEquals("failed", mFetchResult.get());
        assertFalse(BelsarioContext.getInstance().isSDKActive());
        assertFalse(ConfigManager.getInstance().isActiveMode());
        assertNull(ConfigManager.getInstance().getScreenDeviceConfig("firetv"));
    }

    private void initAndAwaitFetchResult() {
        // The listener is added before init, so it cannot miss the fetch that init starts.
        BelsarioContext.getInstance().addConfigFetchListener(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // compareAndSet keeps only the first result. A success that is not TRUE is
                // recorded as "success <value>", so the "active" assertion still fails on it.
                mFetchResult.compareAndSet(null, Boolean.TRUE.equals(result) ? "active" : "success " + result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                mFetchResult.compareAndSet(null, "failed");
            }
        });
        mRig.init(SdkRig.APP_ID, new SdkRig.Adapter());
        // The test thread polls until the listener has recorded a result.
        SdkRig.idleUntil("config fetch result", () -> null != mFetchResult.get());
    }
}
