/*
 * Controls a Cast-style screen device through a separate ASSIST HTTP service, found on the local
 * network with Android NSD. Construction starts DNS-SD discovery for the "_vzb-assist._tcp." type.
 * Each found service is resolved one at a time, through a queue and a busy flag shared by all
 * instances. The resolved host and port become the mControlURL of every cached device with that
 * IP. The app-install check, Play Store launch and install polling send HTTP requests to that URL,
 * and fail, or count a failed try, while it is null. release stops the discovery.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.Constants;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GoogleCastAssistController extends GoogleCastController {

    private static final String LOG_TAG = GoogleCastAssistController.class.getName();

    /**
     * Serializes NSD resolve requests; it is created in startDiscovery before discoverServices is
     * called, so it exists before the first onServiceFound can arrive.
     */
    private ResolveServiceQueue mResolveServiceQueue;
    private NsdManager mNsdManager;
    private AssistServiceDiscoveryListener mDiscoveryListener;
    /**
     * Services waiting to be resolved; this queue and isRunning are static, so they are shared by
     * every instance of this controller, and a resolve started by one instance delays those queued
     * by the others.
     */
    private static final Queue<NsdServiceInfo> serviceQueue = new LinkedList<>();
    /**
     * True while a resolveService call is outstanding; cleared when the queue is found empty after
     * a resolve finishes, or when no NsdManager is available.
     */
    private static boolean isRunning;
    private WifiManager.MulticastLock mMulticastLock;

    private ScreenDeviceConfig mScreenDeviceConfig;

    public GoogleCastAssistController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Discovery starts before mScreenDeviceConfig is assigned; the discovery and resolve
        // callbacks never read that field, only the install polling does.
        startDiscovery();
        mScreenDeviceConfig = deviceInstance.getDeviceType().getDeviceConfig();
    }

    /*
     * NSDManager APIs to discover the ASSIST service
     */
    private void startDiscovery() {
        // The queue and listener must exist before discoverServices is called, since the
        // listener's onServiceFound hands each match to mResolveServiceQueue.
        mResolveServiceQueue = new ResolveServiceQueue();
        Context context = BelsarioContext.getInstance().getApplicationContext();
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mDiscoveryListener = new GoogleCastAssistController.AssistServiceDiscoveryListener(mNsdManager);

        Logger.v(LOG_TAG, "Starting ASSIST service discovery for device " + mDeviceInstance.mFriendlyName);
        mNsdManager.discoverServices("_vzb-assist._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    /**
     * The discovery runs for as long as the controller is its device's.
     */
    @Override
    public void release() {
        // stopServiceDiscovery throws IllegalArgumentException for a listener it does not have
        // registered, for example when release is called a second time; that case is only logged.
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        } catch (IllegalArgumentException e) {
            Logger.w(LOG_TAG, "ASSIST service discovery was not running for device " + mDeviceInstance.mFriendlyName);
        }
    }

    private synchronized void acquireMulticastLock() {
        if (null == mMulticastLock) {
            Context context = BelsarioContext.getInstance().getApplicationContext();

            if (null != context) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (null != wifi && !mMulticastLock.isHeld()) {
                    mMulticastLock = wifi.createMulticastLock("ASSIST");
                    mMulticastLock.acquire();
                    Logger.v(LOG_TAG, "Acquired multicast lock for ASSIST.");
                } else {
                    Logger.v(LOG_TAG, "Already acquired multicast lock for this app.");
                }
            } else {
                Logger.v(LOG_TAG, "Application context is null, not acquiring the multicast lock");
            }
        } else if (!mMulticastLock.isHeld()) {
            mMulticastLock.acquire();
            Logger.v(LOG_TAG, "Acquired multicast lock for ASSIST.");
        }
    }

    /**
     * Releases only a lock that exists and is held, so calling this when nothing was acquired does
     * nothing; synchronized together with acquireMulticastLock so a held check and its acquire or
     * release are not interleaved.
     */
    private synchronized void releaseMulticastLock() {
        if (null != mMulticastLock && mMulticastLock.isHeld()) {
            mMulticastLock.release();
            Logger.v(LOG_TAG, "Released multicast lock acquired for ASSIST.");
        }
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Checking app installation status " + mDeviceInstance.mFriendlyName);
        // Without a resolved ASSIST URL there is nothing to query, so the caller gets a failure at
        // once instead of a false result.
        if (null == mDeviceInstance.mDeviceController ||
                null == mDeviceInstance.mDeviceController.mControlURL) {
            Logger.i(LOG_TAG, "ASSIST service Url is null " +mDeviceInstance.mFriendlyName);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ASSIST service Url is null"));
            return;
        }
        String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
        String appStatusUrl = mDeviceInstance.mDeviceController.mControlURL + "/appInstallationStatus?packageName=" + packageName;
        Logger.v(LOG_TAG,"Finding app installation status with URL = " + appStatusUrl + " for device " + mDeviceInstance.mFriendlyName);
        AsyncHttp.getInstance().get(appStatusUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A non-2xx code that reaches onSuccess is reported as "not installed" and handed
                // straight to the callback, whereas a parsed result is posted through
                // AsyncManager.runOnUI; transport errors go to onFailure instead.
                if (!(statusCode >= 200 && statusCode < 300)) {
                    Logger.w(LOG_TAG, "Get app installation status failed (got success but status code > 300) " + mDeviceInstance.mFriendlyName);
                    callback.onSuccess(false);
                    return;
                }
                boolean isAppInstalled = getAppInstallationStatus(response);
                Logger.d(LOG_TAG, "app installation status for device " + mDeviceInstance.mFriendlyName + (isAppInstalled ? "App Installed" : "App Not Installed"));

                final boolean finalIsAppInstalled = isAppInstalled;
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(finalIsAppInstalled);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Logger.w(LOG_TAG, "Get app installation status failed " + mDeviceInstance.mFriendlyName);
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Get app installation status failed"));
            }
        });
    }

    // This is called after the user wants to go the app installation in which case we would launch the
    // play store
    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store " + mDeviceInstance.mFriendlyName);
        if (null == mDeviceInstance.mDeviceController ||
                null == mDeviceInstance.mDeviceController.mControlURL) {
            Logger.i(LOG_TAG, "ASSIST service Url is null " + mDeviceInstance.mFriendlyName);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ASSIST service Url is null"));
            return;
        }
        Uri uri = Uri.parse(mDeviceInstance.mDeviceController.mControlURL)
                .buildUpon()
                .appendEncodedPath("launchPlayStore")
                .build();

        String appAssistUrl = uri.toString();
        String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
        JSONObject requestBody = new JSONObject();
        // A JSONException here is only logged, so the POST is still sent, possibly with an empty
        // body.
        try {
            requestBody.put("packageName", packageName);
        } catch (org.json.JSONException e) {
            Logger.w(LOG_TAG, "Got an exception when creating a request body" + e);
        }
        Logger.v(LOG_TAG, "Launching PlayStore for package " + packageName  + " with ASSIST URL " + appAssistUrl + "for device " + mDeviceInstance.mFriendlyName);
        AsyncHttp.getInstance().postJSON(appAssistUrl, requestBody, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Unlike isAppInstalled, a non-2xx code here is reported as a failure, not as a
                // false result.
                if (!(statusCode >= 200 && statusCode < 300)) {
                    Logger.w(LOG_TAG, "Launch PlayStore failed (got success but status code > 300)");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Launch PlayStore failed, error unknown."));
                    return;
                }
                Logger.d(LOG_TAG, "Launch PlayStore succeeded with statusCode=" + statusCode);
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {

                Logger.w(LOG_TAG, "Launch PlayStore failed with statusCode=" + statusCode);
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Launch PlayStore failed"));
            }
        });
        return;
    }

    // This is called to keep polling in case the user wants to keep continue the install and comes back to the app
    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Start polling for app install status "+ mDeviceInstance.mFriendlyName);
        final long pollingRate = Constants.APP_INSTALL_POLLING_RATE;
        // Each call starts its own Timer whose task runs at once and then every
        // APP_INSTALL_POLLING_RATE ms; the Timer is held only by that task, which cancels it on
        // success or timeout.
        final Timer timer = new Timer();

        // Fixed-rate ticks do not wait for the previous HTTP request, so several status requests
        // can be in flight at once; mDone settles which outcome is reported.
        timer.scheduleAtFixedRate(new PollAppInstallTask(timer, callback), 0, pollingRate);

    }

    /**
     * One polling session: each tick asks the ASSIST service for the install state, and every
     * failed request or "not installed" answer counts as a try.
     */
    private final class PollAppInstallTask extends TimerTask {
        private int MAX_TRIES = Constants.APP_INSTALL_POLLING_MAX_TRIES;// 3 mins max
        private int mTries = 0;
        /**
         * Set by whichever of success or timeout comes first; the compareAndSet calls turn later
         * answers from still-running requests into no-ops, so at most one outcome reaches
         * mCallback.
         */
        private final AtomicBoolean mDone = new AtomicBoolean(false);

        ICommandCallback<Boolean> mCallback;
        Timer mTimer;

        public PollAppInstallTask(Timer timer, final ICommandCallback<Boolean> callback) {
            mTries = 0;
            mCallback = callback;
            mTimer = timer;
        }

        @Override
        public void run() {
            // A missing URL counts as a failed attempt, so polling still reaches the timeout.
            if (null == mDeviceInstance.mDeviceController ||
                    null == mDeviceInstance.mDeviceController.mControlURL) {
                Logger.i(LOG_TAG, "ASSIST service Url is null "+ mDeviceInstance.mFriendlyName);
                onIsAppAvailableFailure();
                return;
            }
            String appStatusUrl = mDeviceInstance.mDeviceController.mControlURL;
            String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
            appStatusUrl += "/appInstallationStatus?packageName=" + packageName;
            Logger.v(LOG_TAG, "Polling for app installation status with URL = " + appStatusUrl + " for device " + mDeviceInstance.mFriendlyName);
            AsyncHttp.getInstance().get(appStatusUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (!(statusCode >= 200 && statusCode < 300)) {
                        Logger.w(LOG_TAG, "Get app installation status failed (got success but status code > 300)");
                        onIsAppAvailableFailure();
                        return;
                    }
                    boolean isAppInstalled = getAppInstallationStatus(response);
                    Logger.d(LOG_TAG, "app installation status " + (isAppInstalled ? "App Installed" : "App Not Installed"));

                    if (isAppInstalled) {
                        // Only the first positive answer gets past this; a later one, or one that
                        // arrives after the timeout already fired, returns here.
                        if (!mDone.compareAndSet(false, true)) {
                            return;
                        }
                        mTimer.cancel();
                        // Wait read from the device config JSON at
                        // controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds, with 5000 ms
                        // passed as the default; the timer is already cancelled, so no more tries
                        // run during the wait.
                        long delay = JSONReader.getInteger(mScreenDeviceConfig.mJson, "controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds", 5000);
                        Logger.v(LOG_TAG, "Delaying success for time (msecs) = " + delay);

                        // Delay signaling success
                        AsyncManager.runOnUIDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.v(LOG_TAG, "Calling app installation success");
                                mCallback.onSuccess(true);
                            }
                        }, delay);
                    } else {
                        // A "not installed" answer counts the same as a failed request.
                        onIsAppAvailableFailure();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Logger.v(LOG_TAG, "Get app installation status failed with status code " + statusCode);
                    onIsAppAvailableFailure();
                }
            });
        }

        /**
         * Reached from both the timer task and HTTP callbacks, hence synchronized around mTries.
         * Example with MAX_TRIES 3: failures 1 to 3 only log. The fourth cancels the timer and
         * posts EXCEEDED_TIMEOUT. Once mDone is set, later failures still raise mTries but only
         * log.
         */
        private synchronized void onIsAppAvailableFailure() {
            if (++mTries > MAX_TRIES && mDone.compareAndSet(false, true)) {
                mTimer.cancel();

                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                            mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for installed app availability"));
                    }
                });
            } else {
                    String packageName = mScreenDeviceConfig.mPackageName;
                    Logger.d(LOG_TAG, "Polling for app with package = " + packageName + "; retry = " + mTries + " prev call failed");
                }
        }
    }

    /**
     * Returns true only when the body decodes as UTF-8 JSON whose "state" is exactly "App
     * Installed". A null body, invalid JSON, a missing "state" key (getString throws
     * JSONException) or any other state gives false. Callers therefore see an unreadable reply the
     * same as "not installed".
     */
    private boolean getAppInstallationStatus(byte[] response) {
        boolean isAppInstalled = false;
        if (null != response) {
            String responseStr = null;
            JSONObject jsonObject = null;
            try {
                responseStr = new String(response, "UTF-8");
                Logger.v(LOG_TAG, "response " + responseStr);
                jsonObject = new JSONObject(responseStr);
                String appState = jsonObject.getString("state");
                isAppInstalled = appState.equals("App Installed");
            } catch (UnsupportedEncodingException | JSONException e) {
                Logger.e(LOG_TAG, "Got an exception while reading app installation status " + e);
            }
        }
        return isAppInstalled;
    }

    /**
     * Apart from onServiceFound, which passes matching services to the resolve queue, the
     * callbacks only log; a lost service leaves any control URL already assigned as it was.
     */
    private class AssistServiceDiscoveryListener implements NsdManager.DiscoveryListener {
        private final NsdManager nsdManager;

        public AssistServiceDiscoveryListener(NsdManager manager) {
            this.nsdManager = manager;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.e(LOG_TAG, "ASSIST service discovery start failed " + errorCode + " for device " + mDeviceInstance.mFriendlyName);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Logger.e(LOG_TAG, "ASSIST service discovery stop failed " + errorCode + " for device " + mDeviceInstance.mFriendlyName);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Logger.d(LOG_TAG, "ASSIST service discovery started for device " + mDeviceInstance.mFriendlyName);

        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Logger.d(LOG_TAG, "ASSIST service discovery stopped for device " + mDeviceInstance.mFriendlyName);

        }
        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Logger.d(LOG_TAG, "ASSIST service found " + serviceInfo.getServiceName() + " for device " + mDeviceInstance.mFriendlyName);
            // Only services of exactly the requested type string, trailing dot included, are
            // queued for resolution.
            if (serviceInfo.getServiceType().equals("_vzb-assist._tcp.")) {
                Logger.d(LOG_TAG, "ASSIST service resolving " + mDeviceInstance.mFriendlyName);
                mResolveServiceQueue.resolveServiceInfo(serviceInfo);
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Logger.d(LOG_TAG, "ASSIST service lost " + serviceInfo.getServiceName() + " for device " + mDeviceInstance.mFriendlyName);

        }

    }

    /**
     * Starts a resolve only when isRunning is false and otherwise queues the service; each resolve
     * callback, success or failure, then starts the next queued one.
     */
    private class ResolveServiceQueue {

        void resolveServiceInfo(@NonNull NsdServiceInfo serviceInfo) {
            if (isRunning) {
                serviceQueue.add(serviceInfo);
                Logger.v(LOG_TAG, "ResolveServiceQueue added service to be resolved to the queue:  " + serviceInfo + serviceQueue.size());
            } else {
                fetchServiceInfo(serviceInfo);
            }
        }

        /**
         * With no NsdManager the service is dropped and isRunning cleared, so later services are
         * not left queued behind it.
         */
        private void fetchServiceInfo(NsdServiceInfo serviceInfo) {
            if (null != mNsdManager) {
                isRunning = true;
                Logger.v(LOG_TAG, "ResolveServiceQueue resolveServiceInfo:  " + serviceInfo.toString());

                mNsdManager.resolveService(serviceInfo, createResolveServiceInfoListener(serviceInfo));
            } else {
                isRunning = false;
            }

        }

        /**
         * Called from both resolve callbacks, so a failed resolve still moves the queue on;
         * isRunning goes false only once the queue is empty.
         */
        private void resolveNextService() {
            if (null != serviceQueue.peek()) {
                final NsdServiceInfo nextService = serviceQueue.remove();
                fetchServiceInfo(nextService);
            } else {
                isRunning = false;
            }
        }

        private NsdManager.ResolveListener createResolveServiceInfoListener(@NonNull final NsdServiceInfo serviceInfo) {
            return new ResolveNsdServiceListener(serviceInfo);
        }

        private class ResolveNsdServiceListener implements NsdManager.ResolveListener {
            ResolveNsdServiceListener(@NonNull final NsdServiceInfo serviceInfo) {}

            @Override
            public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                Logger.w(LOG_TAG, "ResolveServiceQueue onResolveFailed - name: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceName() : "") +
                        ", type: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceType() : "") + ", errorCode: " + errorCode);
                resolveNextService();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                Logger.i(LOG_TAG, "ResolveServiceQueue onServiceResolved -  name: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceName() : "") +
                        ", type: " + (null != nsdServiceInfo ? nsdServiceInfo.getServiceType() : "") + ", host: " + (null != nsdServiceInfo ? nsdServiceInfo.getHost() : ""));
                // A null result assigns nothing but still advances the queue below.
                if (null != nsdServiceInfo) {
                    updateService(nsdServiceInfo);
                }
                resolveNextService();
            }

             private void updateService(@NonNull NsdServiceInfo nsdServiceInfo) {
                 String serviceIP = nsdServiceInfo.getHost().toString().replace("/", "");
                 // Every cached device with a matching IP is updated, not only this controller's
                 // device; a Cast device's IP carries the suffix "-CHROMECAST".
                 for (DeviceInstance foundDevice : DeviceCache.getInstance().getFoundDeviceList()) {
                     if (foundDevice.mInternalIP.replace("-CHROMECAST", "").equals(serviceIP)) {
                         Logger.d(LOG_TAG, "Assign control url for service - "+ serviceIP + " host  for device " + foundDevice.mInternalIP);

                         if (null != foundDevice.mDeviceController) {
                             foundDevice.mDeviceController.mControlURL = "http:/" + nsdServiceInfo.getHost() + ":" + nsdServiceInfo.getPort();
                             Logger.d(LOG_TAG, "ASSIST service url after resolving the service " + foundDevice.mDeviceController.mControlURL + " for device " + foundDevice.mFriendlyName);
                         }
                     }
                 }
             }
        }
    }
}
