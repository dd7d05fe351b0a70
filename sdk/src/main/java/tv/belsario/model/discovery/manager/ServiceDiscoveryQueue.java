// Queue between discovery and DeviceCache: found services, and the cache's init, uninit and store
// requests, are applied to DeviceCache in the order they come, one at a time, on one thread.
package tv.belsario.model.discovery.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Logger;

public class ServiceDiscoveryQueue {

    private static final String LOG_TAG = ServiceDiscoveryQueue.class.getSimpleName();

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "belsario-discovery-queue");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * A new service, or a change (on, off, new description) of a known one.
     */
    public static void updateService(final ServiceInstance service) {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceCache.getInstance().updateService(service, false);
            }
        });
    }

    public static void storeServices() {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceCache.getInstance().storeServices();
            }
        });
    }

    static void initDeviceCache() {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceCache.getInstance().init();
            }
        });
    }

    static void uninitDeviceCache() {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceCache.getInstance().uninit();
            }
        });
    }

    /**
     * Devices found before the SDK became active reach the allowed list only through this.
     */
    static void pushFoundDevicesToAllowedDevices() {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceCache.getInstance().pushFoundDevicesToAllowedDevices();
            }
        });
    }

    private static void post(final Runnable update) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // One failing update must not stop the ones queued after it
                try {
                    update.run();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Device cache update failed", e);
                }
            }
        });
    }
}
