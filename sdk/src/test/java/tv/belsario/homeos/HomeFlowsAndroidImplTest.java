// Home-OS API of a host: getHomeDiscovery() lists the TVs the SDK may cast to and tells its
// listeners of changes; getHomeFlows().startFlow(CAST, SELECT_DEVICE, ...) opens the cast flow
// on the device card of the TV the host chose.
package tv.belsario.homeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.BelsarioContext;
import tv.belsario.homeos.discovery.HomeDevice;
import tv.belsario.homeos.discovery.HomeDeviceType;
import tv.belsario.homeos.discovery.HomeDiscovery;
import tv.belsario.homeos.flows.HomeFlowOptions;
import tv.belsario.homeos.flows.HomeFlowState;
import tv.belsario.homeos.flows.HomeFlowType;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;

/**
 * Both TVs are built and given the app in the field initializers and setUp; each test starts the
 * SDK in its own way.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFlowsAndroidImplTest {

    /**
     * The two TVs share a maker and model and differ only in host, so the home discovery has to
     * list them as separate devices.
     */
    private final DialTv mFirst = new DialTv("127.0.141.11", "Amazon", "AFTMM");
    private final DialTv mSecond = new DialTv("127.0.141.12", "Amazon", "AFTMM");
    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        mFirst.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mSecond.addApp(SdkRig.TV_APP, "Rig TV app", true);
        // The apps are added before the rig is built, so both TVs offer the app when they are
        // discovered.
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), mFirst, mSecond);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void homeDiscoveryTellsItsListenerOfTheTvsUntilItIsRemoved() throws Exception {
        // init is not awaited, so the listener added right after it sees the list grow.
        mRig.init(SdkRig.APP_ID, new SdkRig.Adapter());
        HomeDiscovery discovery = BelsarioContext.getInstance().getHomeDiscovery();
        List<List<HomeDevice>> changes = new CopyOnWriteArrayList<>();
        HomeDiscovery.Listener listener = changes::add;
        discovery.addListener(listener);

        // The list in an earlier change may hold a single TV, so the test waits for a change whose
        // list holds both.
        SdkRig.idleUntil("listener told of both TVs", () -> !changes.isEmpty() && 2 == changes.get(changes.size() - 1).size());
        List<HomeDevice> devices = changes.get(changes.size() - 1);
        // The listener receives the same list that getDevices returns.
        assertEquals(discovery.getDevices(), devices);
        assertEquals(HomeDeviceType.FIRETV, devices.get(0).getType());
        // The names are compared as sets because the order of the two devices is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(mFirst.getName(), mSecond.getName())),
                new HashSet<>(Arrays.asList(devices.get(0).getDeviceName(), devices.get(1).getDeviceName())));

        // Once removed, the listener is not told that the list emptied
        discovery.removeListener(listener);
        // After removal, losing Wi-Fi empties the device list, and changes must stay empty.
        changes.clear();
        mRig.setWifiConnected(false);
        SdkRig.idleUntil("device list emptied", () -> discovery.getDevices().isEmpty());
        assertEquals(0, changes.size());
    }

    @Test
    public void selectDeviceFlowShowsTheDeviceCardOfTheChosenTv() throws Exception {
        mRig.initAndAwaitActive();
        // Both TVs must be known before the test picks the device at index 1.
        mRig.awaitDevices(2);
        HomeDevice chosen = BelsarioContext.getInstance().getHomeDiscovery().getDevices().get(1);
        Activity host = mRig.startActivity(Activity.class, null);

        // The flow needs an Activity to start from: with the application nothing starts
        BelsarioContext.getInstance().getHomeFlows().startFlow(HomeFlowType.CAST, HomeFlowState.SELECT_DEVICE,
                new HomeFlowOptions(mRig.app, chosen));
        SdkRig.idle();
        // Passing the application instead of an Activity starts no activity.
        assertNull(shadowOf(mRig.app).peekNextStartedActivity());

        BelsarioContext.getInstance().getHomeFlows().startFlow(HomeFlowType.CAST, HomeFlowState.SELECT_DEVICE,
                new HomeFlowOptions(host, chosen));
        // The device card is looked up on the UI stack only after the rig opens the activity
        // started from host.
        mRig.openRemoteActivity(host);
        SdkRig.idleUntil("device card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceCardContract.View);
        // The flow also makes the chosen TV the selected device, matched on its device id.
        assertEquals(chosen.getDeviceId(), CurrentDeviceModelFactory.getInstance().getSelectedDevice().mBelsarioUniqueDeviceID);
    }
}
