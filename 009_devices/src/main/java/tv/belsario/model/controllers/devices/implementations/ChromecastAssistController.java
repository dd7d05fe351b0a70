/*
 * Discovers a local assist HTTP service through Android Network Service Discovery (DNS-SD) and
 * uses it to answer a Chromecast controller's app commands. The constructor starts discovery, the
 * listener resolves each matching service, and the resolver stores an http base URL in a shared
 * volatile field. isAppInstalled, launchAppStore and the polling task each read that field once
 * and send HTTP requests through AsyncHttp, reporting results through ICommandCallback. Until a
 * service has resolved, these commands fail or count failed tries. release stops discovery with
 * the same listener instance.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.session.Constants;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ChromecastAssistController extends GoogleCastController {

    private static final String LOG_TAG = ChromecastAssistController.class.getSimpleName();

    private static final String ASSIST_SERVICE_NAME = "_vzb-assist._tcp.";
    /**
     * Written on the NSD resolve callback thread and read from caller and Timer threads, so it is
     * volatile; each reader copies it into a local once so that the null check and the URL it
     * builds use the same value.
     */
    private volatile String mAssistServiceUrl;
    private final NsdManager mNsdManager;
    /**
     * Kept as a field because stopServiceDiscovery must receive the very listener that was passed
     * to discoverServices.
     */
    private final MyDiscoveryListener mDiscoveryListener;

    /**
     * Discovery starts as soon as the controller is built and runs until release. Results arrive
     * later on NsdManager callbacks, not in this constructor.
     */
    public ChromecastAssistController(DeviceInstance di) {
        super(di);
        Context context = BelsarioContext.getInstance().getApplicationContext();
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // The listener gets the manager so that it can resolve services it finds without reaching
        // back into the controller.
        mDiscoveryListener = new MyDiscoveryListener(mNsdManager);
        // Discovery runs asynchronously; callbacks arrive on NSD threads after the constructor
        // returns.
        mNsdManager.discoverServices(ASSIST_SERVICE_NAME, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    @Override
    public void release() {
        // stopServiceDiscovery throws IllegalArgumentException when this listener is not
        // registered, for example after a failed start or a second release; that case is only
        // logged.
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        } catch (IllegalArgumentException e) {
            Logger.w(LOG_TAG, "Discovery was not running");
        }
    }

    /**
     * Timer task that asks the assist service for the app status on each tick, until it sees
     * success or runs out of tries; it cancels its own Timer when it finishes.
     */
    private final class PollAppInstallTask extends TimerTask {

        /**
         * Read from Constants when each task is created; a failure is reported only once the
         * failed-try count goes above this value.
         */
        private int MAX_TRIES = Constants.APP_INSTALL_POLLING_MAX_TRIES;

        ICommandCallback<Boolean> mCallback;
        Timer mTimer;
        private int mTries = 0;
        /**
         * Guards against calling the callback twice, because responses from several ticks can
         * arrive out of order and on different threads.
         */
        private final AtomicBoolean mDone = new AtomicBoolean(false);

        public PollAppInstallTask(Timer timer, ICommandCallback<Boolean> callback) {
            mTries = 0;
            mCallback = callback;
            mTimer = timer;
        }

        @Override
        public void run() {
            String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
            String assistUrl = mAssistServiceUrl;
            // Unlike isAppInstalled, a missing assist URL here does not fail at once; it counts as
            // one failed try, so polling can continue until discovery resolves a service.
            if (null == assistUrl) {
                onIsAppAvailableFailure();
                return;
            }
            String appDialUrl = assistUrl + "/appStatus?packageName=" + packageName;
            Logger.v(LOG_TAG, "DIAL URL = " + appDialUrl);

            AsyncHttp.getInstance(
            ).get(appDialUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (statusCode >= 200 && statusCode < 300) {
                        String responseStr = null;
                        if (null != response) {
                            try {
                                responseStr = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        Logger.d(LOG_TAG, "appStatus" + responseStr);
                        // Only the exact body "AppNotRunning" ends polling with true; any other
                        // body, including null, counts as a failed try.
                        if (null != responseStr && responseStr.equals("AppNotRunning")) {
                            if (!mDone.compareAndSet(false, true)) {
                                return;
                            }
                            // Cancelling the timer stops later ticks. Responses already in flight
                            // can still arrive, but only the first one calls the callback.
                            mTimer.cancel();
                            AsyncManager.runOnUI(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mCallback.onSuccess(true);
                                    }
                                }
                            );
                        } else {
                            onIsAppAvailableFailure();
                        }

                    } else {
                        Logger.w(LOG_TAG, "DIAL launch failed (got success but status code > 300)");
                        onIsAppAvailableFailure();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    onIsAppAvailableFailure();
                }
            });
        }

        /**
         * Synchronized because responses and the missing-URL path can call this from different
         * threads at once; mTries must not lose increments.
         */
        private synchronized void onIsAppAvailableFailure() {

            mTries++;

            // With MAX_TRIES of 3, the fourth failure reports EXCEEDED_TIMEOUT; the compareAndSet
            // also stops a failure report after a success has already been delivered.
            if (mTries > MAX_TRIES && mDone.compareAndSet(false, true)) {
                mTimer.cancel();
                AsyncManager.runOnUI(
                        new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for DIAL installed app availability"));
                            }
                        }
                );
            } else {
                // Below the limit the task only logs; the next Timer tick sends another request.
                String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
                Logger.d(LOG_TAG, "Polling for app with package = " + packageName + "; retry = " + mTries + " prev call failed");
            }
        }
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
        String assistUrl = mAssistServiceUrl;
        // Fails at once when discovery has not yet resolved any assist service.
        if (null == assistUrl) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Assist service not found"));
            return;
        }
        String appDialUrl = assistUrl + "/appStatus?packageName=" + packageName;
        Logger.v(LOG_TAG, "Querying app status URl = " + appDialUrl);

        final ICommandCallback<Boolean> finalCallback = callback;
        AsyncHttp.getInstance(
        ).get(appDialUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (statusCode >= 200 && statusCode < 300) {
                    String responseStr = null;
                    if (null != response) {
                        try {
                            responseStr = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.d(LOG_TAG, "appStatus " + responseStr);
                    // A body of exactly "AppNotRunning" maps to true, and only this result is
                    // posted to the UI thread; every other outcome calls the callback directly on
                    // the thread of the HTTP handler.
                    if (null != responseStr && responseStr.equals("AppNotRunning")) {
                        AsyncManager.runOnUI(
                            new Runnable() {
                                @Override
                                public void run() {
                                    finalCallback.onSuccess(true);
                                }
                            }
                        );

                    } else {
                        // Any other body, or one that could not be decoded, is reported as a
                        // successful query whose answer is false.
                        finalCallback.onSuccess(false);
                    }

                } else {
                    Logger.w(LOG_TAG, "DIAL launch failed (got success but status code > 300)");
                    finalCallback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e1) {
                // A transport failure goes through onFailure, unlike non-2xx codes reaching
                // onSuccess, which give false.
                finalCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Dial launch error"));
            }
        });
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store");
        String assistUrl = mAssistServiceUrl;
        if (null == assistUrl) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Assist service not found"));
            return;
        }
        Uri dialUri = Uri.parse(assistUrl);
        dialUri = dialUri.buildUpon()
                .appendEncodedPath("launchPlayStore")
                .build();
        String appDialUrl = dialUri.toString();
        Logger.v(LOG_TAG, "Launching app with DIAL URL: " + appDialUrl);

        String packageName = mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName;
        JSONObject jsonBody = new JSONObject();
        // If put fails, the request still goes out with an empty JSON object.
        try {
            jsonBody.put("packageName", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ICommandCallback<Boolean> finalCallback = callback;
        AsyncHttp.getInstance(
        ).postJSON(appDialUrl, jsonBody, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Only a 2xx status counts as a launch; other codes reaching onSuccess are
                // reported as failures.
                if (statusCode >= 200 && statusCode < 300) {
                    Logger.d(LOG_TAG, "DIAL launch succeeded with statusCode=" + statusCode);
                    finalCallback.onSuccess(true);
                } else {
                    Logger.w(LOG_TAG, "DIAL launch failed (got success but status code > 300)");
                    finalCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Dial launch error unknown"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e1) {
                Logger.w(LOG_TAG, "DIAL launch failed with statusCode=" + statusCode);
                finalCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Dial launch error"));
            }
        });
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "cmdPollAppInstalled invoked");

        // Each call creates its own Timer and task, so concurrent polls keep separate try counts
        // and stop independently.
        Timer t = new Timer();
        long rate = Constants.APP_INSTALL_POLLING_RATE;
        // A delay of 0 sends the first request at once; later ticks fire every rate milliseconds
        // whether or not earlier responses have arrived.
        t.scheduleAtFixedRate(new PollAppInstallTask(t, callback), 0, rate);
    }

    /**
     * Network Service Discovery listener for the assist service. Found services of the assist type
     * are resolved; resolved services are stored in a list and update the assist service url.
     */

    private class MyDiscoveryListener implements NsdManager.DiscoveryListener {

        private NsdManager nsdManager;
        /**
         * Filled by resolve callbacks and read through getServiceList; the assist URL is not
         * updated when an entry is removed.
         */
        private List<NsdServiceInfo> serviceList = new ArrayList<>();

        public MyDiscoveryListener(NsdManager nsdManager) {
            this.nsdManager = nsdManager;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.e(LOG_TAG, "Discovery failed: " + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Logger.e(LOG_TAG, "Discovery stopped: " + errorCode);

        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Logger.d(LOG_TAG, "Discovery started");
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Logger.d(LOG_TAG, "Discovery stopped");
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {

            Logger.d(LOG_TAG, "Service found: " + "name - " + service.getServiceName() + " host " + service.getHost() + " port " + service.getPort());
            // Only services whose reported type equals the assist type are resolved; each one gets
            // its own resolve listener.
            if (service.getServiceType().equals(ASSIST_SERVICE_NAME)) {
                nsdManager.resolveService(service, new MyResolveListener());
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Logger.d(LOG_TAG, "Service lost: " + service.getServiceName());
            // Removing a lost service leaves mAssistServiceUrl unchanged, so commands keep using
            // the last resolved address.
            serviceList.remove(service);
        }

        public List<NsdServiceInfo> getServiceList() {
            return serviceList;
        }

        /**
         * Resolves a found assist service, sets the assist service url from its host and port
         * and adds the service to the list.
         */

        private class MyResolveListener implements NsdManager.ResolveListener {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Logger.e(LOG_TAG, "Resolve failed: " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo service) {
                Logger.d(LOG_TAG, "Service resolved: " + "name - " + service.getServiceName() + " host " + service.getHost() + " port " + service.getPort());
                // getHost().toString() starts with "/", completing the "http://" prefix
                mAssistServiceUrl = "http:/" + service.getHost() + ":" + service.getPort();
                Logger.d(LOG_TAG, "ASSIST url after resolving the service " + mAssistServiceUrl);
                // When several services resolve, each overwrites the URL, so the most recently
                // resolved one is used.
                serviceList.add(service);
            }
        }
    }
}
