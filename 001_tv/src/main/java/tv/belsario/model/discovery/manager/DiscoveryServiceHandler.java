/*
 * Runs one background thread that takes update requests from DiscoveryResolver and applies each
 * one to the DeviceCache singleton. restart stops the thread started before, waits for it to end,
 * clears the shared stop flag and starts a new thread. UPDATE_SERVICE requests are skipped when a
 * later time was already applied for the same serviceId. INIT and UNINIT clear those stored times
 * and also initialize or reset the cache. The loop has no sleep of its own and tests stopRequested
 * after every poll, whether or not the poll returned a request.
 */
package tv.belsario.model.discovery.manager;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.utils.Logger;

public class DiscoveryServiceHandler extends Thread {
    private static final String TAG = "ServiceHandler";

    private static DiscoveryServiceHandler current = null;
    /**
     * Static, so requestStop on any instance ends the loop of the running thread.
     */
    private static volatile boolean stopRequested = false;

    private final Map<String, Long> lastUpdateTimes = new HashMap<>();

    public static void restart() {
        if (current != null) {
            current.requestStop();
            current.interrupt();
            boolean interrupted = false;
            // join is retried until the old thread is dead; an interrupt of the caller is noted
            // and restored afterwards, so the caller's interrupt status is not lost.
            while (current.isAlive()) {
                try {
                    current.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            current = null;
        }
        // Cleared only after the old thread has ended, so the old loop cannot keep running and the
        // new loop does not exit at once.
        stopRequested = false;
        current = new DiscoveryServiceHandler();
        current.start();
    }

    public static boolean isRunning() {
        // A thread that has been created but not yet started also counts as running.
        return current != null && current.getState() != State.TERMINATED;
    }

    private boolean isLatestRequest(DiscoveryResolver.UpdateRequest request) {
        Long lastUpdateTime = lastUpdateTimes.get(request.service.serviceId);
        // Only a strictly later stored time causes a skip: with 200 stored, a request at 150 is
        // dropped and a request at 200 is applied.
        if (lastUpdateTime != null && lastUpdateTime > request.time) {
            Logger.w(TAG, "Skipping delayed update request. Request was overridden by later update.");
            return false;
        }

        lastUpdateTimes.put(request.service.serviceId, request.time);
        return true;
    }

    @Override
    public void run() {
        DeviceCache deviceCache = DeviceCache.getInstance();

        while (!stopRequested) {
            DiscoveryResolver.UpdateRequest request = DiscoveryResolver.pollUpdateRequest();

            if (request != null) {
                switch (request.type) {
                    case UPDATE_SERVICE:
                        if (isLatestRequest(request)) {
                            deviceCache.updateService(request.service, false);
                        }
                        break;
                    case PUSH_EARLY_DETECTED_DEVICES:
                        deviceCache.pushFoundDevicesToAllowed();
                        break;
                    case INIT:
                        // The old times are dropped so they cannot hold back updates after the
                        // cache is rebuilt.
                        lastUpdateTimes.clear();
                        deviceCache.initialize();
                        break;
                    case UNINIT:
                        lastUpdateTimes.clear();
                        deviceCache.reset();
                        break;
                    case STORE_SERVICES:
                        deviceCache.storeServices();
                        break;
                    default:
                        Logger.w(TAG, "Shouldn't be here! " + request.type.name());
                }
            }
        }
    }

    public void requestStop() {
        stopRequested = true;
    }

}
