package tv.belsario.api;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import auth.DefaultAuthorizationAdapter;
import app.di.ServiceLocator;
import playback.SmartPlaySession;
import state.ConnectionState;
import tv.belsario.api.analytics.BelsarioAnalyticsManager;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.core.VideoInfo;
import tv.belsario.core.sendertester.SenderTesterHarness;
import tv.belsario.diagnostics.Diagnostics;
import tv.belsario.environment.Environment;
import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.homeos.HomeDiscoveryImpl;
import tv.belsario.homeos.HomeFlowsImpl;
import tv.belsario.homeos.discovery.HomeDiscovery;
import tv.belsario.homeos.flows.HomeFlows;
import tv.belsario.metrics.Metrics;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.TestDeviceScanner;
import tv.belsario.model.session.SessionHelper;
import tv.belsario.model.session.device.DeviceSessionManager;
import tv.belsario.model.session.versionCompat.VersionCompat;
import tv.belsario.model.session.video.VideoSessionManager;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.LocalIpProvider;
import tv.belsario.ui.workflows.common.entryPoint.EntryPoint;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayEntryPoint;
import tv.belsario.ui.workflows.states.types.WorkflowState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ads.MobileCacheAdvertisingIdClient;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.model.session.app.AppSessionModel;

/**
 * This class provides the main entry point APIs that are used by the client app to init the SDK and to initialize the
 * app as a Belsario Sender for video casting. The Belsario Sender SDK's interaction points are managed via the singleton of
 * this class.
 */
public class BelsarioContext {

    /**
     * Within this class, ACTIVE is set only after a successful config fetch. WAITING_FOR_WIFI is
     * set when the network drops during an active session, and INACTIVE otherwise.
     */
    public enum SdkState {
        ACTIVE,
        INACTIVE,
        WAITING_FOR_WIFI
    }

    private static final String TAG = "BelsarioContext";

    private static BelsarioContext instance;
    private Context appContext;
    private BelsarioOptions options;
    private boolean initialized;

    private boolean authenticationConfigured;
    private IAuthenticationAdapter authenticationAdapter = null;
    private IAuthorizationAdapter authorizationAdapter = null;

    /**
     * -1 means not recorded. wifiConnectedTime resets on disconnect, and configFetchedTime resets
     * on a failed fetch.
     */
    public long wifiConnectedTime = -1;
    public long configFetchedTime = -1;

    private SdkState sdkState = SdkState.INACTIVE;
    private boolean helpCardSuppressed;

    private boolean cloudConfigForAllowedDevices;
    private BelsarioSessionManager sessionManager;
    private BelsarioAnalyticsManager analyticsManager;
    private HomeFlows homeFlows;
    private HomeDiscovery homeDiscovery;
    private CastIconProxy castIconProxy;

    @StyleRes
    private int theme;

    private ISmartPlayAdapter smartPlayAdapter = null;

    // attached to the singleton, used to broadcast SDK's enable/disable state
    private CopyOnWriteArraySet<ICommandCallback<Boolean>> sdkModeListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds only weak references to the context, video, adapter, options and request, so a pending
     * metadata fetch does not keep them reachable. Once one of them is collected, get() returns
     * null and the branches below treat it as absent. startPosition is a primitive and is kept
     * directly.
     */
    private static class SmartPlayCallback implements ICommandCallback<VideoMetadata> {

        @NonNull WeakReference<Context> contextRef;
        @NonNull WeakReference<Object> appVideoRef;
        @NonNull WeakReference<VideoInfo> videoInfoRef;
        @NonNull WeakReference<ISmartPlayAdapter> adapterRef;
        @NonNull WeakReference<SmartPlayOptions> optionsRef;
        @NonNull WeakReference<BelsarioRequest> requestRef;
        long startPosition;

        SmartPlayCallback(@NonNull Context context,
                          @NonNull Object appVideo,
                          @NonNull VideoInfo videoInfo,
                          long startPosition,
                          @NonNull ISmartPlayAdapter smartPlayAdapter,
                          @NonNull SmartPlayOptions smartPlayOptions,
                          @NonNull BelsarioRequest request) {
            this.contextRef = new WeakReference<>(context);
            this.appVideoRef = new WeakReference<>(appVideo);
            this.videoInfoRef = new WeakReference<>(videoInfo);
            this.startPosition = startPosition;
            this.adapterRef = new WeakReference<>(smartPlayAdapter);
            this.optionsRef = new WeakReference<>(smartPlayOptions);
            this.requestRef = new WeakReference<>(request);
        }

        /**
         * With a request that carries a callback, the fallback goes through that callback.
         * Otherwise it goes through the adapter, and only if context, video and adapter are all
         * still reachable. The adapter argument is only checked for null here; the play call
         * itself uses the adapter stored on the singleton, and always passes autoplay as true.
         */
        private void fallbackToPhone(Context context,
                                     Object appVideo,
                                     ISmartPlayAdapter adapter,
                                     BelsarioRequest request,
                                     BelsarioStatus belsarioStatus) {
            if ((request == null) || (request.getCallback() == null)) {
                if ((context != null) && (appVideo != null) && (adapter != null)) {
                    getInstance().playOnLocalDevice(context, appVideo, startPosition, true);
                }
            } else {
                getInstance().invokePlayOnPhoneCallback(request, belsarioStatus);
            }
        }

        @Override
        public void onSuccess(VideoMetadata videoMetadata) {

            final Context context = contextRef.get();
            final VideoInfo videoInfo = videoInfoRef.get();
            final BelsarioRequest request = requestRef.get();
            final SmartPlayOptions options = optionsRef.get();
            final ISmartPlayAdapter smartPlayAdapter = adapterRef.get();
            final Object appVideo = appVideoRef.get();

            // Not invoking SmartPlay while a device session is being reconnected
            if (DeviceSessionManager.getInstance().isReconnecting) {
                // This check runs before the context and video info null check, so a request
                // callback still gets the play-on-phone fallback even when the context has already
                // been collected.
                Logger.i(TAG, "SmartPlay invoked while reconnection is in progress");
                BelsarioStatus status = new BelsarioStatus(6);

                Metrics.logPlayOnPhone(videoInfo, options, true);
                fallbackToPhone(context, appVideo, smartPlayAdapter, request, status);
                return;
            }

            // Not invoking SmartPlay while a smart help entry point is in progress and no session is connected
            BelsarioSessionManager sessionManager = getInstance().sessionManager;
            EntryPoint entryPoint = ServiceLocator.getSettings().getCurrentEntryPoint();
            // SmartPlay is blocked only when all of these hold: a session manager exists, no
            // session is connected, and the current entry point is a smart help flow that is
            // started, paused or stopped. With a connected session, SmartPlay proceeds even during
            // smart help.
            if (null != sessionManager &&
                    !sessionManager.isConnected() &&
                    entryPoint != null &&
                    entryPoint.getEntryPointInfo().getType() == EntryPoint.Type.SMART_HELP && entryPoint.isStateStartedOrPausedOrStopped()) {
                Logger.i(TAG, "SmartPlay invoked while smart help entry point is in progress");
                BelsarioStatus status = new BelsarioStatus(6);

                Metrics.logPlayOnPhone(videoInfo, options, true);
                fallbackToPhone(context, appVideo, smartPlayAdapter, request, status);
                return;
            }

            // Nothing to do without a context and a video info object
            if ((context == null) || (videoInfo == null)){
                // Unlike the checks above, this returns without any play-on-phone fallback, so
                // neither the request callback nor the adapter is invoked.
                return;
            }

            // Metadata is attached before the video is handed to the session manager, so the
            // session sees the fetched metadata together with the start position.
            videoInfo.setMetadata(videoMetadata);
            VideoSessionManager.getInstance().setVideo(videoInfo, startPosition);

            // With a non-Activity context, the video is already set on the session manager, but no
            // workflow starts and no fallback runs.
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                ServiceLocator.getSettings().getWorkflowManager().startSmartPlay(activity, request, options);
            } else {
                Logger.w(TAG, "SmartPlay not invoked as context is not an instance of Activity");
            }

        }

        @Override
        public void onFailure(BelsarioError error) {

            final Context context = contextRef.get();
            final Object appVideo = appVideoRef.get();
            final VideoInfo videoInfo = videoInfoRef.get();
            final ISmartPlayAdapter smartPlayAdapter = adapterRef.get();
            final BelsarioRequest request = requestRef.get();

            Logger.d(TAG, String.format("Got error while trying to fetch metadata for %s. Failing over to playing on phone.", videoInfo));
            // A metadata fetch failure falls back to the phone instead of casting without
            // metadata.
            fallbackToPhone(context, appVideo, smartPlayAdapter, request, new BelsarioStatus(3));
        }
    }

    /* -----------------------------------------------------------------------*
     * CONSTRUCTORS, INITIALIZERS & CONFIG
     * -----------------------------------------------------------------------*/

    private BelsarioContext() {
        // initialize defaults
        initialized = false;
    }

    /**
     * Accesses an instance of the class to be used as a singleton instance.
     *
     * @return an instance of the class
     */
    public static BelsarioContext getInstance() {
        // Created lazily on the first call, and every later call returns the same object. The new
        // instance has initialized false, so init must still run before the SDK does anything.
        if (instance == null) {
            instance = new BelsarioContext();
            Logger.d(TAG, "New instance of Remote Control created");
        }

        return instance;
    }

    /* -----------------------------------------------------------------------*
     * INITIALIZATION
     * -----------------------------------------------------------------------*/

    private boolean isPlatformSupported(Context context) {
        // A null context counts as supported here, so that validateInitArgs reports the null
        // reference with its own message. Only TV UI mode is rejected.
        if (context != null) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                Log.e("VZBSDK", "API USAGE ERROR - SDK is not supported on this platform.");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure, so each call logs at most one usage
     * error.
     */
    private boolean validateInitArgs(Application context, String appId,
                                     ISmartPlayAdapter smartPlayAdapter, BelsarioOptions options) {
        if (context == null) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null Application reference.");
            return false;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with an empty app Id.");
            return false;
        }
        if (smartPlayAdapter == null) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null ISmartPlayAdapter reference.");
            return false;
        }
        if (options == null) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null BelsarioOptions reference.");
            return false;
        }

        return true;
    }

    private void initAdvertisingId() {
        MobileCacheAdvertisingIdClient adClient = MobileCacheAdvertisingIdClient.getInstance();
        adClient.fetchAndCacheAdId();
        adClient.listenForAppStateChanges();
    }


    /**
     * Null is still handled despite the annotations; with no request or no callback, the call only
     * logs.
     */
    private void invokePlayOnPhoneCallback(@NonNull BelsarioRequest request, @NonNull BelsarioStatus belsarioStatus) {
        if ((request != null) && (request.getCallback() != null)) {
            Logger.d(TAG, "Invoking playOnPhone callback in request");
            request.getCallback().doPlayOnPhone(belsarioStatus);
        } else {
            Logger.d(TAG, "Not Invoking playOnPhone as request callback is null");
        }
    }

    /**
     * Uses the adapter stored by init; before a successful init it only logs and plays nothing.
     */
    private void playOnLocalDevice(@Nullable Context context, @NonNull Object appVideoObject, long requestedStartPosition, boolean shouldAutoPlay) {
        if ((smartPlayAdapter != null) && (context != null)) {
            Logger.d(TAG, "Invoking playOnPhone callback in smartPlayAdapter");
            smartPlayAdapter.playOnLocalDevice(context, appVideoObject, requestedStartPosition, shouldAutoPlay);
        } else {
            Logger.d(TAG, "Not Invoking playOnPhone callback in smartPlayAdapter as mSmartPlayAdapter or context is null");
        }
    }

    private void registerNetworkCallback() {
        Environment.addNetworkChangeCallback(networkChangeCallback);
    }

    /**
     * Created with the instance, but it only receives events after init calls
     * registerNetworkCallback. A change reporting a local network connection counts as Wi-Fi
     * connected; every other state counts as disconnected.
     */
    private INetworkManager.NetworkChangeCallback networkChangeCallback = new INetworkManager.NetworkChangeCallback() {

        @Override
        public void onNetworkInfoChange(@NonNull NetworkInfo network) {

            Logger.d(TAG, "NetworkInfo Changed: " + network);

            if (network.isConnectedToLocalNetwork()) {
                onWifiConnected(network);
            } else {
                onWifiDisconnected();
            }
        }
    };

    private void onWifiConnected(NetworkInfo network) {

        // Recorded before the config fetch starts, so the fetch duration below is measured from
        // this moment.
        wifiConnectedTime = System.currentTimeMillis();

        Logger.i(TAG, "onWifiConnected network=" + network);

        // Notify Device Manager for wifi connectivity state
        Logger.i(TAG, "onWifiConnected to DiscoveryManager");
        DiscoveryManager.getInstance().onWifiConnected();

        Logger.d(TAG, "Fetching config ...");
        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode e) {
                configFetchedTime = System.currentTimeMillis();
                // Example: Wi-Fi connected at 1000 and config fetched at 1350 gives 350 ms. If a
                // disconnect reset wifiConnectedTime to -1 before the fetch returned, this value
                // is not a duration.
                long configTime = (configFetchedTime - wifiConnectedTime);
                Logger.d(TAG, "Successfully fetched config in time (ms) = " + configTime);
                // The state is set to ACTIVE before listeners are notified at the end, so a
                // listener that calls isSdkActive sees true.
                sdkState = SdkState.ACTIVE;
                SessionHelper.setConfigFetched(true);

                // Start metrics adapter now that we have an active config
                Logger.i(TAG, "STARTING MetricsAdapter ...");
                Metrics.start();

                // Notify Device Manager for config fetch to start discovery
                Logger.i(TAG, "Config fetched to DiscoveryManager");
                DiscoveryManager.getInstance().onConfigFetched();

                // restart sendertester client
                if (senderTesterHarness != null) {
                    // A harness from an earlier connect is stopped first. At most one runs across
                    // repeated connects, and none remains if test mode is now off.
                    senderTesterHarness.stop();
                    senderTesterHarness = null;
                }

                if (ConfigManager.getInstance().isInTestMode()) {
                    senderTesterHarness = new SenderTesterHarness();
                    senderTesterHarness.start();
                }

                // Listeners hear "enabled" only after metrics and discovery have been started.
                notifySdkModeListeners(true);
            }

            @Override
            public void onFailure(BelsarioError e) {
                Logger.w(TAG, "FAILED FETCHING config!");
                // A failed fetch always leaves the SDK INACTIVE, even with an ongoing session.
                // WAITING_FOR_WIFI is set only on disconnect.
                sdkState = SdkState.INACTIVE;
                configFetchedTime = -1;
                SessionHelper.setConfigFetched(false);

                // Notify Device Manager to clear device list
                Logger.d(TAG, "Clearing device manager ...");
                DiscoveryManager.getInstance().clearDevices();

                notifySdkModeListeners(false);
            }

        });

        // Initiate a fetch and caching of IPv6 Address using initialized Context
        ConfigManager.getInstance().fetchIPv6Address();
    }

    /**
     * Each call disables metrics and notifies listeners with "disabled", whether or not the SDK
     * was active before.
     */
    private void onWifiDisconnected() {

        // reset
        wifiConnectedTime = -1;

        Logger.d(TAG, "Uninit on wifi disconnected");

        // With an ongoing session, wait for wifi instead of going inactive
        if (SessionHelper.isSessionActive()) {
            // Both WAITING_FOR_WIFI and INACTIVE make isSdkActive return false; the difference
            // only matters to code reading the state directly.
            sdkState = SdkState.WAITING_FOR_WIFI;
        } else {
            sdkState = SdkState.INACTIVE;
        }

        // Notify Device Manager on wifi disconnect
        Logger.d(TAG, "Clearing device manager ...");
        DiscoveryManager.getInstance().onWifiDisconnected();

        // disable metrics adapter
        Logger.d(TAG, "Disabling metrics ...");
        Metrics.disable();

        notifySdkModeListeners(false);
    }

    /**
     * Listeners are told on every config result and every disconnect, not only when the state
     * changes, so the same value may arrive repeatedly. The set iterates over a snapshot. A
     * listener may add or remove listeners inside its callback without breaking the loop, and
     * those changes apply from the next notification.
     */
    private void notifySdkModeListeners(boolean enabled) {

        Iterator<ICommandCallback<Boolean>> it;

        if (enabled) {
            Logger.i(TAG, "BELSARIO SDK ENABLED. Notifying all listeners.");
            for (it = sdkModeListeners.iterator(); it.hasNext(); ) {
                ICommandCallback<Boolean> listener = it.next();
                listener.onSuccess(true);
            }
        } else {
            Logger.w(TAG, "BELSARIO SDK DISABLED. Notifying all listeners.");
            for (it = sdkModeListeners.iterator(); it.hasNext(); ) {
                ICommandCallback<Boolean> listener = it.next();
                BelsarioError e = BelsarioError.newError("GENERIC_ERROR", "SDK Mode disabled");
                listener.onFailure(e);
            }
        }

        // local broadcast
        Intent intent = new Intent("tv.belsario.action.SDK_MODE_CHANGED");
        // The broadcast carries no extras, so receivers have to query isSdkActive for the new
        // state. It needs appContext, which init assigns before the first call here.
        LocalBroadcastManager
                .getInstance(BelsarioContext.getInstance().getContext())
                .sendBroadcast(intent);
    }

    /**
     * Any level other than VERBOSE switches logging off entirely. So enableInfoLogging called
     * before init is overridden, and only enableVerboseLogging before init keeps logs on. Levels
     * set after init are kept.
     */
    private void configureLogging() {
        if (Logger.getLogLevel() != Logger.TYPE.VERBOSE) {
            disableLogging();
        }
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Stores the Application as given; the local broadcast uses this context.
     */
    @VisibleForTesting
    public void setApplication(Application context) {
        this.appContext = context;
    }

    public BelsarioOptions getOptions() {
        return options;
    }

    /**
     * Initializes the SDK with the provided application context, app ID, and SmartPlayAdapter.
     * This init API defaults isProduction to enabled.
     *
     * @param context          The application context of the Android app.
     * @param appId            The ID of the app on the Belsario platform.
     * @param smartPlayAdapter The adapter the SDK invokes to play content.
     */
    public void init(Application context, String appId, ISmartPlayAdapter smartPlayAdapter) {
        init(context, appId, smartPlayAdapter, true);
    }

    /**
     * Initializes the SDK with the provided application context, app ID, SmartPlayAdapter and a specific environment.
     *
     * @param context          The application context of the Android app.
     * @param appId            The ID of the app on the Belsario platform.
     * @param smartPlayAdapter The adapter the SDK invokes to play content.
     * @param isProduction     A boolean value indicating whether the SDK is to be initialized in a production environment.
     */
    public void init(Application context, String appId, ISmartPlayAdapter smartPlayAdapter, boolean isProduction) {
        BelsarioOptions options = new BelsarioOptions.Builder().enableProduction(isProduction)
                .build();
        init(context, appId, smartPlayAdapter, options);
    }

    /**
     * Initializes the SDK with the provided application context, app ID, SmartPlayAdapter, and a BelsarioOptions object.
     *
     * @param context          The application context of the Android app.
     * @param appId            The ID of the app on the Belsario platform.
     * @param smartPlayAdapter The adapter the SDK invokes to play content.
     * @param options          An object containing optional configuration settings for the SDK.
     */
    public void init(@NonNull Application context, @NonNull String appId, @NonNull ISmartPlayAdapter smartPlayAdapter, @NonNull BelsarioOptions options) {

        // A second init is ignored, including any new options or adapter. Since initialized is set
        // only at the end, an init that fails a check below can be retried.
        if (initialized) {
            Log.e("VZBSDK", "Duplicate init: Belsario SDK is already initialized!");
            return;
        }

        // The platform check comes before argument validation, so on a TV device no argument
        // errors are logged.
        if (!isPlatformSupported(context)) {
            return;
        }

        if (!validateInitArgs(context, appId, smartPlayAdapter, options)) {
            return;
        }

        // Logging is configured before the first Logger calls of init. appContext is set next from
        // getApplicationContext, while the managers below receive the Application passed in.
        configureLogging();

        // always work on the application context
        this.appContext = context.getApplicationContext();
        this.smartPlayAdapter = smartPlayAdapter;
        this.options = options;

        this.castIconProxy = new CastIconProxy(context);
        sessionManager = new BelsarioSessionManager(context);
        analyticsManager = new BelsarioAnalyticsManager(context);
        homeFlows = new HomeFlowsImpl();
        homeDiscovery = new HomeDiscoveryImpl(context);

        URLMode inputURLMode = (options.isProduction()) ? URLMode.PRODUCTION : URLMode.STAGING;

        Logger.i(TAG, "Initializing ConfigManager (appId = " + appId + ", isProduction = " + options.isProduction() + ")");
        // Only stores the config parameters; the actual fetch starts from onWifiConnected.
        ConfigManager.getInstance().initWithoutFetch(appContext, appId, false, false, inputURLMode);

        if (options.getLayoutsConfig() != null) {
            ServiceLocator.initialize(options.getLayoutsConfig());
        }

        // passed in authentication adapter
        if (options.getAuthenticationAdapter() != null) {
            // When only an authentication adapter is given, a default authorization adapter is
            // paired with it. An authorization adapter without an authentication adapter is
            // ignored, and authentication stays unconfigured.
            IAuthorizationAdapter authorizationAdapter = (options.getAuthorizationAdapter() != null) ?
                    options.getAuthorizationAdapter() : new DefaultAuthorizationAdapter();
            setAuthenticationAndAuthorizationAdapters(options.getAuthenticationAdapter(), authorizationAdapter);
        }

        Metrics.init(context);
        // setCustomMetricsAttributes later replaces these values, and addCustomEventAttributes
        // adds to them.
        AppSessionModel.getInstance().setCustomAttributes(options.getCustomMetricsAttributes());

        Logger.i(TAG, "Initializing AppStateMonitor");
        AppStateMonitor.getInstance().init(context);

        Logger.i(TAG, "Initializing DiscoveryManager");
        DiscoveryManager.getInstance().init(context);

        Logger.i(TAG, "Initializing Environment");
        NetworkHandlerFactory.setLocalReachabilityIPProvider(new LocalIpProvider());
        NetworkHandlerFactory.setApplicationContext(context.getApplicationContext());

        Environment.init(context);
        DeviceSessionManager.getInstance();

        VersionCompat.init();
        initAdvertisingId();

        // Add a network callback for changes in network connectivity
        registerNetworkCallback();

        // Diagnostics for runtime info
        new Diagnostics();

        // If already connected to wifi, invoke onWifiConnected, otherwise wait for event to arrive
        if (Environment.isConnectedToLocalNetwork()) {
            // Runs the initial state handler directly, so a device that is already connected
            // starts its config fetch during init, before initialized is set.
            onWifiConnected(Environment.getNetworkInfo());
        } else {
            onWifiDisconnected();
        }

        // Set only after every component is created, so smartHelp rejects calls made while init is
        // still running or after it returned early.
        initialized = true;
    }

    /**
     * Disables the help card from being shown the user
     */
    public void disableFirstTimeHelpCard() {
        SessionHelper.setFirstTimeHelpCardEnabled(false);
    }

    /**
     * A method for setting the configuration for the layouts
     */
    public void setUiConfig(@NonNull tv.belsario.api.LayoutsConfig config) {
        // A null config is ignored and leaves the layouts unchanged.
        if (config != null) {
            ServiceLocator.initialize(config);
        }
    }

    /**
     * Returns an interface for interacting with various UI provided for your engagement with the end user.
     *
     * @return HomeFlows
     */
    @NonNull
    public HomeFlows getHomeFlows() {
        // Null until init succeeds, despite the annotation.
        return homeFlows;
    }


    /**
     * Sets the authentication adapter managed by the client app, together with a default authorization adapter.
     *
     * @param authAdapter The IAuthenticationAdapter interface that the Belsario SDK will use.
     */
    public void setAuthenticationAdapter(IAuthenticationAdapter authAdapter) {
        setAuthenticationAndAuthorizationAdapters(authAdapter, new DefaultAuthorizationAdapter());
    }

    /**
     * Sets the authentication and authorization adapters managed by the client app.
     *
     * @param authn The IAuthenticationAdapter interface that the Belsario SDK will use.
     * @param authz The IAuthorizationAdapter interface that the Belsario SDK will use.
     */
    public void setAuthenticationAndAuthorizationAdapters(IAuthenticationAdapter authn, IAuthorizationAdapter authz) {
        // Marks authentication as configured even when authn is null.
        this.authenticationConfigured = true;
        this.authenticationAdapter = authn;
        this.authorizationAdapter = authz;
    }

    /**
     * @return The IAuthenticationAdapter set by the client app, or null if none was set.
     * @see #setAuthenticationAdapter(IAuthenticationAdapter)
     */
    public IAuthenticationAdapter getAuthenticationAdapter() {
        return authenticationAdapter;
    }

    /**
     * @return The IAuthorizationAdapter set by the client app, or null if none was set.
     * @see #setAuthenticationAndAuthorizationAdapters(IAuthenticationAdapter, IAuthorizationAdapter)
     */
    public IAuthorizationAdapter getAuthorizationAdapter() {
        return authorizationAdapter;
    }

    /**
     * Returns whether authentication is configured or not.
     *
     * @return true if authentication is configured in either setAuthenticationAdapter or the BelsarioOptions when setting up the SDK.
     */
    public boolean isAuthenticationConfigured() {
        return authenticationConfigured;
    }

    public void onUserAuthCompleted(Context context, boolean authStatus) {
        Logger.d(TAG, "OnUserAuthCompleted");
        // A failed authentication or a non-Activity context is ignored, and the workflow gets no
        // callback.
        if (authStatus && context instanceof Activity) {
            Activity activity = (Activity) context;
            ServiceLocator.getSettings().getWorkflowManager().onAuthCompleted(activity);
        }
    }

    /**
     * Initiates a smart help session from the Belsario SDK to enable the user to search and connect to a remote TV instance from the client app.
     *
     * @param context The context of the activity from which the smart help session is being initiated.
     * @see #smartHelp(SmartHelpOptions, Context)
     */
    public boolean smartHelp(@NonNull Context context) {
        SmartHelpOptions options = new SmartHelpOptions();
        // This overload always uses the same fixed subflow value; pass SmartHelpOptions to choose
        // others.
        options.enabledSubflows = 12;
        return smartHelp(options, context);
    }

    /**
     * Initiates a smart help session from the Belsario SDK to enable the user to search and connect to a remote TV instance from the client app.
     *
     * @param smartHelpOptions An object that defines the subflows enabled in smart help.
     * @param context          The context of the activity from which the smart help session is being initiated.
     * @return true if the smart help session was started.
     * @see #smartHelp(Context)
     */
    public boolean smartHelp(@NonNull SmartHelpOptions smartHelpOptions, @NonNull Context context) {
        // Each check returns false without starting anything, in this order: activity context,
        // init, active SDK, no entry point in progress, no reconnection.
        if ((context == null) || !(context instanceof Activity)) {
            Log.e("VZBSDK", "API USAGE ERROR - smartHelp API cannot be called without an activity context reference.");
            return false;
        }

        if (!initialized) {
            Log.e("VZBSDK",
                    "API USAGE ERROR - smartHelp API called without initializing the Belsario SDK. Please ensure Belsario's init method is called correctly");
            return false;
        }

        if (!isSdkActive()) {
            Logger.w(TAG, "SmartHelp invoked while SDK is inactive");
            return false;
        }

        // Any entry point in progress blocks smart help, not only another smart help flow.
        WorkflowState state = ServiceLocator.getSettings().getCurrentEntryPoint();
        if (null != state && state.isStateStartedOrPausedOrStopped()) {
            Logger.i(TAG, "SmartHelp invoked while another entry point is in progress");
            return false;
        }

        // Not invoking SmartHelp while a device session is being reconnected
        if (DeviceSessionManager.getInstance().isReconnecting) {
            Logger.i(TAG, "SmartHelp invoked while reconnection is in progress");
            return false;
        }

        if (context instanceof Activity) {
            ServiceLocator.getSettings().getWorkflowManager().startSmartHelp(smartHelpOptions, (Activity)context);
        }
        return true;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void dismissSmartHelp(Context context) {
        if (context instanceof Activity) {
            ServiceLocator.getSettings().getWorkflowManager().dismissSmartHelp((Activity) context);
        }
    }

    /**
     * Retrieve the mobile app's SmartPlay adapter instance.
     *
     * @return Returns the {@link ISmartPlayAdapter} object set in {@link #init(Application, String, ISmartPlayAdapter)}
     */
    public ISmartPlayAdapter getSmartPlayAdapter() {
        return smartPlayAdapter;
    }

    /**
     * Legacy SmartPlay API.
     *
     * @return true if the smart play session was started, false if the video should be played on the phone.
     */
    @Deprecated
    public boolean smartPlay(@NonNull Context context, @NonNull Object video, @NonNull long position) {
        // Returns false when the caller must play on the phone itself. Unlike the newer API, it
        // does not check isSdkActive, and it skips the target device check when a connection
        // already exists.
        Logger.i(TAG, "Legacy SmartPlay API called");
        if (smartPlayAdapter == null) {
            Logger.e(TAG,
                    "VZBSDK: SMARTPLAY - Belsario SDK is not initialized properly. Please ensure Belsario's init method was called correctly with smartPlayAdapter.");
            return false;
        }

        SmartPlayOptions options = new SmartPlayOptions();
        if (!ConnectionState.getInstance().isConnected()) {
            SmartPlayEntryPoint entryPoint = new SmartPlayEntryPoint();
            entryPoint.setSmartPlayOptions(options);
            if (entryPoint.getTargetDevice() == DeviceInstance.getLocalDevice()) {
                Metrics.logPlayOnPhone(video, null, true);
                Logger.i(TAG, "Cannot SmartPlay so short-cutting to play on phone");
                return false;
            }
        }

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideo(video);
        // The callback is created without a request, so its fallback always goes through the
        // adapter. The field keeps the latest callback reachable, and a new smartPlay call
        // replaces it.
        activeSmartPlay = new SmartPlayCallback(context, video, videoInfo,
                position, smartPlayAdapter, options, null);
        videoInfo.fetchMetadata(activeSmartPlay);
        return true;
    }

    /**
     * Initiates a smartPlay session from the Belsario SDK with default {@link SmartPlayOptions}.
     *
     * @param context The context of the activity from which the smart play session is being initiated.
     * @param request A {@link BelsarioRequest} object containing info related to the playback of the video from your app
     */
    public void smartPlay(@NonNull Context context, @NonNull BelsarioRequest request) {
        Logger.v(TAG, "New SmartPlay API called with nil smartPlayOptions, creating default options");
        smartPlay(context, request, new SmartPlayOptions());
    }

    /**
     * Initiates a smartPlay session from the Belsario SDK to cast the input mobile app content to the connected TV instance.
     * When the content cannot be cast, the play on phone callback of the request is invoked.
     *
     * @param context          The context of the activity from which the smart play session is being initiated.
     * @param request          A {@link BelsarioRequest} object containing info related to the playback of the video from your app
     * @param smartPlayOptions Options that decide how the flow should proceed.
     */
    public void smartPlay(@NonNull Context context, @NonNull BelsarioRequest request, @NonNull SmartPlayOptions smartPlayOptions) {
        Logger.i(TAG, "New SmartPlay API called isFromSmartNotification = "
                + smartPlayOptions.isFromSmartNotification);

        // The context is checked before the adapter, so even before init a bad context gets its
        // usage error and play-on-phone metric.
        if ((context == null) || !(context instanceof Activity)) {
            Log.e("VZBSDK", "API USAGE ERROR - smartPlay API cannot be called without an activity context reference.");
            Metrics.logPlayOnPhone(request.getAppVideo(), smartPlayOptions, true);
            invokePlayOnPhoneCallback(request, new BelsarioStatus(6));
            return;
        }

        // If context is valid, ensure that we have a valid smartPlayAdapter
        if (smartPlayAdapter == null) {
            // No play-on-phone metric is logged on this path.
            Log.e("VZBSDK",
                    "API USAGE ERROR - smartPlay API called without initializing the Belsario SDK. Please ensure Belsario's init method is called correctly with SmartPlayAdapter");
            invokePlayOnPhoneCallback(request, new BelsarioStatus(0));
            return;
        }

        // Options are non-null here, because init only sets the adapter after validation has
        // rejected null options.
        boolean isUiWorkflowConfigFetchEnabled = getInstance().getOptions().isUIWorkflowConfigFetchWaiterEnabled();

        // An inactive SDK blocks SmartPlay unless the request comes from a smart notification and
        // the config fetch waiter option is enabled.
        if (!isSdkActive() && !(smartPlayOptions.isFromSmartNotification && isUiWorkflowConfigFetchEnabled)) {
            Logger.d(TAG, "VZBSDK: SMARTPLAY - invoked while SDK is inactive");
            invokePlayOnPhoneCallback(request, new BelsarioStatus(1));
            return;
        }

        SmartPlayEntryPoint entryPoint = new SmartPlayEntryPoint();
        entryPoint.setSmartPlayOptions(smartPlayOptions);
        // When the entry point resolves to the local device, the phone is used without fetching
        // metadata.
        if (entryPoint.getTargetDevice() == DeviceInstance.getLocalDevice()) {
            Metrics.logPlayOnPhone(request.getAppVideo(), smartPlayOptions, true);
            Logger.i(TAG, "Cannot SmartPlay so short-cutting to play on phone");
            invokePlayOnPhoneCallback(request, new BelsarioStatus(1));
            return;
        }

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideo(request.getAppVideo());
        activeSmartPlay = new SmartPlayCallback(context, request.getAppVideo(), videoInfo,
                request.getStartPosition(), smartPlayAdapter, smartPlayOptions, request);
        videoInfo.fetchMetadata(activeSmartPlay);
    }

    /**
     * Plays the video on the phone, through the callback of the current smart play request if it has one,
     * otherwise through the {@link ISmartPlayAdapter}.
     */
    public void playOnPhone(@Nullable Context context, @NonNull Object appVideoObject, long requestedStartPosition, boolean shouldAutoPlay, @NonNull BelsarioStatus belsarioStatus) {
        SmartPlaySession smartPlaySession = ServiceLocator.getSettings().getSmartPlaySession();
        // The request callback of the current SmartPlay session takes precedence. The adapter is
        // used only when the session, its request or its callback is missing.
        if ((smartPlaySession == null) || (null == smartPlaySession.getRequest()) || (smartPlaySession.getRequest().getCallback() == null)) {
            playOnLocalDevice(context, appVideoObject, requestedStartPosition, shouldAutoPlay);
        } else {
            invokePlayOnPhoneCallback(smartPlaySession.getRequest(), belsarioStatus);
        }
    }

    @Nullable
    public HomeDiscovery getHomeDiscovery() {
        return homeDiscovery;
    }

    /* -----------------------------------------------------------------------*
     * CONFIGURATION
     * -----------------------------------------------------------------------*/

    @Nullable
    public BelsarioSessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Sets the Belsario sdk active and inactive.  [Meant only for internal use]
     */
    public void setSdkState(SdkState sdkState) {
        this.sdkState = sdkState;
    }

    /**
     * Returns whether SDK is active or not [Meant only for internal use]
     */
    public boolean isSdkActive() {
        // Only ACTIVE counts, so WAITING_FOR_WIFI reports inactive.
        return sdkState == SdkState.ACTIVE;
    }

    /**
     * Adds a listener to receive callbacks when the SDK gets enabled/disabled
     *
     * @param listener callback to be notified of sdk enabled/disabled state
     */
    public void addSdkModeListener(ICommandCallback<Boolean> listener) {
        // Backed by a set, so adding the same listener twice still gives it one callback per
        // notification.
        sdkModeListeners.add(listener);
    }

    /**
     * Removes a listener to stop receiving callbacks when the SDK gets enabled/disabled
     *
     * @param listener callback to be notified of sdk enabled/disabled state
     */
    public void removeSdkModeListener(ICommandCallback<Boolean> listener) {
        sdkModeListeners.remove(listener);
    }

    /**
     * Sets the custom metrics attributes, replacing the ones set before or in the BelsarioOptions.
     * To add attributes to the existing ones, use {@link #addCustomEventAttributes(JSONObject)}.
     *
     * @param customMetricAttributes JSON Object for custom metrics
     */
    public void setCustomMetricsAttributes(JSONObject customMetricAttributes) {
        AppSessionModel.getInstance().setCustomAttributes(customMetricAttributes);
    }

    /**
     * Add custom event attributes to the existing custom attributes
     *
     * @param customEventAttributes JSONObject with event attributes
     */
    public void addCustomEventAttributes(JSONObject customEventAttributes) {
        AppSessionModel.getInstance().addCustomAttributes(customEventAttributes);
    }

    /**
     * Returns the instance of the AnalyticsManager.
     */
    public BelsarioAnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /*
     * ------------------------------------------------------------------------
     * (INTERNAL USE) CAST MINI-CONTROLLER SUPPORT
     * ------------------------------------------------------------------------
     */
    @Deprecated
    public CastIconProxy getCastIconProxy() {
        return this.castIconProxy;
    }

    private SenderTesterHarness senderTesterHarness;
    private SmartPlayCallback activeSmartPlay;

    // Logging control

    public void disableLogging() {
        Logger.setLogLevel(Logger.TYPE.NONE);
    }

    public void enableInfoLogging() {
        Logger.setLogLevel(Logger.TYPE.INFO);
    }

    public void enableVerboseLogging() {
        Logger.setLogLevel(Logger.TYPE.VERBOSE);
    }

    public void setContext(Context context) {
        // Replaces appContext as given, without converting to the application context; the local
        // broadcast uses whatever is set here.
        appContext = context;
    }

    public void suppressHelpCard() {
        helpCardSuppressed = true;
    }

    public void resumeHelpCard() {
        helpCardSuppressed = false;
    }

    public boolean isHelpCardSuppressed() {
        return helpCardSuppressed;
    }

    /**
     * @param shouldUseCloudConfigForAllowedDevicesFilter informs if cloud should be consulted to generate allowed devices list
     */
    public void setCloudConfigForAllowedDevices(boolean shouldUseCloudConfigForAllowedDevicesFilter) {
        cloudConfigForAllowedDevices = shouldUseCloudConfigForAllowedDevicesFilter;
    }

    public boolean isCloudConfigForAllowedDevices() {
        return cloudConfigForAllowedDevices;
    }

    public void setTheme(@StyleRes int theme) {
        this.theme = theme;
    }

    @StyleRes
    int getTheme() {
        return this.theme;
    }

    public void scanForDevices(String... uuids) {
        TestDeviceScanner.getInstance().allowDevices(uuids);
    }
}
