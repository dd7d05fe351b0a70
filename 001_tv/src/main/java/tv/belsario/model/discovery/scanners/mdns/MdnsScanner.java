/*
 * Finds DNS-SD services with NsdManager and hands each resolved one to DiscoveryManager2.
 * initScanPostConfig fills searchTargets, so it must run before startScanning, which starts one
 * discovery listener per target. Every listener is tracked in activeListeners until resetScanning
 * or a failure callback stops it. Found services go to ResolveQueue, which resolves them one after
 * another. Each resolved service is parsed by ServiceParser, and those that parse are added.
 */
package tv.belsario.model.discovery.scanners.mdns;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.belsario.model.discovery.manager.DiscoveryManager2;
import tv.belsario.model.discovery.scanners.DeviceScanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.discovery.scanners.mdns.parser.ServiceParser;
import tv.belsario.model.types.services.DiscoveryService;
import tv.belsario.model.types.services.ServiceProtocol;
import tv.belsario.utils.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MdnsScanner extends DeviceScanner {
    private static final String TAG3 = "MdnsScanner";

    private final NsdManager nsdManager;
    private final ResolveQueue resolveQueue;
    private final List<String> searchTargets;
    /**
     * Guarded by synchronized(this), since NsdManager calls the listeners back off the thread that
     * starts and resets scans.
     */
    private final List<NsdManager.DiscoveryListener> activeListeners;

    @VisibleForTesting
    public static MdnsScanner instance = null;

    public static MdnsScanner getInstance(Context context) {

        if (instance == null) {
            instance = new MdnsScanner(context);
        }

        return instance;
    }

    private MdnsScanner(Context context) {
        super(ScannerType.MDNS);
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        this.resolveQueue = new ResolveQueue();
        this.searchTargets = new ArrayList<>();
        this.activeListeners = new ArrayList<>();
    }

    private void startDiscovery(@NonNull String serviceType) {

        Logger.d(TAG3, "Starting service discovery for search target: " + serviceType);
        // A fresh listener is created for every discovery, because NsdManager does not accept a
        // listener that is still in use.
        NsdManager.DiscoveryListener listener = createDiscoveryListener();
        synchronized (this) {
            // Registered before discoverServices, so a failure callback or resetScanning can find
            // it. If discoverServices throws, the listener stays listed until resetScanning stops
            // it.
            activeListeners.add(listener);
        }
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (Exception e) {
            Logger.e(TAG3, e.getMessage());
        }

    }

    private void stopDiscovery(@NonNull NsdManager.DiscoveryListener listener) {
        if (nsdManager != null) {
            try {
                // The listener is removed from activeListeners even when stopping throws, so a
                // failed stop cannot leave it tracked.
                nsdManager.stopServiceDiscovery(listener);
            } catch (Exception e) {
                Logger.e(TAG3, e.getMessage());
            }
            synchronized (this) {
                activeListeners.remove(listener);
            }
        }
    }

    @NonNull
    private NsdManager.DiscoveryListener createDiscoveryListener() {
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Logger.v(TAG3, "onDiscoveryStarted: serviceType = " + serviceType + " listener = " + this);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Logger.v(TAG3, "onServiceFound: serviceInfo = " + (serviceInfo != null ? serviceInfo.toString() : "") + " listener = " + this);
                if (serviceInfo != null) {
                    resolveQueue.enqueue(serviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Logger.v(TAG3, "onServiceLost: serviceInfo = " + (serviceInfo != null ? serviceInfo.toString() : "") + " listener = " + this);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.v(TAG3, "onDiscoveryStopped: serviceType = " + serviceType + " listener = " + this);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logger.v(TAG3, "onStartDiscoveryFailed: serviceType = " + serviceType + " errorCode = " + errorCode + " listener = " + this);
                // Drops the failed listener from activeListeners. Any exception from stopping a
                // discovery that never started is only logged.
                stopDiscovery(this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.v(TAG3, "onStopDiscoveryFailed: serviceType = " + serviceType + " errorCode = " + errorCode + " listener = " + this);
                stopDiscovery(this);
            }
        };
    }

    //
    //    DeviceScanner methods
    //

    @Override
    public void initScanPostConfig() {
        Logger.d(TAG3, "initScanPostConfig");
        ServiceProtocol protocol = ServiceProtocol.VIZIOCAST;
        // The contains check keeps repeated configuration from adding the same type twice, which
        // would start two discoveries for it.
        if (!searchTargets.contains(protocol.type)) {
            searchTargets.add(protocol.type);
        }
    }

    @Override
    public void startScanning() {
        Logger.d(TAG3, "Starting scan");
        if (nsdManager != null) {
            for (String target : searchTargets) {
                startDiscovery(target);
            }
        }
    }

    @Override
    public void stopScanning() {
    }

    @Override
    public void resetScanning() {
        Logger.d(TAG3, "Stopping scan");
        List<NsdManager.DiscoveryListener> localListeners;
        synchronized (this) {
            // The list is copied under the lock because stopDiscovery removes entries from
            // activeListeners while the loop runs.
            localListeners = new ArrayList<>(activeListeners);
        }

        for (NsdManager.DiscoveryListener listener : localListeners) {
            stopDiscovery(listener);
        }
    }

    @VisibleForTesting
    public List<String> getSearchTargets() {
        // Returns the live list, not a copy.
        return searchTargets;
    }

    /**
     * Resolves found services one at a time, queueing the rest while a resolve is in progress.
     */
    private class ResolveQueue {

        private final Queue<NsdServiceInfo> queue;
        /**
         * True from the moment a resolve is issued until a callback finds the queue empty.
         * NsdManager can reject a resolve while another is still in progress.
         */
        private volatile boolean busy;

        private ResolveQueue() {
            this.queue = new LinkedList<>();
        }

        private class ResolveServiceListener implements NsdManager.ResolveListener {

            private final String serviceType;

            ResolveServiceListener(@NonNull NsdServiceInfo serviceInfo) {
                // The type is captured when the service is found and restored in handleResolved,
                // so ServiceParser sees the type that discovery reported rather than whatever the
                // resolved info carries.
                this.serviceType = serviceInfo.getServiceType();
            }

            private void handleResolved(@NonNull NsdServiceInfo serviceInfo) {

                // Set Service Type before passing to ServiceParser.parse()
                serviceInfo.setServiceType(serviceType);

                DiscoveryService serviceInstance = ServiceParser.parse(serviceInfo);
                if (serviceInstance != null) {
                    DiscoveryManager2.addService(serviceInstance);
                }
            }

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Logger.w(TAG3, "ResolveServiceQueue onResolveFailed - "
                        + "name: " + (serviceInfo != null ? serviceInfo.getServiceName() : "")
                        + ", type: " + (serviceInfo != null ? serviceInfo.getServiceType() : "")
                        + ", errorCode: " + errorCode);

                // Continuing after a failure keeps one bad service from stalling everything queued
                // behind it.
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Logger.i(TAG3, "ResolveServiceQueue onServiceResolved - "
                        + " name: " + (serviceInfo != null ? serviceInfo.getServiceName() : "")
                        + ", type: " + (serviceInfo != null ? serviceInfo.getServiceType() : "")
                );

                if (serviceInfo != null) {
                    handleResolved(serviceInfo);
                }

                resolveNext();
            }
        }

        private void resolve(NsdServiceInfo nsdServiceInfo) {
            if (nsdManager != null) {
                busy = true;
                nsdManager.resolveService(nsdServiceInfo, createResolveListener(nsdServiceInfo));
            } else {
                // Without an NsdManager the service is dropped and the queue stays idle.
                busy = false;
            }
        }

        /**
         * Example: A, B and C are found while idle. A is resolved at once and busy becomes true,
         * while B and C wait in the queue. A's callback resolves B, and B's callback, even a
         * failure, resolves C. C's callback finds the queue empty and clears busy.
         */
        private void resolveNext() {
            if (queue.peek() != null) {
                resolve(queue.remove());
            } else {
                busy = false;
            }
        }

        private NsdManager.ResolveListener createResolveListener(@NonNull NsdServiceInfo serviceInfo) {
            return new ResolveServiceListener(serviceInfo);
        }

        void enqueue(@NonNull NsdServiceInfo serviceInfo) {
            Logger.v(TAG3, "ResolveServiceQueue resolveServiceInfo:  " + serviceInfo.toString());
            // A service found while busy waits in the queue. Otherwise it is resolved at once, and
            // resolve sets busy.
            if (busy) {
                queue.add(serviceInfo);
            } else {
                resolve(serviceInfo);
            }
        }
    }
}
