// An LG webOS TV found the way SSDP discovery finds it, driven through the controller chain
// RealControllerFactory builds for it (LGWebOSController over the webOS WebSocket and its pointer
// socket), against the stand-in webOS TV.
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.implementations.StandInTvRig.Result;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.stubs.tv.WebOsTv;

@RunWith(RobolectricTestRunner.class)
public class LGWebOSControllerTest {

    /**
     * The same id serves as the store id in the config and as the app id the TV lists.
     */
    private static final String APP = "com.acme.tv";
    /** The host's TV app as a webOS app from the LG store (LG_WEBOS__FULL_APP). */
    private static final String FULL_APP = "{\"lg_webos\":{\"appName\":\"Acme\",\"appStoreId\":\"" + APP + "\","
            + "\"appType\":\"full\",\"controllerInfo\":{\"postAppStoreLaunchWaitTimeInMilliseconds\":0}}}";

    private final StandInTvRig mRig = new StandInTvRig();
    private final WebOsTv mTv = new WebOsTv("127.0.75.1");

    @Before
    public void setUp() throws Exception {
        // Pairing keys are kept in the SDK's storage
        BelsarioContext.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // Clearing storage drops any client key left by an earlier test, so every test starts with
        // checkPairing answering false.
        BelsarioStorage.clearAll();
        // Install delay of 200 ms: the install finishes a little after the prompt is confirmed, so
        // pollAppInstalled has to wait for it.
        mTv.setInstallDelay(200);
        mTv.start();
    }

    @After
    public void tearDown() {
        mTv.stop();
        mRig.tearDown();
        BelsarioStorage.clearAll();
    }

    @Test
    public void pairsInstallsFromStoreAndLaunchesFullApp() throws Exception {
        // The appType "full" in this config is what yields the LG_WEBOS__FULL_APP controller
        // asserted below.
        mRig.loadConfig(FULL_APP);
        mTv.addApp(APP, "Acme", false);
        SSDPServiceInstance service = StandInTvRig.ssdpService(mTv);
        DeviceController controller = controllerOf(service, DeviceControllerType.LG_WEBOS__FULL_APP);

        // The TV shows a PIN; a wrong one is refused, the one on screen pairs
        assertFalse(StandInTvRig.answer(controller::checkPairing));
        String pin = mTv.getPin();
        assertNotNull(pin);
        // The wrong PIN is chosen to differ from the one shown: if the TV shows 00000000, 11111111
        // is sent, otherwise 00000000.
        assertFalse(StandInTvRig.answer(c -> controller.confirmPairing(pin.equals("00000000") ? "11111111" : "00000000", c)));
        assertFalse(mTv.isPaired());
        assertTrue(StandInTvRig.answer(c -> controller.confirmPairing(pin, c)));
        assertTrue(mTv.isPaired());

        // The store opens on the app's page, the install prompt is confirmed through the pointer
        // socket, and the app gets installed
        assertFalse(StandInTvRig.answer(controller::isAppInstalled));
        assertTrue(StandInTvRig.answer(controller::launchAppStore));
        assertEquals(WebOsTv.STORE_ID, mTv.getRunningApp());
        assertEquals(APP, mTv.getPendingInstall());
        // Confirming the install is answered over the WebSocket, while the ENTER key is sent on
        // the pointer socket, so the next line waits for that key to reach the TV.
        assertTrue(StandInTvRig.answer(controller::confirmAppInstall));
        StandInTvRig.waitFor("ENTER on the pointer socket", () -> mTv.getKeys().contains("ENTER"));
        assertTrue(StandInTvRig.answer(controller::pollAppInstalled));
        assertTrue(StandInTvRig.answer(controller::isAppInstalled));

        Result<Boolean> launched = new Result<>();
        controller.launchApp(null, false, launched);
        assertTrue(launched.await().isSuccess());
        assertEquals(APP, mTv.getRunningApp());
        // The launch parameters must carry the device's unique SDK ID as deviceid.
        assertEquals(controller.mDeviceInstance.mBelsarioUniqueDeviceID, mTv.getLastLaunchParams().get("deviceid"));

        // The kept client key pairs the TV found again without a PIN
        DeviceController again = controllerOf(StandInTvRig.ssdpService(mTv), DeviceControllerType.LG_WEBOS__FULL_APP);
        // A second controller for the same TV finds the client key saved by the first pairing, so
        // checkPairing is true without a PIN. The reconnect launch then succeeds because the app
        // is already running.
        assertTrue(StandInTvRig.answer(again::checkPairing));
        Result<Boolean> reconnected = new Result<>();
        again.launchApp(null, true, reconnected);
        assertTrue(reconnected.await().isSuccess());
    }

    @Test
    public void webAppRunsInRedirectAppWithoutInstall() throws Exception {
        // Without appType "full" the same store id gives the LG_WEBOS controller, which treats the
        // app as a web app.
        mRig.loadConfig("{\"lg_webos\":{\"appName\":\"Acme\",\"appStoreId\":\"" + APP + "\"}}");
        DeviceController controller = pairedController(DeviceControllerType.LG_WEBOS);

        assertFalse(controller.requiresAppInstall());
        // The app was never added to the TV, yet it counts as installed, because the web app needs
        // no install.
        assertTrue(StandInTvRig.answer(controller::isAppInstalled));
        Result<Boolean> launched = new Result<>();
        controller.launchApp(null, false, launched);
        assertTrue(launched.await().isSuccess());
        // The launch starts the TV's web app runner rather than APP, and passes APP to it as
        // webAppId.
        assertEquals(WebOsTv.WEB_APP_RUNNER_ID, mTv.getRunningApp());
        assertEquals(APP, mTv.getLastLaunchParams().get("webAppId"));
    }

    @Test
    public void unpairedLaunchIsRefused() throws Exception {
        mRig.loadConfig(FULL_APP);
        // The app is installed, so the refused launch can only be caused by the missing pairing.
        mTv.addApp(APP, "Acme", true);
        DeviceController controller = controllerOf(StandInTvRig.ssdpService(mTv), DeviceControllerType.LG_WEBOS__FULL_APP);

        Result<Boolean> launched = new Result<>();
        controller.launchApp(null, false, launched);
        launched.await().error();
        assertNull(mTv.getRunningApp());
    }

    @Test
    public void appTheTvDoesNotKnowIsNotLaunchedNorOffered() throws Exception {
        mRig.loadConfig(FULL_APP);
        // No app is added here: the TV is paired but does not know APP at all.
        DeviceController controller = pairedController(DeviceControllerType.LG_WEBOS__FULL_APP);

        assertFalse(StandInTvRig.answer(controller::isAppInstalled));
        Result<Boolean> reconnected = new Result<>();
        controller.launchApp(null, true, reconnected);
        // A reconnect launch with nothing running fails with APP_NOT_RUNNING, and the plain launch
        // and the store request fail as well.
        assertEquals("APP_NOT_RUNNING", reconnected.await().error().getError());
        Result<Boolean> launched = new Result<>();
        controller.launchApp(null, false, launched);
        launched.await().error();
        Result<Boolean> store = new Result<>();
        controller.launchAppStore(store);
        store.await().error();
        // The store must not have been opened, nor an install queued, for an app the TV does not
        // know.
        assertNotEquals(WebOsTv.STORE_ID, mTv.getRunningApp());
        assertNull(mTv.getPendingInstall());
    }

    /** The controller the SDK makes for the TV, paired with the PIN the TV shows. */
    private DeviceController pairedController(DeviceControllerType type) {
        DeviceController controller = controllerOf(StandInTvRig.ssdpService(mTv), type);
        // Pairing must first be found missing (storage was cleared in setUp), and is then
        // confirmed with the PIN the TV shows.
        assertFalse(StandInTvRig.answer(controller::checkPairing));
        assertTrue(StandInTvRig.answer(c -> controller.confirmPairing(mTv.getPin(), c)));
        return controller;
    }

    private static DeviceController controllerOf(SSDPServiceInstance service, DeviceControllerType type) {
        DeviceInstance device = StandInTvRig.device(service);
        // Both configs give the device type LG_WEBOS; only the controller type depends on the
        // config entry.
        assertEquals(DeviceType.LG_WEBOS, device.getDeviceType());
        assertNotNull("controller made", device.mDeviceController);
        assertEquals(type, device.mDeviceController.getDeviceControllerType());
        return device.mDeviceController;
    }
}
