/*
 * Finds devices over SSDP, which is the multicast discovery protocol used by UPnP. Three
 * background tasks share one SsdpSocket. A sender re-verifies cached services and multicasts
 * search requests every round, and two receivers turn multicast and unicast replies into
 * SsdpService objects. Every reply goes through getServiceInfo, which either confirms a cached
 * service from the multicast match alone or fetches its description URL with ServiceInfoRequest,
 * then updates DeviceCache or hands a new service to DiscoveryManager2. start2 or stop fills
 * searchTargets, startScanning opens the socket and launches missing tasks, and resetScanning
 * cancels them and bumps scanGeneration so that tasks from an earlier round exit.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager2;
import tv.belsario.model.discovery.scanners.DeviceScanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.types.services.DiscoveryService;
import tv.belsario.model.types.services.SsdpService;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SsdpScanner extends DeviceScanner {

    private static final String TAG4 = "SSDPScanner";
    private static final String PERFORMANCE_TAG = "SSDPPerformance";
    /**
     * Shared by all three tasks. It is created lazily in startScanning and closed and set to null
     * in resetScanning.
     */
    SsdpSocket socket;
    /**
     * Wall-clock time of the most recent search send, used only to log how long after it a reply
     * arrived. It stays -1 until the first round.
     */
    private long lastScanTime = -1;
    /**
     * The running flags are volatile because background tasks read them in their loop conditions
     * while startScanning and resetScanning write them on other threads.
     */
    private volatile boolean verifyRunning = false;
    private volatile boolean multicastRunning = false;
    private volatile boolean unicastRunning = false;
    /**
     * Each task copies this value when it is constructed. resetScanning increments it, so a task
     * from an older round leaves its loop, and at exit it does not clear a flag that now belongs
     * to a task started afterwards.
     */
    private volatile int scanGeneration = 0;
    private boolean multicastEnabled = true;
    private Future<?> verifyFuture;
    private Future<?> multicastFuture;
    private Future<?> unicastFuture;
    private static final long FAST_SCAN_INTERVAL_MS = 2000;
    private static final long SLOW_SCAN_INTERVAL_MS = 60000;
    private ArrayList<String> defaultSearchTargets = new ArrayList<>();
    /**
     * The list SearchSenderTask walks every round. start2 and stop replace it with a whole new
     * list rather than editing it in place.
     */
    private ArrayList<String> searchTargets = new ArrayList<>();
    private boolean acceptAllTargets;
    /**
     * Source of the request ids shown in getServiceInfo log lines. It restarts at 0 on every
     * startScanning call.
     */
    private long requestCounter = 0;

    public static SsdpScanner INSTANCE;
    /**
     * Lazily creates the shared scanner on the first call and returns that same instance on later
     * calls.
     */
    public static SsdpScanner getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SsdpScanner();
        }
        return INSTANCE;
    }

    private SsdpScanner() {
        super(ScannerType.SSDP);
    }

    /**
     * Walks every SSDP service in DeviceCache and starts a verification fetch for each one not
     * seen recently and without a fresh pending request. An interval of -1 forces every service to
     * be considered stale. For example, with the fast interval a service aged 3000 ms is skipped,
     * while one aged 5000 ms is fetched again.
     */
    private void verifyCachedServices(long interval) {
        long discoverAliveThreshold = interval;
        // The fast 2000 ms round is shorter than a typical gap between replies, so the alive
        // window is doubled to 4000 ms. The slow 60000 ms interval is used as is.
        if (discoverAliveThreshold == FAST_SCAN_INTERVAL_MS) {
            discoverAliveThreshold = 2 * FAST_SCAN_INTERVAL_MS;
        }
        // Services seen recently are skipped; the rest are verified again.
        for (DiscoveryService s : DeviceCache.getInstance().services.values()) {
            if (s.serviceType.isSsdp()) {
                SsdpService ss = (SsdpService) s;
                if (ss.getAgeMs() < discoverAliveThreshold
                        && interval != -1
                        && !ss.isOffline()
                        && !ss.isVerifying()){
                    Logger.d(TAG4, "NOT VERIFYING [STILL ACTIVE] : device=" + s.device + " serviceType=" + s.serviceType.toString());
                } else {
                    // A request younger than 60000 ms skips only this service. The remaining
                    // services are still checked in this pass.
                    if (ss.hasPendingRequest() && ss.getPendingRequestAgeMs() < SLOW_SCAN_INTERVAL_MS) {
                        Logger.d(TAG4, "NOT VERIFYING [PENDING REQUEST] : device=" + ss.device + " serviceType=" + ss.serviceType.toString());
                        continue;
                    }
                    Logger.d(TAG4, "VERIFYING: [" + ss.hasPendingRequest() + ", " + ss.getPendingRequestAgeMs() + "] device=" + ss.device + " serviceType=" + ss.serviceType.toString()
                            + " XML=" + ss.serviceUrl);
                    // Marked before the request goes out, so rounds in the next 60000 ms see a
                    // pending request and do not send duplicates while this one is unanswered.
                    ss.markRequestSent();
                    ss.clearVerification();
                    // Create a new service for the verification request

                    SsdpService verificationRequestService = new SsdpService(ss);
                    // Passing true skips the multicast shortcut in getServiceInfo, so a
                    // verification always reaches the URL fetch unless serviceUrl is "NONE".
                    getServiceInfo(true, verificationRequestService);

                }
            }
        }
    }

    @Override
    public void start2() {
        // The five default targets. searchTargets is then set to this same list object, not to a
        // second list.
        defaultSearchTargets = new ArrayList<>();
        defaultSearchTargets.add(SsdpSocket.DIAL_TARGET);
        defaultSearchTargets.add(SsdpSocket.ROKU_TARGET);
        defaultSearchTargets.add(SsdpSocket.LG_SECOND_SCREEN_TARGET);
        defaultSearchTargets.add(SsdpSocket.SONY_SCALAR_TARGET);
        defaultSearchTargets.add(SsdpSocket.MEDIA_RENDERER_TARGET);
        searchTargets = defaultSearchTargets;
        acceptAllTargets = false;
    }

    @Override
    public void stop() {
        acceptAllTargets = false;
        searchTargets = new ArrayList<>();
        if(ConfigManager.getInstance().getSdkMode() == SDKMode.ACTIVE) {
            acceptAllTargets = ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldAcceptAllSearchTargets");
            if (acceptAllTargets) {
                Logger.i(TAG4, "Setting YES to accepting all search targets");
            } else {
                Logger.i(TAG4, "Setting NO to accepting all search targets");
            }

            if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN")) {
                Logger.i(TAG4, "Adding WAN device search targets");
                searchTargets.add(SsdpSocket.WAN_DEVICE_TARGET);
            } else {
                Logger.i(TAG4, "Skipping WAN device search targets");
            }

            if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWIFI")) {
                Logger.i(TAG4, "Adding WIFI device search targets");
                searchTargets.add(SsdpSocket.WIFI_DEVICE_TARGET);
            } else {
                Logger.i(TAG4, "Skipping WIFI device search targets");
            }
        }

        // Because searchTargets is a new list here, appending the defaults leaves
        // defaultSearchTargets itself unchanged.
        searchTargets.addAll(defaultSearchTargets);
    }

    @Override
    public synchronized void startScanning() {
        Logger.d(TAG4, "Starting scan");
        requestCounter = 0;

        if(socket == null) {
            socket = new SsdpSocket();
            try {
                socket.open();
            } catch (Exception e) {
                Logger.w(TAG4, "Failed SSDPSocket init " + e.toString());
                return;
            }
        }

        // Each running flag is set here before its task is submitted. Multicast listening can be
        // turned off through multicastEnabled.
        if (!multicastRunning && multicastEnabled) {
            multicastRunning = true;
            multicastFuture = AsyncManager.runInBackground(new MulticastReceiveTask());
        }
        if (!unicastRunning) {
            unicastRunning = true;
            unicastFuture = AsyncManager.runInBackground(new UnicastReceiveTask());
        }
        if (!verifyRunning) {
            verifyRunning = true;
            verifyFuture = AsyncManager.runInBackground(new SearchSenderTask());
        }
    }

    @Override
    public void stopScanning() {
        // noop
    }

    @Override
    public synchronized void resetScanning() {
        Logger.d(TAG4, "Stopping scan");

        // Set running flags to false
        verifyRunning = false;
        multicastRunning = false;
        unicastRunning = false;
        scanGeneration++;

        // Cancel running threads
        if (verifyFuture != null) {
            verifyFuture.cancel(true);
        }
        if (multicastFuture != null) {
            multicastFuture.cancel(true);
        }
        if (unicastFuture != null) {
            unicastFuture.cancel(true);
        }
        // Close the socket
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Gets info about a particular service
     */
    public void getServiceInfo(boolean usedForVerification, final SsdpService service) {

        final long requestId = requestCounter;
        requestCounter ++;

        Logger.d(TAG4, "[" + requestId + "] In GET SERVICE INFO: service= " + service);

        // The cache is keyed by deviceId first. USN is tried second, and only when the reply
        // actually carried a USN header (not the "NONE" default).
        if(!usedForVerification) {
            SsdpService existingService = (SsdpService) DeviceCache.getInstance().services.get(service.deviceId);
            String usn = service.getUsn();
            // Perform a secondary search based on the USN if the service was not found by deviceId.
            if (existingService == null && !usn.equalsIgnoreCase("NONE")) {
                existingService = (SsdpService) DeviceCache.getInstance().services.get(usn);
            }

            if (existingService != null) {
                // When the services match but the cached one is not on, nothing returns here, and
                // the fetch below runs to bring it back.
                if(service.matchesMulticast(existingService)) {
                    if (existingService.isOn()) {
                        existingService.markVerifiedOnWithMulticast();
                        Logger.d(TAG4, "[" + requestId + "] VERIFIED ON->ON WITH MULTICAST: device=" + existingService.device + " serviceType=" + existingService.serviceType);
                        return;
                    }
                } else {
                    Logger.v(TAG4, "[" + requestId + "] Multicast mismatch! " + service.describe() + " , " + existingService.describe());
                }
            } else {
                Logger.v(TAG4, "[" + requestId + "] Existing service is null: " + service.describe());
            }
        }

        // Unable to find URL to the service instance, return
        if (service.serviceUrl.equalsIgnoreCase("NONE")) {
           Logger.v(PERFORMANCE_TAG, "[" + requestId + "] Service URL is NONE " + service.dump());
           return;
        }

        final long requestStart = (new java.util.Date()).getTime();

        Logger.v(PERFORMANCE_TAG, "---------- REQUEST Instance dump----------\n" +
                "Timestamp = "+ requestStart +
                "\n" + service.dump() +
                "\n---------- REQUEST Instance dump----------");

        final SsdpService requestService = service;

        // Now hit the service's URL to get more info and additional services from this device
        ServiceInfoRequest req = new ServiceInfoRequest();
        req.execute(service.serviceUrl, service, new ICommandCallback<SsdpService>() {
            @Override
            public void onSuccess(SsdpService ssdpService) {

                ssdpService.markXmlFetched();

                long requestEnd = (new java.util.Date()).getTime();

                Logger.v(PERFORMANCE_TAG, "---------- SUCCESS Instance dump----------\n" +
                        "Timestamp = "+ requestEnd +
                        "\n" + ssdpService.dump() +
                        "\n----------SUCCESS Instance dump----------");

                long elapsed = requestEnd - requestStart;

                // When DeviceCache does not take the result as an update to an entry it holds, the
                // service is passed to DiscoveryManager2 as a new discovery.
                if(DeviceCache.getInstance().tryUpdateExistingService(ssdpService)) {
                    Logger.d(TAG4, "[" + requestId + "]VERIFIED ON->ON WITH XML in t=" + elapsed + " device=" + ssdpService.device + " serviceType=" + ssdpService.serviceType);
                } else {
                    Logger.d(TAG4, "[" + requestId + "]DISCOVERED ON WITH XML in t=" + elapsed + " device=" + ssdpService.device + " serviceType=" + ssdpService.serviceType);
                    DiscoveryManager2.addDiscoveredService(ssdpService);
                }
             }

            @Override
            public void onFailure(BelsarioError error) {
                // error may be null; the logged message then stays empty.
                String errorMsg = "";
                if(error !=null)
                {
                    errorMsg=error.getMessage();
                }
                Logger.d(TAG4, String.format("[%d] cmdGetServiceInfo failed for URL=%s error=%s", requestId, service.serviceUrl, errorMsg));
                // A failed fetch changes state only for a service already cached under its
                // deviceId. That service is marked failed and merged or re-added. A failure for an
                // unknown service is only logged.
                DiscoveryService existing = DeviceCache.getInstance().services.get(service.deviceId);
                if (existing != null) {
                    requestService.markFetchFailed();

                    long requestEnd = (new java.util.Date()).getTime();

                    Logger.v(PERFORMANCE_TAG, "---------- FAILURE Instance dump----------\n" +
                                "Timestamp = "+ requestEnd +
                                "\n" + requestService.dump() +
                                "\n----------FAILURE Instance dump----------");

                    long elapsed = requestEnd - requestStart;

                    if(DeviceCache.getInstance().tryUpdateExistingService(requestService)) {
                        Logger.d(TAG4, "[" + requestId + "]VERIFIED OFF->OFF WITH NOXML in t=" + elapsed + " device=" + existing.device + " serviceType=" + existing.serviceType);
                    } else {
                        Logger.d(TAG4, "[" + requestId + "]DISCOVERED OFF WITH NOXML in t=" + elapsed + " device=" + existing.device + " serviceType=" + existing.serviceType);
                        Logger.v(TAG4, "old service =" + existing.dump());
                        Logger.v(TAG4, "new service =" + requestService.dump());
                        DiscoveryManager2.addDiscoveredService(requestService);
                    }
                } else {
                    Logger.w(TAG4, "[" + requestId + "]FAILED to get XML for new service");
                }
            }
        });
    }

    /* SSDP client code */

    class SearchSenderTask implements Runnable {
        /**
         * Initialized when startScanning constructs the task, so it holds the generation current
         * at launch, not the one current when run starts.
         */
        private final int generation = scanGeneration;
        public void run() {
            int count = 0;
            try {
                while (verifyRunning && generation == scanGeneration) {

                    long interval = FAST_SCAN_INTERVAL_MS;
                    if (!DeviceScanner.isActive()) {
                        interval = SLOW_SCAN_INTERVAL_MS;
                    }

                    // Request that all services verify/update themselves
                    count ++;
                    Logger.d(TAG4, "----------------------------------\nSSDP Scan Round = " + count + " : Verification\n----------------------------------");
                    verifyCachedServices(interval);

                    // Send search messages to the multicast address
                    Logger.d(TAG4, "----------------------------------\nSSDP Scan Round = " + count + " : Scan mode = " + DeviceScanner.scanMode + "\n----------------------------------");
                    lastScanTime = System.currentTimeMillis();

                    // searchTargets is read again every round, so a list set by start2 or stop
                    // takes effect on the next round.
                    for(String target:searchTargets) {
                        socket.sendSearch(target);
                    }

                    Thread.sleep(interval);
                }
            } catch (InterruptedException e) {
                Logger.d(TAG4, "SendSSDPTask sleep failed");
            } catch (IOException e) {
                Logger.d(TAG4, "SendSSDPTask IOException");
            }
            // The flag is cleared under the scanner's lock and only for the current generation.
            // Without the check, an old task exiting late could mark a newer task as stopped, and
            // startScanning would then launch a second copy.
            synchronized (SsdpScanner.this) {
                if (generation == scanGeneration) {
                    verifyRunning = false;
                }
            }
        }
    }

    /**
     * Blocks in receiveMulticast for announcements sent to the group. A null result, which means
     * an M-SEARCH, an empty message or an unaccepted target, is skipped. Other results go to
     * getServiceInfo as network replies.
     */
    class MulticastReceiveTask implements Runnable {
        private final int generation = scanGeneration;
        public void run() {
            try {
                while (multicastRunning && generation == scanGeneration) {
                    SsdpService service = socket.receiveMulticast();
                    if (service != null) {
                        // The time is measured from the last search send. An announcement not
                        // caused by a search still gets a value, and before the first send, with
                        // lastScanTime at -1, the value equals the current epoch time.
                        long responseTime = System.currentTimeMillis() - lastScanTime;
                        Logger.v(TAG4, "SSDP multicast response time=" + Long.toString(responseTime)
                                + " for videoURL=" + service.serviceUrl);
                        getServiceInfo(false, service);
                    }
                }
            } catch (IOException e) {
                Logger.d(TAG4, "MulticastRecvSSDPTask IOException");
            }
            synchronized (SsdpScanner.this) {
                if (generation == scanGeneration) {
                    multicastRunning = false;
                }
            }
        }
    }

    /**
     * Does the same as the multicast task but for direct replies to our searches, read from the
     * unicast socket. The parsed reply is wrapped in a new SsdpService before being passed on.
     */
    class UnicastReceiveTask implements Runnable {
        private final int generation = scanGeneration;
        public void run() {
            try {
                while (unicastRunning && generation == scanGeneration) {
                    SsdpService service = socket.receiveUnicast();
                    if (service != null) {
                        long responseTime = System.currentTimeMillis() - lastScanTime;
                        Logger.v(TAG4, "SSDP unicast response time=" + Long.toString(responseTime)
                                + " for videoURL=" + service.serviceUrl);
                        getServiceInfo(false, new SsdpService(service));
                    }
                }
            } catch (IOException e) {
                Logger.d(TAG4, "UnicastRecvSSDPTask IOException");
            }
            synchronized (SsdpScanner.this) {
                if (generation == scanGeneration) {
                    unicastRunning = false;
                }
            }
        }
    }

}
