// The host's UI-test mode: enableUiTesting and enableTestDevices(ids) before init make the SDK list
// only those simulated devices, driven by TestAppController as their properties say.
package tv.belsario.model.discovery.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.implementations.TestAppController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.device.ICurrentDeviceModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.testing.SdkRig;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * The Robolectric runner supplies the main looper and the Android shadows that SdkRig drives. Each
 * test's own looper waits stand in for real threads handing work to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TestDeviceScannerTest {

    /**
     * Each test's startSdk makes a new rig. tearDown closes it, and closing resets BelsarioContext
     * and TestDeviceScanner's instance, so test device ids enabled in one test do not carry into
     * the next.
     */
    private SdkRig mRig;

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    /**
     * The two test-mode calls come before the rig starts the SDK, since init is where they take
     * effect. The config carries empty test_device and test_device_pairing entries, the two screen
     * device kinds these tests use.
     */
    private void startSdk(String... testDeviceIds) throws Exception {
        BelsarioContext.getInstance().enableUiTesting();
        BelsarioContext.getInstance().enableTestDevices(testDeviceIds);
        // No TVs are passed, so the responder has nothing to answer and any listed device comes
        // from the test device ids.
        mRig = new SdkRig(SdkRig.config("\"test_device\": {}", "\"test_device_pairing\": {}"));
        mRig.initAndAwaitActive();
    }

    @Test
    public void enabledTestDeviceIsListedAndConnectsThroughItsTestController() throws Exception {
        startSdk(TestDeviceScanner.TEST_DEVICE_2_ID);
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        assertEquals("Device 2", device.mFriendlyName);
        assertTrue(device.mDeviceController instanceof TestAppController);

        // The device is selected before launchAndConnect, the same order the device card uses.
        CurrentDeviceModelFactory.getInstance().select(device);
        CurrentDeviceModelFactory.getInstance().launchAndConnect(device);
        // idleUntil advances the looper clock with real time, so delays the test controller
        // schedules fall due while it waits, for up to 10 s.
        SdkRig.idleUntil("test device connected", () ->
                CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
    }

    @Test
    public void testDeviceWithoutTheAppConnectsOnceItsStoreInstalledItAfterTheInstallDelay() throws Exception {
        // This device refuses the first launch, which leaves the model DISCONNECTED before its
        // controller is used.
        startSdk(TestDeviceScanner.TEST_PAIRING_INSTALL_ID);
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        ICurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        model.select(device);
        model.launchAndConnect(device);
        SdkRig.idleUntil("launch refused", () -> CurrentDeviceModel.DeviceState.DISCONNECTED == model.getSelectedDeviceState());

        // Its scanner entry turns pairing off and gives the store 1.5 s to install the app
        TestAppController controller = (TestAppController) device.mDeviceController;
        assertFalse(controller.requiresPairing());
        long start = System.currentTimeMillis();
        // start is taken before launchAppStore, so the measured time covers both calls.
        // pollAppInstalled answering true only after 1.5 s is what the check of at least 1500 ms
        // proves.
        assertTrue(answer(controller::launchAppStore));
        assertTrue(answer(controller::pollAppInstalled));
        assertTrue(System.currentTimeMillis() - start >= 1500);

        // The refused launch left the model DISCONNECTED, so the device is selected again before
        // the second launch.
        model.select(device);
        model.launchAndConnect(device);
        SdkRig.idleUntil("test device connected", () -> CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == model.getSelectedDeviceState());
    }

    @Test
    public void unknownTestDeviceIdListsNoTestDevice() throws Exception {
        startSdk("no_such_test_device");
        // idle runs only what is already due. Both counts are therefore read right after init,
        // without waiting on any scan.
        SdkRig.idle();
        assertEquals(0, DeviceCache.getInstance().getFoundDeviceCount());
        assertEquals(0, DeviceCache.getInstance().getAllowedDeviceCount());
    }

    /**
     * Turns a callback-style command into a plain value by calling it and running the looper until
     * onSuccess has stored an answer.
     */
    private static Boolean answer(java.util.function.Consumer<ICommandCallback<Boolean>> command) {
        // A list is used as the holder because the anonymous callback can add to it, while a
        // captured local variable would have to stay unchanged.
        List<Boolean> result = new ArrayList<>();
        command.accept(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                result.add(value);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failure is thrown as AssertionError on the thread that delivers it.
                throw new AssertionError(error.toString());
            }
        });
        // Waits up to 10 s. Only the first answer is returned, and any later ones are ignored.
        SdkRig.idleUntil("answer", () -> !result.isEmpty());
        return result.get(0);
    }
}
