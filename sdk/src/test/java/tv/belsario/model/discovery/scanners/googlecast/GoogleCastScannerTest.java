// Google Cast discovery as the SDK runs it: once the config names the Chromecast receiver app,
// DiscoveryManager starts GoogleCastScanner, which turns the Cast routes MediaRouter publishes into
// Chromecast devices in DeviceCache.
package tv.belsario.model.discovery.scanners.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.testing.SdkRig;

/**
 * The Robolectric runner gives MediaRouter and the SDK an Android application and a main looper to
 * run on.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastScannerTest {

    /**
     * The config's chromecast appStoreId and each route's Cast control category are built from
     * this same id. The scanner is expected to accept a route only when the two match.
     */
    private static final String RECEIVER_APP_ID = "RIGCAST1";

    private SdkRig mRig;
    private CastRoutes mRoutes;

    @Before
    public void setUp() throws Exception {
        // Cleared before the rig starts, so discovery creates a fresh scanner bound to this test's
        // router. close resets it as well, and tearDown clears it once more afterwards.
        GoogleCastScanner.instance = null;
        mRig = new SdkRig(SdkRig.config("\"chromecast\": {\"appStoreId\": \"" + RECEIVER_APP_ID + "\"}"));
        mRoutes = new CastRoutes(mRig.app);
        // The provider is added to the router of the rig's application before init. Routes it
        // publishes later then reach the router the scanner reads.
        MediaRouter.getInstance(mRig.app).addProvider(mRoutes);
    }

    @After
    public void tearDown() throws Exception {
        // The provider is removed before close, because close calls MediaRouter.resetGlobalRouter.
        // Removing it afterwards would address a new router.
        MediaRouter.getInstance(mRig.app).removeProvider(mRoutes);
        mRig.close();
        GoogleCastScanner.instance = null;
    }

    @Test
    public void castRouteOfTheReceiverAppBecomesChromecastAndLoopbackRouteIsIgnored() {
        mRig.initAndAwaitActive();

        // A receiver at a loopback address (how sonic networking devices show) comes first
        mRoutes.publish("127.0.0.1", "127.0.0.9");

        List<DeviceInstance> devices = mRig.awaitDevices(1);
        DeviceInstance device = devices.get(0);
        assertEquals(DeviceType.CHROMECAST, device.getDeviceType());
        assertEquals("Cast 127.0.0.9", device.mFriendlyName);
        assertTrue(device.isOn());
        assertEquals(1, DeviceCache.getInstance().getFoundDeviceCount());
    }

    /** Publishes Cast routes able to run RECEIVER_APP_ID, each with its Cast device in the extras. */
    private static class CastRoutes extends MediaRouteProvider {

        CastRoutes(Context context) {
            super(context);
        }

        /**
         * Each call builds a whole new descriptor and sets it. Routes from an earlier call that
         * are left out of ips disappear.
         */
        void publish(String... ips) {
            MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
            for (String ip : ips) {
                Bundle castDevice = new Bundle();
                castDevice.putString("deviceId", "cast-" + ip);
                castDevice.putString("friendlyName", "Cast " + ip);
                castDevice.putString("modelName", "Chromecast");
                castDevice.putString("deviceVersion", "1");
                castDevice.putString("hostAddress", ip);
                castDevice.putInt("servicePort", 8009);
                Bundle extras = new Bundle();
                // The device bundle goes under the extras key that the Cast library reads a
                // route's Cast device from.
                extras.putBundle("com.google.android.gms.cast.EXTRA_CAST_DEVICE", castDevice);

                IntentFilter filter = new IntentFilter();
                // categoryForCast(RECEIVER_APP_ID) marks the route as able to run the receiver app
                // named in the config.
                filter.addCategory(CastMediaControlIntent.categoryForCast(RECEIVER_APP_ID));
                descriptor.addRoute(new MediaRouteDescriptor.Builder("cast-" + ip, "Cast " + ip)
                        .addControlFilter(filter)
                        .setExtras(extras)
                        .build());
            }
            // Setting the descriptor hands the routes to the router. The test sees them once it
            // next runs the looper.
            setDescriptor(descriptor.build());
        }
    }
}
