// A host's analytics listener on BelsarioContext's BelsarioAnalyticsManager: it receives the events
// the SDK's flows log (device selection card of each entry point, the TV picked, play on the phone
// or on that TV), with the custom attributes the host set among the attributes passed on, and
// nothing the manager keeps out.
package tv.belsario.api.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.analytics.BelsarioAnalyticsManager.VZBAnalyticsEventType;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.utils.model.session.app.AppSessionModel;

@RunWith(RobolectricTestRunner.class)
public class BelsarioAnalyticsManagerTest {

    private static final String GUID = "video-3";

    private final DialTv mTv = new DialTv("127.0.121.5", "Amazon", "AFTMM");
    /**
     * Types and attributes are appended in the same listener call, so equal indexes belong to one
     * event.
     */
    private final List<VZBAnalyticsEventType> mTypes = new CopyOnWriteArrayList<>();
    private final List<JSONObject> mAttributes = new CopyOnWriteArrayList<>();
    private SdkRig mRig;
    private SdkRig.Adapter mAdapter;
    private Activity mHost;

    @Before
    public void setUp() throws Exception {
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        // There are two TVs but only the first gets the TV app; setUp waits until both are
        // discovered.
        mRig = new SdkRig(SdkRig.FIRETV_SMART_PLAY_CONFIG, mTv, new DialTv("127.0.121.6", "Amazon", "AFTSS"));
        mAdapter = mRig.initAndAwaitActive();
        mRig.awaitDevices(2);
        // The listener is added after the SDK is active and the devices are found, so only events
        // from each test's own flows reach the lists.
        BelsarioContext.getInstance().getAnalyticsManager().addAnalyticsListener((type, attributes) -> {
            mTypes.add(type);
            mAttributes.add(attributes);
        });
        // CAMPAIGN_ID is expected to reach the listener, while hostPlan is expected to stay out.
        BelsarioContext.getInstance().addCustomEventAttributes(new JSONObject().put("CAMPAIGN_ID", "spring").put("hostPlan", "gold"));
        mHost = mRig.startActivity(Activity.class, null);
    }

    @After
    public void tearDown() throws Exception {
        // The custom attributes live on the AppSessionModel singleton, so they are cleared before
        // the next test.
        AppSessionModel.getInstance().setCustomAttributes(null);
        mRig.close();
    }

    @Test
    public void smartPlayFlowReportsTheCardAndThePlayOnThePhoneWithTheHostsAttributes() {
        BelsarioContext.getInstance().smartPlay(mHost, GUID, 0);
        // Choosing the phone hands the video to the adapter at offset 0.
        pickThePhone();
        SdkRig.idleUntil("play on the phone reported", () -> mTypes.contains(VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnPhoneSelected));

        assertEquals(GUID + "@0", mAdapter.playedOnPhone);
        // Exactly two events, in this order: the smart play card, then play on the phone.
        assertEquals(Arrays.asList(VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown,
                VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnPhoneSelected), mTypes);
        // Index 1 is the play on the phone event, given the order checked above.
        JSONObject played = mAttributes.get(1);
        assertEquals(GUID, played.optString(MetricsProperties.Key.VIDEO_ID.name()));
        assertEquals("Video " + GUID, played.optString(MetricsProperties.Key.VIDEO_TITLE.name()));
        for (JSONObject attributes : mAttributes) {
            // The host's attribute in the analytics set goes along; the others and the SDK's own stay out
            assertEquals("spring", attributes.optString(MetricsProperties.Key.CAMPAIGN_ID.name()));
            assertFalse(attributes.has("hostPlan"));
            assertFalse(attributes.has(MetricsProperties.Key.SDK_ENTRY_POINT.name()));
        }
    }

    @Test
    public void pickingATvReportsTheSelectionAndThePlayThereToTheHostAndTheCloud() throws Exception {
        BelsarioContext.getInstance().smartPlay(mHost, GUID, 0);
        RemoteActivity remote = mRig.openRemoteActivity(mHost);
        ListView list = remote.findViewById(R.id.deviceList_list);
        // The list fills asynchronously, so it must show both TVs before it is searched.
        SdkRig.idleUntil("both TVs listed", () -> list.getAdapter().getCount() >= 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DeviceInstance device = (DeviceInstance) list.getAdapter().getItem(i);
            // Only the TV that has the app is picked, and its app is started before the click.
            if (mTv.getIp().equals(device.mInternalIP)) {
                mRig.startTvApp(device);
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
            }
        }

        SdkRig.idleUntil("play on the TV reported", () -> mTypes.contains(VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnTVSelected));
        // Three events in order: the card shown, the TV selected, then play on that TV.
        assertEquals(Arrays.asList(VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown,
                VZBAnalyticsEventType.VZBAnalyticsEventTypeScreenDeviceSelected,
                VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnTVSelected), mTypes);
        // Index 2, play on the TV, carries the video's id.
        assertEquals(GUID, mAttributes.get(2).optString(MetricsProperties.Key.VIDEO_ID.name()));
        SdkRig.idleUntil("both at the cloud", () -> {
            // The device selection and the new TV view must also appear, as quoted event names, in
            // the bodies the rig's cloud received.
            String bodies = String.join("\n", mRig.cloud.getMetricsBodies());
            return bodies.contains("\"" + MetricsEvent.DEVICE_SELECTED + "\"") && bodies.contains("\"" + MetricsEvent.NEW_TV_VIEW + "\"");
        });
    }

    @Test
    public void castIconCardIsReportedAndNothingOutsideTheSetOrWhileDisabled() {
        // The cast icon entry point reports its own card-shown type.
        BelsarioContext.getInstance().onCastIconClicked(mHost);
        mRig.openRemoteActivity(mHost);
        SdkRig.idleUntil("card reported", () -> !mTypes.isEmpty());

        // A link event is not one the manager passes on; while it is disabled, none is
        BelsarioAnalyticsManager analytics = BelsarioContext.getInstance().getAnalyticsManager();
        // Sent while the manager is enabled but not passed on, so at this point the card is the
        // only event in the list.
        MetricsAdapter.vzbLinkReceived("video-4", "email", "session-1", "");
        analytics.disable();
        // Dropped while disabled; after enable, the same call is reported and becomes the second
        // and last entry.
        MetricsAdapter.deviceSelected();
        analytics.enable();
        MetricsAdapter.deviceSelected();
        SdkRig.idleUntil("TV selection reported", () -> mTypes.size() > 1);
        assertEquals(Arrays.asList(VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown,
                VZBAnalyticsEventType.VZBAnalyticsEventTypeScreenDeviceSelected), mTypes);
    }

    /** On the device list that the SDK opened over the host, taps the phone. */
    private void pickThePhone() {
        RemoteActivity remote = mRig.openRemoteActivity(mHost);
        // Waits for the phone row, which appears once the list has loaded.
        SdkRig.idleUntil("device list", () -> null != remote.findViewById(R.id.vzb_deviceList_phone));
        remote.findViewById(R.id.vzb_deviceList_phone).performClick();
    }
}
