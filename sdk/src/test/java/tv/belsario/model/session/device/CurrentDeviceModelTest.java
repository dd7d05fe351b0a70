// The current device model as the SDK drives it: a stand-in Fire TV (DIAL) found by discovery is
// selected and connected, its TV app answers the hello on the sync relay, and lost connections
// move the model (and the host's session state) as the code says.
package tv.belsario.model.session.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel.DeviceState;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.sync.StandInTvApp;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;

/**
 * Each test starts from a rig where the TV is already found and its app is already waiting on the
 * relay.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentDeviceModelTest {

    private final DialTv mTv = new DialTv("127.0.6.1", "Amazon", "AFTMM");
    /**
     * Copy-on-write because the listener may add states from another thread while the test reads
     * the list. States are kept in arrival order.
     */
    private final List<Integer> mSessionStates = new CopyOnWriteArrayList<>();
    private SdkRig mRig;
    private BelsarioSessionManager mSessionManager;
    private ICurrentDeviceModel mModel;
    private DeviceInstance mDevice;
    private StandInTvApp mTvApp;

    @Before
    public void setUp() throws Exception {
        // The app is added before the rig starts the TV. Its name TV_APP matches the dialName in
        // FIRETV_SCREEN_DEVICE, which lets the DIAL launch find it.
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), mTv);
        mRig.initAndAwaitActive();
        mDevice = mRig.awaitDevices(1).get(0);
        // The TV app joins the relay channel "device_id:" + the device's unique id before any
        // connect, so the SDK's hello on that channel gets an answer.
        mTvApp = mRig.startTvApp(mDevice);
        mSessionManager = BelsarioContext.getInstance().getSessionManager();
        // The listener is added after init, so the list holds only the states caused by each
        // test's own steps.
        mSessionManager.addSessionStateListener(mSessionStates::add);
        mModel = CurrentDeviceModelFactory.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    /** As the device card does: select the TV, then launch its app and connect. */
    private void selectAndConnect() {
        mModel.select(mDevice);
        mModel.launchAndConnect(mDevice);
        // The model state and the session manager's connection are awaited separately, since they
        // may change on different turns of the looper.
        SdkRig.idleUntil("SCREEN_CONNECTED", () -> DeviceState.SCREEN_CONNECTED == mModel.getSelectedDeviceState());
        SdkRig.idleUntil("session state 4", () -> mSessionManager.isConnected());
    }

    @Test
    public void selectingTheTvLaunchesItsAppAndConnectsOnceTheAppAnswersHello() {
        mModel.select(mDevice);
        assertEquals(DeviceState.SCREEN_SELECTED, mModel.getSelectedDeviceState());
        // A selected screen already counts as connecting, before any launch.
        assertTrue(mModel.isSelectedDeviceConnecting());
        assertNull(mModel.getConnectedDevice());

        // The connection strategy reports its first step at once
        mModel.launchAndConnect(mDevice);
        // This is read without running the looper, which shows the state is set inside the
        // launchAndConnect call itself.
        assertEquals(DeviceState.SCREEN_CONNECTION_STARTED, mModel.getSelectedDeviceState());
        SdkRig.idleUntil("SCREEN_CONNECTED", () -> DeviceState.SCREEN_CONNECTED == mModel.getSelectedDeviceState());
        SdkRig.idleUntil("session state 4", () -> mSessionManager.isConnected());

        assertEquals(SdkRig.TV_APP, mTv.getRunningApp());
        // The launch parameter "deviceid" is the same unique id that startTvApp put in the channel
        // name. That shared id is how the SDK and the TV app meet on the relay.
        assertEquals(mDevice.mBelsarioUniqueDeviceID, mTv.getLastLaunchParams().get("deviceid"));
        assertSame(mDevice, mModel.getConnectedScreenDevice());
        assertFalse(mModel.getDidReconnect());
        // Exactly two session states arrive for a connect: 3, then 4.
        assertEquals(List.of(3, 4), mSessionStates);
        assertNotNull(mSessionManager.getCurrentSession());
    }

    @Test
    public void aTvSwitchedOffBeforeTheLaunchLeavesTheModelDisconnected() {
        // The TV is stopped before selection, so the DIAL launch cannot reach it. The model ends
        // DISCONNECTED, and the session states are 3, then 2.
        mTv.stop();

        mModel.select(mDevice);
        mModel.launchAndConnect(mDevice);
        SdkRig.idleUntil("DISCONNECTED", () -> DeviceState.DISCONNECTED == mModel.getSelectedDeviceState());
        SdkRig.idleUntil("session state 2", () -> 2 == mSessionManager.getSessionState());

        // Reaching DISCONNECTED also clears the selected device.
        assertNull(mModel.getSelectedDevice());
        assertEquals(List.of(3, 2), mSessionStates);
    }

    @Test
    public void aDroppedSyncConnectionFallsBackToThePhone() throws Exception {
        selectAndConnect();

        // Stopping the relay drops the sync connection. The model falls back to the phone instead
        // of ending DISCONNECTED.
        mRig.relay.stop(1000);
        SdkRig.idleUntil("PHONE_CONNECTED", () -> DeviceState.PHONE_CONNECTED == mModel.getSelectedDeviceState());

        assertTrue(mModel.isLocalDeviceSelected());
        assertSame(DeviceInstance.getLocalDevice(), mModel.getConnectedDevice());
        assertNull(mModel.getConnectedScreenDevice());
        SdkRig.idleUntil("session state 2", () -> 2 == mSessionManager.getSessionState());
        assertNull(mSessionManager.getCurrentSession());
    }

    @Test
    public void theTvAppQuittingIsNoticedAndDisconnects() throws Exception {
        selectAndConnect();

        // The user leaves the app with the TV's remote: it leaves the channel and stops running
        mTvApp.stop();
        // Both steps are taken, leaving the channel and clearing the TV's running app, as a
        // remote's exit would. The model then falls back to PHONE_CONNECTED.
        mTv.setRunningApp(null);
        SdkRig.idleUntil("PHONE_CONNECTED", () -> DeviceState.PHONE_CONNECTED == mModel.getSelectedDeviceState());
        SdkRig.idleUntil("session state 2", () -> 2 == mSessionManager.getSessionState());
    }

    @Test
    public void afterWifiComesBackTheLastTvIsReconnected() {
        selectAndConnect();

        mRig.setWifiConnected(false);
        SdkRig.idleUntil("DISCONNECTED", () -> DeviceState.DISCONNECTED == mModel.getSelectedDeviceState());
        // Losing Wi-Fi reports session state 1, unlike the 2 seen after a refused launch or a
        // dropped connection.
        SdkRig.idleUntil("session state 1", () -> 1 == mSessionManager.getSessionState());
        assertNull(mModel.getSelectedDevice());

        // No select or launch call follows. getDidReconnect being true tells this reconnect apart
        // from a fresh connect, which left it false.
        mRig.setWifiConnected(true);
        SdkRig.idleUntil("reconnected", () -> DeviceState.SCREEN_CONNECTED == mModel.getSelectedDeviceState());
        assertTrue(mModel.getDidReconnect());
        assertTrue(mSessionManager.didReconnect());
        assertEquals(mDevice, mModel.getConnectedScreenDevice());
        SdkRig.idleUntil("session state 4", () -> mSessionManager.isConnected());
    }

    @Test
    public void aTvTheUserDisconnectedIsNotReconnected() {
        selectAndConnect();

        // The user's disconnect goes through the session manager. Cycling Wi-Fi afterwards gives
        // the SDK the same trigger that reconnected the TV in the previous test.
        mSessionManager.disconnectSession();
        SdkRig.idleUntil("session state 2", () -> 2 == mSessionManager.getSessionState());
        mRig.setWifiConnected(false);
        mRig.setWifiConnected(true);
        // The test waits until the TV is found again and on, so a reconnect would have had its
        // chance before the final check.
        SdkRig.idleUntil("TV found again", () -> DeviceCache.getInstance().getAllowedDeviceList().stream().anyMatch(DeviceInstance::isOn));

        SdkRig.idle();
        assertFalse(mModel.isSelectedDeviceConnectingOrConnected());
    }
}
