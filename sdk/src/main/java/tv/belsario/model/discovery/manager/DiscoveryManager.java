// Starts and stops TV discovery as the SDK's state changes (init, Wi-Fi up/down, cloud config
// fetched or not, SDK UI shown/hidden): the SSDP and mDNS scanners, the Samsung MSF search, the
// Google Cast scanner once the config names the Cast receiver app, and the test-device scanner in
// UI-test mode. What they find goes through ServiceDiscoveryQueue to DeviceCache.
package tv.belsario.model.discovery.manager;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.TestDeviceScanner;
import tv.belsario.model.discovery.scanners.googlecast.GoogleCastScanner;
import tv.belsario.model.discovery.scanners.mdns.MdnsScanner;
import tv.belsario.model.discovery.scanners.samsungmsf.MSFSocket;
import tv.belsario.model.discovery.scanners.ssdp.SSDPScanner;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

public class DiscoveryManager {

    private static final String LOG_TAG = DiscoveryManager.class.getSimpleName();

    // Same cadence as the SSDP search
    private static final long MSF_ACTIVE_MODE_SEND_INTERVAL_MS = 2 * 1000;
    private static final long MSF_PASSIVE_MODE_SEND_INTERVAL_MS = 60 * 1000;

    private static DiscoveryManager sInstance;

    // The scanners made by start
    private final List<Scanner> mScanners = new ArrayList<>();
    // The scanners started by the last startScanners (the test scanner only in UI-test mode)
    private final List<Scanner> mRunningScanners = new ArrayList<>();
    private MSFSearchTask mMSFSearchTask;
    private Context mContext;

    private boolean mIsScanning = false;
    private boolean mIsUIShown = false;
    private boolean mIsWifiConnected = false;

    public static synchronized DiscoveryManager getInstance() {
        if (null == sInstance) {
            sInstance = new DiscoveryManager();
        }
        return sInstance;
    }

    /**
     * Called once by the SDK's init, before the network is known. Scanning waits for Wi-Fi.
     */
    public synchronized void start(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        mContext = applicationContext;

        mScanners.clear();
        mScanners.add(SSDPScanner.getInstance(applicationContext));
        mScanners.add(MdnsScanner.getInstance(applicationContext));
        mScanners.add(TestDeviceScanner.getInstance());

        for (Scanner scanner : mScanners) {
            scanner.initScanPreConfig();
        }
    }

    //----------------------------------------------------------------------------------------
    // Network and config
    //----------------------------------------------------------------------------------------

    /**
     * The device cache is set up for this network and the scanners start with the targets they
     * know without config. Devices found before the config arrives wait in the cache's found list.
     */
    public synchronized void onWifiConnected() {
        Logger.i(LOG_TAG, "onWifiConnected");
        mIsWifiConnected = true;
        ServiceDiscoveryQueue.initDeviceCache();
        startScanners();
    }

    public synchronized void onWifiDisconnected() {
        Logger.i(LOG_TAG, "onWifiDisconnected");
        mIsWifiConnected = false;
        stopScanners();
        ServiceDiscoveryQueue.uninitDeviceCache();
    }

    /**
     * The scanners take the config's targets and options (mDNS starts its searches only now), and
     * the devices found so far are offered to the allowed list, as the SDK is active now.
     */
    public synchronized void onConfigFetchSuccess() {
        Logger.i(LOG_TAG, "onConfigFetchSuccess");
        addGoogleCastScanner();
        for (Scanner scanner : mScanners) {
            scanner.initScanPostConfig();
        }
        if (mIsWifiConnected && !mIsScanning) {
            ServiceDiscoveryQueue.initDeviceCache();
            startScanners();
        } else {
            for (Scanner scanner : mRunningScanners) {
                scanner.startScan();
            }
        }
        ServiceDiscoveryQueue.pushFoundDevicesToAllowedDevices();
    }

    /**
     * Cast routes are searched for the receiver app that the config names for Chromecast (its app
     * store id, which GoogleCastController launches), so the Cast scanner joins once the config is
     * known. Runs on the main thread, as MediaRouter requires.
     */
    private void addGoogleCastScanner() {
        ScreenDeviceConfig castConfig = DeviceType.CHROMECAST.getDeviceConfig();
        if (null == mContext || null == castConfig || TextUtils.isEmpty(castConfig.mAppStoreId)
                || mScanners.contains(GoogleCastScanner.instance)) {
            return;
        }
        GoogleCastScanner scanner = GoogleCastScanner.getInstance(mContext, castConfig.mAppStoreId);
        mScanners.add(scanner);
        if (mIsScanning) {
            mRunningScanners.add(scanner);
        }
    }

    /**
     * Without config the SDK is inactive: discovery stops and the devices are cleared.
     */
    public synchronized void onConfigFetchFailure() {
        Logger.i(LOG_TAG, "onConfigFetchFailure");
        stopScanners();
        ServiceDiscoveryQueue.uninitDeviceCache();
    }

    //----------------------------------------------------------------------------------------
    // SDK UI
    //----------------------------------------------------------------------------------------

    /**
     * Scanners search often while the user may be picking a TV. SSDP takes the new mode at its
     * next round.
     */
    public synchronized void onBelsarioUIShown() {
        mIsUIShown = true;
        if (mIsScanning) {
            Scanner.setScanMode(Scanner.ScanMode.ACTIVE);
        }
    }

    public synchronized void onBelsarioUIHidden() {
        mIsUIShown = false;
        if (mIsScanning) {
            Scanner.setScanMode(Scanner.ScanMode.PASSIVE);
            for (Scanner scanner : mRunningScanners) {
                scanner.startPassiveScan();
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // Scanners
    //----------------------------------------------------------------------------------------

    private void startScanners() {
        if (mIsScanning) {
            return;
        }
        mIsScanning = true;
        Scanner.setScanMode(mIsUIShown ? Scanner.ScanMode.ACTIVE : Scanner.ScanMode.PASSIVE);

        mRunningScanners.clear();
        for (Scanner scanner : mScanners) {
            // Simulated devices only when the host asked for UI testing (enableUiTesting)
            if (scanner instanceof TestDeviceScanner && !BelsarioContext.getInstance().isInTestMode()) {
                continue;
            }
            mRunningScanners.add(scanner);
        }

        for (Scanner scanner : mRunningScanners) {
            Logger.d(LOG_TAG, "Starting scanner " + scanner.getScannerType());
            scanner.startScan();
        }

        mMSFSearchTask = new MSFSearchTask();
        AsyncManager.runInBackground(mMSFSearchTask);
    }

    private void stopScanners() {
        if (!mIsScanning) {
            return;
        }
        mIsScanning = false;

        for (Scanner scanner : mRunningScanners) {
            Logger.d(LOG_TAG, "Stopping scanner " + scanner.getScannerType());
            scanner.stopScan();
        }
        mRunningScanners.clear();

        mMSFSearchTask.stop();
        mMSFSearchTask = null;

        Scanner.setScanMode(Scanner.ScanMode.STOPPED);
    }

    //----------------------------------------------------------------------------------------
    // Samsung MSF search
    //----------------------------------------------------------------------------------------

    /**
     * Each round sends a discover request, then reads "alive" replies until the round is over
     * (the socket gives up a read after 500 ms, so the mode and the stop flag are read often). A
     * TV that did not answer for two rounds is turned off, which takes it out of the cache.
     */
    private static class MSFSearchTask implements Runnable {

        private volatile boolean mRunning = true;

        void stop() {
            mRunning = false;
        }

        @Override
        public void run() {
            MSFSocket socket = new MSFSocket();
            try {
                while (mRunning) {
                    long roundStartTime = System.currentTimeMillis();
                    socket.send();

                    while (mRunning && System.currentTimeMillis() - roundStartTime < getRoundInterval()) {
                        MSFServiceInstance service;
                        try {
                            service = socket.recv();
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        if (null != service) {
                            onServiceFound(service);
                        }
                    }

                    turnOffSilentServices(2 * getRoundInterval());
                }
            } catch (IOException e) {
                Logger.w(LOG_TAG, "MSF search stopped: " + e);
            } finally {
                socket.close();
            }
        }

        private long getRoundInterval() {
            return Scanner.isActiveMode() ? MSF_ACTIVE_MODE_SEND_INTERVAL_MS : MSF_PASSIVE_MODE_SEND_INTERVAL_MS;
        }

        /**
         * A reply for a known ON service only refreshes its activity time, as SSDP does. Else the
         * TV's name and model come from its device info at the v2 uri, fetched as SSDP fetches a
         * description; a failed fetch is logged and the reply dropped.
         */
        private void onServiceFound(final MSFServiceInstance service) {
            ServiceInstance existing = DeviceCache.getInstance().mFoundServices.get(service.mBelsarioUniqueID);
            if (existing instanceof MSFServiceInstance && existing.isOn()
                    && service.isSameBasedOnMulticastResponse((MSFServiceInstance) existing)) {
                existing.updateLastActiveTime();
                return;
            }
            AsyncHttp.getInstance().getFast(service.mServiceURL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject device = new JSONObject(new String(responseBody, StandardCharsets.UTF_8)).getJSONObject("device");
                        service.mFriendlyName = device.optString("name", service.mFriendlyName);
                        service.mManufacturer = "Samsung";
                        service.mModelName = device.optString("modelName", service.mModelName);
                        service.mModelNumber = device.optString("model", service.mModelNumber);
                    } catch (JSONException e) {
                        onFailure(statusCode, headers, responseBody, e);
                        return;
                    }
                    service.setOn();
                    if (!DeviceCache.getInstance().quickCheckAndUpdateService(service)) {
                        Logger.d(LOG_TAG, "MSF service found: " + service.toShortInlineString());
                        ServiceDiscoveryQueue.updateService(service);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Logger.d(LOG_TAG, "MSF device info failed for " + service.mServiceURL + ": " + statusCode + " " + error);
                }
            });
        }

        private void turnOffSilentServices(long threshold) {
            for (ServiceInstance si : DeviceCache.getInstance().mFoundServices.values()) {
                if ((si instanceof MSFServiceInstance) && si.isOn() && si.timeSinceLastActivity() > threshold) {
                    Logger.d(LOG_TAG, "MSF service stopped answering: " + si.toShortInlineString());
                    MSFServiceInstance offService = new MSFServiceInstance((MSFServiceInstance) si);
                    offService.setOff();
                    ServiceDiscoveryQueue.updateService(offService);
                }
            }
        }
    }
}
