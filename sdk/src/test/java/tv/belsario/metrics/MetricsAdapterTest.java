// Metrics events logged through MetricsAdapter once the SDK has started (BelsarioContext.init, config
// fetched from the stand-in cloud) reach the cloud's metrics endpoint with their properties.
package tv.belsario.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.api.BelsarioContext;
import tv.belsario.testing.SdkRig;
import tv.belsario.utils.model.session.app.AppSessionModel;

@RunWith(RobolectricTestRunner.class)
public class MetricsAdapterTest {

    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE));
        // Events are sent only while the SDK is active, so setUp waits until it is.
        mRig.initAndAwaitActive();
    }

    @After
    public void tearDown() throws Exception {
        // Metrics and custom attributes are held outside the rig, so they are reset here to keep
        // them from reaching the next test.
        MetricsAdapter.disable();
        AppSessionModel.getInstance().setCustomAttributes(null);
        mRig.close();
    }

    @Test
    public void eventReachesCloudWithItsProperties() throws Exception {
        // The custom attribute is added before the event is logged and arrives among its
        // properties.
        BelsarioContext.getInstance().addCustomEventAttributes(new JSONObject().put("hostPlan", "gold"));

        // With an empty last argument, the event's REMOTE_REFERRER property arrives as UNKNOWN.
        MetricsAdapter.vzbLinkReceived("video-7", "email", "session-3", "");

        JSONObject properties = awaitEvent(MetricsEvent.VZB_LINK_RECEIVED);
        assertEquals("video-7", properties.getString(MetricsProperties.Key.VIDEO_ID.name()));
        assertEquals("email", properties.getString(MetricsProperties.Key.SOURCE_APPLICATION.name()));
        assertEquals("UNKNOWN", properties.getString(MetricsProperties.Key.REMOTE_REFERRER.name()));
        // What the SDK knows of the host's network and of the cloud's answer goes along.
        assertTrue(properties.getBoolean(MetricsProperties.Key.WIFI_CONNECTED.name()));
        assertEquals("aa:bb:cc:dd:ee:ff", properties.getString(MetricsProperties.Key.WIFI_BSSID.name()));
        assertEquals("127.0.0.1", properties.getString(MetricsProperties.Key.EXTERNAL_IP_ADDRESS.name()));
        assertEquals("gold", properties.getString("hostPlan"));
    }

    @Test
    public void metricsStopWhenWifiIsLostAndResumeWhenItReturns() throws Exception {
        mRig.setWifiConnected(false);
        SdkRig.idleUntil("SDK not active", () -> !BelsarioContext.getInstance().isSDKActive());
        // While the SDK is inactive, log returns false and the event is not sent.
        assertFalse(MetricsAdapter.log(MetricsEvent.VZB_LINK_RECEIVED, new MetricsProperties()));

        // Back on Wi-Fi the SDK fetches its config again and sends events.
        mRig.setWifiConnected(true);
        SdkRig.idleUntil("SDK active again", () -> BelsarioContext.getInstance().isSDKActive());
        MetricsAdapter.vzbLinkReceived("video-8", "email", "session-4", "web");
        // Only the newly logged event is looked up, by name and video id.
        assertEquals("video-8", awaitEvent(MetricsEvent.VZB_LINK_RECEIVED).getString(MetricsProperties.Key.VIDEO_ID.name()));
    }

    /**
     * The properties of the first event of this name the cloud received.
     */
    private JSONObject awaitEvent(MetricsEvent event) throws Exception {
        // A one-element array lets the polled lambda hand back what it found.
        final JSONObject[] found = new JSONObject[1];
        SdkRig.idleUntil(event + " at the cloud", () -> {
            // Every body received so far is scanned on each check, and the first event with a
            // matching name wins.
            for (String body : mRig.cloud.getMetricsBodies()) {
                JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    // A body that is not JSON fails the test instead of being skipped.
                    throw new AssertionError("metrics body is no JSON: " + body);
                }
                if (event.name().equals(json.optString("event"))) {
                    found[0] = json.optJSONObject("properties");
                    return true;
                }
            }
            return false;
        });
        assertNotNull(found[0]);
        return found[0];
    }
}
