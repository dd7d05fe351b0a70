/*
 * Scans the local network for DNS-SD services through NsdManager and passes each resolved service
 * to ServiceDiscoveryQueue. initScanPostConfig adds one fixed search target from ServiceType, and
 * startScan then starts one discovery per target, each with its own listener kept in
 * mDiscoveryListeners so stopScan can stop them all. Services found by those listeners go to
 * ResolveServiceQueue, which resolves them one at a time, restores the type they were found under,
 * parses them and publishes each non-null result. One instance is shared through a lazily created
 * static field.
 */
package tv.belsario.model.discovery.scanners.mdns;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.discovery.scanners.mdns.parser.NsdServiceInfoParserFactory;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Logger;

/**
 * Uses the Android NsdManager to scan for local mDNS services
 */
@TargetApi(16)
public class MdnsScanner extends Scanner {

    private static final String LOG_TAG = MdnsScanner.class.getSimpleName();

    /* Components */
    private final NsdManager mNsdManager;
    /**
     * Written only by getInstance; being public lets tests set or clear the shared instance.
     */
    @VisibleForTesting
    public static MdnsScanner sInstance;

    /* Operations */
    private final ResolveServiceQueue mResolveServiceQueue;

    /* Helpers */
    private final List<String> mSearchTargets;
    /**
     * Holds one listener per started discovery and is guarded by this object's lock, because
     * listener callbacks remove entries as well as the scan methods.
     */
    private final List<NsdManager.DiscoveryListener> mDiscoveryListeners;

    /////////////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////////////

    private MdnsScanner(Context context) {
        super(ScannerType.MDNS);
        // This manager can be null; each path that uses it checks for null first, either here in
        // the class's methods or in startScan before calling startServiceDiscovery.
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mResolveServiceQueue = new ResolveServiceQueue();
        mSearchTargets = new ArrayList<>();
        mDiscoveryListeners = new ArrayList<>();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Static
    /////////////////////////////////////////////////////////////////////////////////

    public static MdnsScanner getInstance(Context context) {
        // The context from the first call builds the instance; contexts passed on later calls are
        // ignored.
        if (null == sInstance) {
            sInstance = new MdnsScanner(context);
        }

        return sInstance;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Scanner (overrides)
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public void initScanPostConfig() {
        Logger.d(LOG_TAG, "initScanPostConfig");

        // The contains check stops repeated configuration from adding the same target twice, which
        // would make startScan start a second discovery for it.
        if (!mSearchTargets.contains(ServiceType.VIZIOCAST.searchTarget)) {
            mSearchTargets.add(ServiceType.VIZIOCAST.searchTarget);
        }
    }

    @Override
    public void startScan() {
        Logger.d(LOG_TAG, "Starting scan");

        if (null != mNsdManager) {
            // Each target gets its own discovery with a fresh listener.
            for (String searchTarget : mSearchTargets) {
                startServiceDiscovery(searchTarget);
            }
        }
    }

    @Override
    public void startPassiveScan() {
        // Nothing to do for mDNS
    }

    private void startServiceDiscovery(@NonNull String searchTarget) {
        Logger.d(LOG_TAG, "Starting service discovery for search target: " + searchTarget);
        // NsdManager refuses a listener that is already registered, so every discovery needs a new
        // one.
        NsdManager.DiscoveryListener discoveryListener = createDiscoveryListener();
        // The listener is recorded before discoverServices so that a failure callback calling
        // stopServiceDiscovery finds it in the list to remove.
        synchronized (this) {
            mDiscoveryListeners.add(discoveryListener);
        }

        // Exceptions are logged and swallowed; the listener stays listed, and stopScan will later
        // try to stop it.
        try {
            mNsdManager.discoverServices(searchTarget, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getMessage());
        }

    }

    @Override
    public void stopScan() {
        Logger.d(LOG_TAG, "Stopping scan");
        List<NsdManager.DiscoveryListener> localDiscoveryListeners;
        synchronized (this) {
            // The copy is taken because stopServiceDiscovery removes entries from
            // mDiscoveryListeners; iterating the live list while removing would throw
            // ConcurrentModificationException.
            localDiscoveryListeners = new ArrayList<>(mDiscoveryListeners);
        }

        for (NsdManager.DiscoveryListener discoveryListener : localDiscoveryListeners) {
            stopServiceDiscovery(discoveryListener);
        }
    }

    private void stopServiceDiscovery(@NonNull NsdManager.DiscoveryListener discoveryListener) {
        if (null != mNsdManager) {
            try {
                // If stopping throws, the error is logged and the listener is still removed below,
                // so it is not kept in the list.
                mNsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.getMessage());
            }
            synchronized (this) {
                mDiscoveryListeners.remove(discoveryListener);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Discovery Listener
    /////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private NsdManager.DiscoveryListener createDiscoveryListener() {
        return new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Logger.v(LOG_TAG, "onDiscoveryStarted: serviceType = " + serviceType + " listener = " + this);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Logger.v(LOG_TAG, "onServiceFound: serviceInfo = " + (null != serviceInfo ? serviceInfo.toString() : "") + " listener = " + this);
                if (null != serviceInfo) {
                    // Services are queued instead of resolved directly, so that only one resolve
                    // request is active at a time.
                    mResolveServiceQueue.resolveServiceInfo(serviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Logger.v(LOG_TAG, "onServiceLost: serviceInfo = " + (null != serviceInfo ? serviceInfo.toString() : "") + " listener = " + this);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.v(LOG_TAG, "onDiscoveryStopped: serviceType = " + serviceType + " listener = " + this);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logger.v(LOG_TAG, "onStartDiscoveryFailed: serviceType = " + serviceType + " errorCode = " + errorCode + " listener = " + this);
                // Removes this listener from mDiscoveryListeners after a failed start; the stop
                // call on the manager may throw, and that is logged and ignored.
                stopServiceDiscovery(this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.v(LOG_TAG, "onStopDiscoveryFailed: serviceType = " + serviceType + " errorCode = " + errorCode + " listener = " + this);
                stopServiceDiscovery(this);
            }

        };
    }

    /////////////////////////////////////////////////////////////////////////////////
    // ResolveServiceQueue
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Resolves found services one at a time; services found while a resolve
     * is in progress are queued and resolved after it completes or fails.
     */
    private class ResolveServiceQueue {

        private final Queue<NsdServiceInfo> serviceQueue = new LinkedList<>();
        /**
         * True from the moment a resolve is issued until a callback finds the queue empty.
         */
        private volatile boolean isRunning;

        void resolveServiceInfo(@NonNull NsdServiceInfo serviceInfo) {
            Logger.v(LOG_TAG, "ResolveServiceQueue resolveServiceInfo:  " + serviceInfo.toString());
            // Example: A is found, so a resolve starts and isRunning becomes true; B is found and
            // queued; A resolves, so B is removed and resolved; B resolves with the queue empty,
            // so isRunning goes back to false.
            if (isRunning) {
                serviceQueue.add(serviceInfo);
            } else {
                fetchServiceInfo(serviceInfo);
            }
        }

        private void fetchServiceInfo(NsdServiceInfo serviceInfo) {
            if (null != mNsdManager) {
                isRunning = true;
                mNsdManager.resolveService(serviceInfo, createResolveServiceInfoListener(serviceInfo));
            } else {
                // Without a manager the flag is cleared, so later finds try again instead of
                // piling up in the queue.
                isRunning = false;
            }
        }

        private void resolveNextService() {
            // peek tests for emptiness without throwing; remove then takes that same head element.
            if (null != serviceQueue.peek()) {
                fetchServiceInfo(serviceQueue.remove());
            } else {
                isRunning = false;
            }
        }

        private NsdManager.ResolveListener createResolveServiceInfoListener(@NonNull NsdServiceInfo serviceInfo) {
            return new ResolveNsdServiceListener(serviceInfo);
        }

        private class ResolveNsdServiceListener implements NsdManager.ResolveListener {

            /**
             * Captured before resolving, then written back onto the resolved info in
             * updateService, so the parser sees the type the service was found under.
             */
            private final String originalServiceType;

            ResolveNsdServiceListener(@NonNull NsdServiceInfo serviceInfo) {
                this.originalServiceType = serviceInfo.getServiceType();
            }

            @Override
            public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                Logger.w(LOG_TAG, "ResolveServiceQueue onResolveFailed - name: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceName() : "") +
                        ", type: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceType() : "") + ", errorCode: " + errorCode);
                // A failure still advances the queue, so one bad service does not stall the ones
                // waiting behind it.
                resolveNextService();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                Logger.i(LOG_TAG, "ResolveServiceQueue onServiceResolved -  name: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceName() : "") +
                        ", type: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceType() : ""));

                if (null != nsdServiceInfo) {
                    updateService(nsdServiceInfo);
                }
                // Runs even when the resolved info is null, so the queue always moves on.
                resolveNextService();
            }

            private void updateService(@NonNull NsdServiceInfo nsdServiceInfo) {
                nsdServiceInfo.setServiceType(originalServiceType);
                // The parser can return null; such services are dropped and never reach
                // ServiceDiscoveryQueue.
                ServiceInstance serviceInstance = NsdServiceInfoParserFactory.parse(nsdServiceInfo);
                if (null != serviceInstance) {
                    ServiceDiscoveryQueue.updateService(serviceInstance);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Internal
    /////////////////////////////////////////////////////////////////////////////////

    @VisibleForTesting
    public List<String> getSearchTargets() {
        // Returns the live list, not a copy, so changes made by a test affect which targets
        // startScan uses.
        return mSearchTargets;
    }

}
