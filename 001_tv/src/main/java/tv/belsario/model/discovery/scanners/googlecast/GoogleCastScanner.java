/*
 * Turns MediaRouter route events for a single Cast app id into service updates for
 * ServiceDiscoveryQueue, skipping devices that report loopback or unspecified addresses. startScan
 * registers CastRouteCallback on the UI thread and then reports the routes MediaRouter already
 * lists. Added and changed routes go through updateService. Removed routes are marked invalid and
 * handed to a RemovalTask that a private handler thread runs later. stopScan unregisters the
 * callback and takes the queued removals off the handler, and the next startScan posts them again.
 */
package tv.belsario.model.discovery.scanners.googlecast;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.VisibleForTesting;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Discovers Cast receivers through MediaRouter for one app id and passes them to
 * ServiceDiscoveryQueue. A lost route is removed only after REMOVAL_DELAY_MS, so a route that drops
 * and returns within that window stays listed.
 */
public class GoogleCastScanner extends Scanner {

    private static final String LOG_TAG = "GoogleCastScanner";

    // delay (ms) to wait before removing a device from the scan results
    private static final long REMOVAL_DELAY_MS = 10000L;

    /**
     * Runs on its own HandlerThread, so removal timers do not wait behind work on the UI thread.
     */
    private Handler handler;
    private volatile CastRouteCallback routeCallback;
    private volatile MediaRouter mediaRouter;
    private volatile MediaRouteSelector routeSelector;

    /**
     * Holds every scheduled removal, including ones that have already run, until updateService
     * prunes them. Keeping them here is what lets pause and resume find the posted runnables.
     */
    private ArrayList<RemovalTask> removalTasks;

    /**
     * Only the first call's context and appId are used. Later calls return the existing scanner
     * and ignore their arguments.
     */
    public static GoogleCastScanner getInstance(Context context, String appId) {
        if (instance == null) {
            instance = new GoogleCastScanner(context, appId);
        }
        return instance;
    }

    @VisibleForTesting
    public static GoogleCastScanner instance = null;

    private GoogleCastScanner(Context context, String appId) {
        super(ScannerType.GCAST);
        mediaRouter = MediaRouter.getInstance(context);
        // The selector limits discovery to receivers that can run this app id. checkMediaRoutes
        // also uses it to filter the full route list.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(appId))
                .build();
        routeCallback = new CastRouteCallback();
        removalTasks = new ArrayList<>();

        HandlerThread handlerThread = new HandlerThread("GCScannerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void startScan() {
        // Drops the previous callback registration and pending removal posts first, so
        // resumeRemovalTasks below does not post the same task twice.
        stopScan();

        if (isActiveMode()) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Logger.d(LOG_TAG, "[Scanner Started (ACTIVE)] Wifi enabled: " + Environment.isConnectedToLocalNetwork());
                    resumeRemovalTasks();
                    // An active scan searches more aggressively than the passive request-discovery
                    // flag used in the other branch.
                    mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                    // Reports routes that MediaRouter already knew before the callback was
                    // registered, which the add/change/remove callbacks would not report.
                    checkMediaRoutes();
                }
            });
        } else {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Logger.d(LOG_TAG, "[Scanner Started (PASSIVE)] Wifi enabled: " + Environment.isConnectedToLocalNetwork());
                    resumeRemovalTasks();
                    mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                    checkMediaRoutes();
                }
            });
        }
    }

    @Override
    public void startPassiveScan() {

    }

    @Override
    public void stopScan() {
        Logger.d(LOG_TAG, "[Scanner Stopped]");
        if (mediaRouter != null) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Unregistering here and re-adding in startScan keeps at most one registration
                    // of routeCallback.
                    mediaRouter.removeCallback(routeCallback);
                    pauseRemovalTasks();
                }
            });
        }
    }

    /**
     * Returns a boolean. If the device matches the internal IP filter it is ignored and returns true.
     * Otherwise the device is not ignored and returns false.
     */
    @VisibleForTesting
    public boolean ignoreSonicDevice(GoogleCastServiceInstance gcsi) {
        ConcurrentHashMap<String, String> filters = new ConcurrentHashMap<>();
        // A pipe-separated list of loopback and unspecified IPv4/IPv6 addresses, matched against
        // the service's internal IP.
        filters.put("internalIP",
                "0.0.0.0|127.0.0.1|::|::1|0:0:0:0:0:0:0:1"
        );

        // Callers neither add a matching device nor mark it for removal.
        boolean ignoreDevice = AllowedDeviceFilter.doesServiceMatchFilters(gcsi, filters);
        if (ignoreDevice) {
            Logger.v(LOG_TAG, "IGNORING sonic networking device update - " + gcsi.toShortInlineString());
            return true;
        }
        return false;
    }

    private void checkMediaRoutes() {
        Logger.d(LOG_TAG, "[Scanner checkMediaRoutes]");
        // getRoutes includes routes of every kind, so each one is checked against routeSelector
        // before it is turned into a service.
        List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
        for (MediaRouter.RouteInfo routeInfo : routes) {
            Logger.d(LOG_TAG, "[Scanner checkMediaRoutes] route info " + routeInfo.toString());
            if (routeInfo.matchesSelector(routeSelector)) {
                Logger.d(LOG_TAG, "[Scanner checkMediaRoutes] route matches selection " + routeSelector);
                GoogleCastServiceInstance gcsi = new GoogleCastServiceInstance(routeInfo);
                if (!ignoreSonicDevice(gcsi)) {
                    Logger.d(LOG_TAG, "[Scanner checkMediaRoutes] updating service " + gcsi);
                    updateService(gcsi);
                }
            }
        }
    }

    /**
     * Posts a delayed removal task for the service to the dedicated handler thread.
     */
    private void markForRemoval(GoogleCastServiceInstance gcsi) {
        Logger.w(LOG_TAG, String.format("[Marking Service for removal: %s]", gcsi.mFriendlyName));
        // Each removal event adds its own task. updateService cancels all tasks with the same
        // unique id, not just the first.
        RemovalTask task = new RemovalTask(gcsi);
        removalTasks.add(task);
        handler.postDelayed(task, REMOVAL_DELAY_MS);
    }

    private void resumeRemovalTasks() {
        Logger.i(LOG_TAG, "[Resume polling removal tasks]");
        for (RemovalTask removalTask : removalTasks) {
            try {
                // Each task restarts its full delay. Time already waited before the pause is not
                // carried over, so a task paused at 7 s still waits another 10 s.
                handler.postDelayed(removalTask, REMOVAL_DELAY_MS);
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
    }

    private void pauseRemovalTasks() {
        for (RemovalTask removalTask : removalTasks) {
            handler.removeCallbacks(removalTask);
        }
        Logger.i(LOG_TAG, String.format("[Pause polling removal tasks]"));
    }

    /**
     * Prunes expired removal tasks, cancels any pending removal of this service
     * and then updates the service.
     */
    private void updateService(GoogleCastServiceInstance gcsi) {
        // Example: a device lost at 0 s gets a task due at 10 s. If it returns at 4 s, the
        // matching task is cancelled and the device is never removed. If it returns at 12 s, the
        // task has run and is pruned as expired, and the device is then reported on again.
        Iterator<RemovalTask> iterator = removalTasks.iterator();
        while (iterator.hasNext()) {
            RemovalTask removalTask = iterator.next();
            if (removalTask.isExpired()) {
                Logger.v(LOG_TAG, String.format("[Pruning expired task for device: %s]", removalTask.service.mFriendlyName));
                handler.removeCallbacks(removalTask);
                iterator.remove();
                continue;
            }
            if (removalTask.matchesService(gcsi)) {
                Logger.i(LOG_TAG, String.format("[Cancelling removal of device: %s]", removalTask.service.mFriendlyName));
                handler.removeCallbacks(removalTask);
                iterator.remove();
            }
        }
        Logger.v(LOG_TAG, String.format("[Updating Service for device: %s]", gcsi.mFriendlyName));
        // Marks the instance on before queueing it, so a returning device replaces the invalid
        // state sent by an earlier removal.
        gcsi.setOn();
        ServiceDiscoveryQueue.updateService(gcsi);
    }

    /**
     * Delayed removal of a service.
     */
    private static class RemovalTask implements Runnable {
        private final GoogleCastServiceInstance service;
        private boolean expired = false;

        public RemovalTask(GoogleCastServiceInstance service) {
            this.service = service;
        }

        public boolean matchesService(GoogleCastServiceInstance serviceInstance) {
            // Tasks are matched by unique id, not by object identity, because every callback
            // builds a new GoogleCastServiceInstance.
            return service.mBelsarioUniqueID.equals(serviceInstance.mBelsarioUniqueID);
        }

        public boolean isExpired() {
            return expired;
        }

        @Override
        public void run() {
            // When the app is in the background the removal is not reported, but the task still
            // expires. It is therefore dropped at the next prune and the device stays listed.
            if (AppStateMonitor.getInstance().isAppInForeground()) {
                Logger.w(LOG_TAG, String.format("[Removing Service for device: %s]", service.mFriendlyName));
                ServiceDiscoveryQueue.updateService(service);
            }
            expired = true;
        }
    }

    private class CastRouteCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, final MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            if (route != null) {
                Logger.d(LOG_TAG, String.format("onRouteAdded: %s", route.getDescription()));
            }

            GoogleCastServiceInstance gcsi = new GoogleCastServiceInstance(route);
            if (!ignoreSonicDevice(gcsi)) {
                updateService(gcsi);
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, final MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            if (route != null) {
                Logger.d(LOG_TAG, String.format("onRouteChanged: %s", route.getDescription()));
            }

            GoogleCastServiceInstance gcsi = new GoogleCastServiceInstance(route);
            if (!ignoreSonicDevice(gcsi)) {
                updateService(gcsi);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, final MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            if (route != null) {
                Logger.d(LOG_TAG, String.format("onRouteRemoved: %s", route.getDescription()));
            }

            GoogleCastServiceInstance gcsi = new GoogleCastServiceInstance(route);
            // The instance is invalidated now, so the queued task later passes
            // ServiceDiscoveryQueue a service already in the removed state.
            gcsi.setInvalid();

            // Ignored devices are never scheduled, which matches how they are skipped on add and
            // change.
            if (!ignoreSonicDevice(gcsi)) {
                // Mark for delayed removal
                markForRemoval(gcsi);
            }
        }
    }
}
