// Custom events between the host and its TV app: the session's BelsarioEventManager sends a named
// event over the sync channel of a connected stand-in Fire TV, and the TV app's events reach the
// handlers registered for their name (the stand-in TV app sends back the events it gets).
package tv.belsario.api.session;

import static org.junit.Assert.assertEquals;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;

@RunWith(RobolectricTestRunner.class)
public class BelsarioEventManagerTest {

    private SdkRig mRig;
    private BelsarioEventManager mEventManager;

    @Before
    public void setUp() throws Exception {
        DialTv tv = new DialTv("127.0.141.2", "Amazon", "AFTMM");
        tv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), tv);
        mRig.initAndAwaitActive();
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        mRig.startTvApp(device);
        CurrentDeviceModelFactory.getInstance().select(device);
        CurrentDeviceModelFactory.getInstance().launchAndConnect(device);
        BelsarioSessionManager sessionManager = BelsarioContext.getInstance().getSessionManager();
        SdkRig.idleUntil("session connected", sessionManager::isConnected);
        mEventManager = sessionManager.getCurrentSession().getBelsarioEventManager();
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void namedEventReachesTheTvAppAndItsEventReachesTheHandlerOfThatName() throws Exception {
        List<BelsarioEvent> scores = new CopyOnWriteArrayList<>();
        List<BelsarioEvent> others = new CopyOnWriteArrayList<>();
        mEventManager.registerForEvent("score", scores::add);
        mEventManager.registerForEvent("other", others::add);

        // An event with no name goes out and comes back, but no handler is registered for it
        mEventManager.sendEventWithName("", new JSONObject().put("goals", 1));
        mEventManager.sendEventWithName("score", new JSONObject().put("goals", 2));

        SdkRig.idleUntil("score event back from the TV app", () -> !scores.isEmpty());
        assertEquals(1, scores.size());
        assertEquals("score", scores.get(0).getName());
        assertEquals(2, scores.get(0).getData().getInt("goals"));
        assertEquals(0, others.size());
    }

    @Test
    public void handlersThatUnregisterOnTheirFirstEventLeaveTheOthersTheirEvents() throws Exception {
        List<BelsarioEvent> once = new CopyOnWriteArrayList<>();
        List<BelsarioEvent> scores = new CopyOnWriteArrayList<>();
        // Of two such handlers, one at least is not the last one the event goes to
        for (int i = 0; i < 2; i++) {
            mEventManager.registerForEvent("score", new EventHandler() {
                @Override
                public void onEvent(BelsarioEvent event) {
                    once.add(event);
                    mEventManager.unregisterForEvent("score", this);
                }
            });
        }
        mEventManager.registerForEvent("score", scores::add);

        mEventManager.sendEventWithName("score", new JSONObject().put("goals", 1));
        mEventManager.sendEventWithName("score", new JSONObject().put("goals", 2));

        SdkRig.idleUntil("both score events back from the TV app", () -> scores.size() == 2);
        assertEquals(2, once.size());
    }
}
