// Setup of the device controller tests: ConfigManager fetches a config from the stand-in cloud,
// and a DeviceInstance is made of a stand-in TV's services the way discovery and the device cache
// make it, so that DeviceInstance.setController goes through RealControllerFactory.
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.discovery.scanners.ssdp.SSDPController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.stubs.cloud.StandInCloud;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

class StandInTvRig {

    private final StandInCloud mCloud = new StandInCloud();

    /**
     * Serves {"data":{"items":[{"screenDevices": screenDevices}]}} and has ConfigManager fetch it,
     * as the SDK's start does (which also gives BelsarioContext the host's application).
     */
    void loadConfig(String screenDevices) throws Exception {
        BelsarioContext.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        mCloud.setConfig(SdkRig.APP_ID, "{\"data\":{\"items\":[{\"screenDevices\":" + screenDevices + "}]}}");
        mCloud.start();
        ConfigManager.getInstance().initWithoutFetch(RuntimeEnvironment.getApplication(), SdkRig.APP_ID,
                false, false, URLMode.PROXY_HOST, mCloud.getHost());
        Result<SDKMode> fetched = new Result<>();
        ConfigManager.getInstance().fetchConfigInfo(fetched);
        assertTrue("config fetched", fetched.await().isSuccess());
    }

    /** Drops the loaded config and the application, and stops the cloud. */
    void tearDown() {
        BelsarioContext.getInstance().setApplicationContext(null);
        ConfigManager.getInstance().initWithoutFetch(RuntimeEnvironment.getApplication(), SdkRig.APP_ID,
                false, false, URLMode.PROXY_HOST, mCloud.getHost());
        mCloud.stop();
    }

    /** The service SSDP discovery makes of the TV's search reply, verified with its description. */
    static SSDPServiceInstance ssdpService(StandInTv tv) {
        SSDPServiceInstance service = new SSDPServiceInstance(tv.getSearchTarget(), tv.getIp(),
                "Stand-in/1.0 UPnP/1.0", tv.getUsn(), tv.getLocation());
        Result<SSDPServiceInstance> verified = new Result<>();
        new SSDPController().cmdGetServiceInfo(service.mXMLURL, service, verified);
        assertTrue("description of " + tv.getName() + " read", verified.await().isSuccess());
        service.setOn();
        return service;
    }

    /**
     * The device the device cache makes of a service that is on: its kind and details inferred,
     * and its controller set (null when none could be made).
     */
    static DeviceInstance device(ServiceInstance service) {
        DeviceInstance device = new DeviceInstance();
        device.mStorageDeviceMapId = "SMI_" + service.mBelsarioUniqueID;
        device.mDeviceMapId = service.mDeviceMapId;
        device.mInternalIP = service.mInternalIP;
        service.mStorageDeviceMapId = device.mStorageDeviceMapId;
        service.mDeviceInstance = device;
        device.mServices.put(service.mServiceType, service);
        device.inferDeviceType();
        device.guessDeviceInfo();
        assertTrue(device + " has its required services", device.hasRequiredServices());
        device.inferDeviceInfo();
        assertTrue(device.requiredServicesAreValid());
        device.setOn();
        device.setController();
        return device;
    }

    /** Runs the main looper until the condition holds (SdkRig.idleUntil). */
    static void waitFor(String what, BooleanSupplier condition) {
        SdkRig.idleUntil(what, condition);
    }

    /** The Boolean a controller command answers (fails when it fails). */
    static boolean answer(Call call) {
        Result<Boolean> result = new Result<>();
        call.run(result);
        return result.await().value();
    }

    /** An app the TV does not know: the app launch and the store launch both fail, nothing runs. */
    static void assertLaunchAndStoreRefused(DeviceController controller, StandInTv tv) {
        Result<Boolean> launched = new Result<>();
        controller.launchApp(null, false, launched);
        launched.await().error();
        Result<Boolean> store = new Result<>();
        controller.launchAppStore(store);
        store.await().error();
        assertNull(tv.getRunningApp());
    }

    /** A TV that stopped answering: the install check and the launch both fail. */
    static void assertCheckAndLaunchFail(DeviceController controller) {
        Result<Boolean> installed = new Result<>();
        controller.isAppInstalled(installed);
        installed.await().error();
        Result<Boolean> launched = new Result<>();
        controller.launchApp(null, false, launched);
        launched.await().error();
    }

    interface Call {
        void run(Result<Boolean> callback);
    }

    /** The one answer of a command or of an app launch. */
    static class Result<T> implements ICommandCallback<T>, IAppConnectionController.IAppConnectionCallback {

        private final AtomicReference<Object> mAnswer = new AtomicReference<>();
        private final Object mSuccess = new Object();

        @Override
        public void onSuccess(T result) {
            mAnswer.compareAndSet(null, null == result ? mSuccess : result);
        }

        @Override
        public void onFailure(BelsarioError error) {
            mAnswer.compareAndSet(null, error);
        }

        @Override
        public void onProgressUpdate(int step, String msg, int total) {
        }

        @Override
        public void onConnectionSuccess() {
            mAnswer.compareAndSet(null, mSuccess);
        }

        @Override
        public void onConnectionFailure(BelsarioError error) {
            mAnswer.compareAndSet(null, error);
        }

        @Override
        public void onDisconnection(BelsarioError error) {
        }

        Result<T> await() {
            SdkRig.idleUntil("an answer", () -> null != mAnswer.get());
            return this;
        }

        boolean isSuccess() {
            return !(mAnswer.get() instanceof BelsarioError);
        }

        @SuppressWarnings("unchecked")
        T value() {
            assertTrue("succeeded, got " + mAnswer.get(), isSuccess());
            return (T) mAnswer.get();
        }

        BelsarioError error() {
            assertNotNull(mAnswer.get());
            assertTrue("failed, got " + mAnswer.get(), !isSuccess());
            return (BelsarioError) mAnswer.get();
        }
    }
}
