/*
 * Holds process-wide SDK state in a singleton that getInstance creates on first use. init checks
 * its arguments, stores the application context, smart-play adapter and options, builds the
 * session, analytics, discovery and home-flow objects, and starts the global managers. SDK mode
 * follows local-network connectivity: initOnWifiConnected starts a config fetch whose result sets
 * ACTIVE or INACTIVE, and uninitOnWifiDisconnected sets INACTIVE or WAITING_FOR_WIFI. Each of
 * these mode changes notifies the registered listeners and sends a local broadcast. Smart help and
 * smart play requests must pass checks on init, mode, reconnection and entry-point state. Smart
 * play then continues asynchronously in MetadataCallback, and a refused request falls back to
 * phone playback through the request's callback or the smart-play adapter.
 */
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
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import tv.belsario.api.analytics.BelsarioAnalyticsManager;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.auth.DefaultAuthzAdapter;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.core.VideoInfo;
import tv.belsario.core.sendertester.SenderTestManager;
import tv.belsario.diagnostics.DiagnosticsManager;
import tv.belsario.environment.Environment;
import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.homeos.HomeDiscoveryAndroidImpl;
import tv.belsario.homeos.HomeFlowsAndroidImpl;
import tv.belsario.homeos.discovery.HomeDiscovery;
import tv.belsario.homeos.flows.HomeFlows;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.versionCompat.CompatibilityUpdater;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceIpProvider;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.UiWorkflowManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ads.MobileCacheAdvertisingIdClient;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.model.session.app.AppSessionModel;

/*
Used for setting up the entire SDK
Initializing SDK
User login state tracking
*/
public class BelsarioContext {

    private static final String LOG_TAG = BelsarioContext.class.getSimpleName();

    /**
     * Created lazily by getInstance. MetadataCallback reads the session manager straight through
     * this field because it is a static nested class.
     */
    private static BelsarioContext sInstance = null;
    /**
     * Set by init to the application context, or overwritten by setApplicationContext or
     * setContext. notifySdkModeChanged passes it to LocalBroadcastManager, so it must be non-null
     * before any mode change.
     */
    private Context mContext;
    /**
     * Null until init gets past validation. init stores it in the same run as the smart-play
     * adapter, which the new smartPlay relies on when it reads it.
     */
    private BelsarioOptions belsarioOptions;

    /**
     * Wall-clock millis of the last local-network connect, or -1 while disconnected. The
     * config-fetch success callback treats -1 as a sign to drop its result.
     */
    public long mWifiInitTime = -1;

    /**
     * Wall-clock millis of the last successful config fetch. A fetch failure resets it to -1, but
     * a disconnect leaves it unchanged.
     */
    public long mSDKActiveTime = -1;

    /**
     * Only ACTIVE makes isSDKActive true. INACTIVE and WAITING_FOR_WIFI gate smart help and smart
     * play the same way. They differ only in the stored previous config status that
     * uninitOnWifiDisconnected reads.
     */
    public enum BelsarioSDKMode {
        ACTIVE,
        INACTIVE,
        WAITING_FOR_WIFI
    }

    /**
     * Starts INACTIVE, so smart help and smart play are refused before init and before the first
     * config fetch succeeds. Written by setSDKMode, the config-fetch callbacks and
     * uninitOnWifiDisconnected.
     */
    private BelsarioSDKMode mSDKMode = BelsarioSDKMode.INACTIVE;

    /**
     * The smartPlay overloads treat a non-null value as proof that init ran.
     */
    private ISmartPlayAdapter mSmartPlayAdapter = null;
    private BelsarioSessionManager mBelsarioSessionManager;
    private BelsarioAnalyticsManager mBelsarioAnalyticsManager;
    private HomeFlows mHomeFlows;
    private HomeDiscovery mHomeDiscovery;
    private CastIconProxy mCastIconProxy;
    /**
     * Set true only as the last step of init. An early return from validation leaves it false, so
     * a later init call can try again.
     */
    private boolean mIsSDKInitialized = false;
    /**
     * Separate from ConfigManager's test mode, which is what decides whether SenderTestManager
     * runs.
     */
    private boolean mIsInTestMode = false; // Are we in instrumented UITest mode?
    /**
     * Copy-on-write, so notifySdkModeChanged iterates a snapshot. A listener may add or remove
     * listeners inside its callback without error. Adding the same listener twice keeps one entry.
     */
    private CopyOnWriteArraySet<ICommandCallback<Boolean>>
            mConfigFetchListeners;
    private boolean mShouldUseCloudConfigForAllowedDevicesFilter = false;
    /**
     * At most one instance is held. Each successful config fetch stops and drops the previous one
     * before possibly starting a new one.
     */
    private SenderTestManager mSenderTestManager;
    /**
     * Set true by setAuthenticationAndAuthorizationAdapters. No method in this class sets it back
     * to false.
     */
    private boolean mIsAuthenticationRequired = false;
    private IAuthenticationAdapter mAuthenticationAdapter = null;
    private IAuthorizationAdapter mAuthorizationAdapter = null;
    /**
     * Strong reference to the latest metadata callback. It keeps that callback reachable from the
     * singleton until the next smartPlay call replaces it.
     */
    private MetadataCallback mSmartPlayMetadataCallback;
    @StyleRes
    private int mTheme;

    /**
     * Private, so instances come only from getInstance.
     */
    private BelsarioContext() {
        mConfigFetchListeners =
                new CopyOnWriteArraySet<ICommandCallback<Boolean>>();
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static BelsarioContext getInstance() {
        if (null == sInstance) {
            sInstance = new BelsarioContext();
            Logger.d(LOG_TAG, "New instance of Remote Control created");
        }
        return sInstance;
    }

    /**
     * Returns null until init, setApplicationContext or setContext has stored a context.
     */
    public Context getApplicationContext() {
        return mContext;
    }

    // UNIT TEST ONLY!
    @VisibleForTesting
    public void setApplicationContext(Application applicationContext) {
        // Replaces the stored context without running init, so every other field keeps its current
        // value.
        mContext = applicationContext;
    }

    /**
     * Null before init has stored options.
     */
    public BelsarioOptions getBelsarioOptions() {
        return belsarioOptions;
    }

    /**
     * Initializes the SDK with production environment and default options.
     */
    public void init(
            @NonNull
                    Application application,
            @NonNull
                    String appId,
            @NonNull
                    ISmartPlayAdapter smartPlayAdapter) {
        // Delegates with isProduction true, which later selects URLMode.PRODUCTION for
        // ConfigManager.
        init(application, appId, smartPlayAdapter, true);
    }

    /**
     * Initializes the SDK with specified options.
     *
     * <p>Sample usage: Belsario.getInstance().init(this, appID, smartPlayAdapter, isProduction);
     */
    public void init(
            @NonNull
                    Application application,
            @NonNull
                    String appId,
            @NonNull
                    ISmartPlayAdapter smartPlayAdapter,
            @NonNull
                    boolean isProduction) {
        // Only the production flag is set here. All other options keep the builder's defaults.
        BelsarioOptions options = new BelsarioOptions.Builder().enableProduction(isProduction).build();
        init(application, appId, smartPlayAdapter, options);
    }

    /**
     * Initializes the SDK with specified options.
     *
     * <p>Sample usage: Belsario.getInstance().init(this, applicationID, smartPlayAdapter, options);
     */
    public void init(
            @NonNull
                    Application application,
            @NonNull
                    String appId,
            @NonNull
                    ISmartPlayAdapter smartPlayAdapter,
            @NonNull
                    BelsarioOptions options) {

        /*
         * Skip if the SDK is already initialized
         */
        if (!mIsSDKInitialized) {

            // Runs before the argument checks. A null application passes here, because a null
            // context counts as compatible, and is then rejected by verifyInitParams.
            if (!verifyDeviceIsCompatible(application)) {
                return;
            }

            // A failed check only logs and returns. No field is touched, and mIsSDKInitialized
            // stays false.
            if (!verifyInitParams(application, appId, smartPlayAdapter, options)) {
                return;
            }

            /*
             * Set Log level for the SDK based on the curr logLevel set and verbose mode support
             */
            setInitLogLevel();

            /*
             * Init core stuff - saving app context and instantiating first RC instance
             */
            mContext = application.getApplicationContext();

            /*
             * Save the smartPlayAdapter
             */
            mSmartPlayAdapter = smartPlayAdapter;

            /*
             * Save the BelsarioOptions
             */
            belsarioOptions = options;

            /*
             * Instantiate MediaRouter related classes as they need to be
             * loaded on main thread
             */
            mCastIconProxy = new CastIconProxy(application);

            /*
             * Instantiate the Belsario Session Manager
             */
            mBelsarioSessionManager = new BelsarioSessionManager(application);

            /*
             * Instantiate the Belsario Analytics Manager
             */
            mBelsarioAnalyticsManager = new BelsarioAnalyticsManager(application);

            /*
             * Create flows for Tab key handlers
             */
            mHomeFlows = new HomeFlowsAndroidImpl();

            /*
             * Create Home Discovery for discovering devices.
             */
            mHomeDiscovery = new HomeDiscoveryAndroidImpl(application);

            // Based on the isProduction flag, determine production vs
            // staging.
            boolean isProduction = options.isProduction();
            // Example: options built with enableProduction(false) give STAGING here, and init logs
            // isProduction = false.
            URLMode configURLMode =
                    isProduction ? URLMode.PRODUCTION : URLMode.STAGING;

            /*
             * Initialize the config manager.
             */
            Logger.i(
                    LOG_TAG,
                    "Initializing ConfigManager (appId = "
                            + appId
                            + ", isProduction = "
                            + isProduction
                            + ")");
            // Only sets up ConfigManager. The config fetch itself starts in initOnWifiConnected
            // once a local network is present.
            ConfigManager.getInstance().initWithoutFetch(mContext, appId, false, false, configURLMode);

            /*
             * Set the UI Config if supplied
             */
            if (null != options.getLayoutsConfig()) {
                // Applied only when supplied. Otherwise BelsarioUi keeps its current layout
                // config, which setUiConfig can still change later.
                BelsarioUi.updateConfig(options.getLayoutsConfig());
            }

            /*
             * Configure AuthenticationAdapter
             */
            if (null != options.getAuthenticationAdapter()) {

                // Adapters are registered only when an authentication adapter is supplied. An
                // authorization adapter given on its own is ignored. Example: authentication set
                // and authorization null registers a new DefaultAuthzAdapter.
                IAuthorizationAdapter authzAdapter =
                        (null != options.getAuthorizationAdapter())
                                ? options.getAuthorizationAdapter()
                                : new DefaultAuthzAdapter();

                // Registers the authentication adapter and the
                // authorization policy
                setAuthenticationAndAuthorizationAdapters(
                        options.getAuthenticationAdapter(), authzAdapter);
            }

            /*
             * Initialize the MetricsAdapter
             */
            MetricsAdapter.init(application);

            /*
             * Persist custom attributes passed if any
             */
            AppSessionModel.getInstance()
                    .setCustomAttributes(options.getCustomMetricsAttributes());

            /*
             * Initialize the AppStateMonitor - monitors when app goes in/out of
             * background
             */
            Logger.i(LOG_TAG, "Initializing AppStateMonitor");
            // Started before fetchAndCacheAppId, which registers the advertising-ID client for
            // app-state changes.
            AppStateMonitor.getInstance().init(application);

            /*
             * Initialize the DiscoveryManager.
             */
            Logger.i(LOG_TAG, "Initializing DiscoveryManager");
            // Discovery starts here. Its network-driven calls (onWifiConnected,
            // onConfigFetchSuccess, onConfigFetchFailure, onWifiDisconnected) come later from the
            // connectivity handling below.
            DiscoveryManager.getInstance().start(application);

            Logger.i(LOG_TAG, "Initializing Environment");
            // initialize NetworkHandlerFactory specific values
            NetworkHandlerFactory.setLocalReachabilityIPProvider(new DeviceIpProvider());
            // Given the application context rather than the Application passed to init.
            NetworkHandlerFactory.setApplicationContext(application.getApplicationContext());

            // start listening for network state changes
            Environment.init(application);

            /*
             * Initialization of "Current Device" (model objects) model
             */
            CurrentDeviceModelFactory.getInstance();

            // Runs after the current-device model singleton has been requested on the line above.
            CompatibilityUpdater.performUpdateCheck();

            /*
             * Fetch and cache the ads ID
             */
            fetchAndCacheAppId();

            /*
             * Register for wifi connect/disconnect
             */
            registerWifiConnectivityReceiver();

            // Diagnostics
            new DiagnosticsManager();

            // Reads connectivity once so the mode matches the network at init time. Later changes
            // arrive through mNetworkChangeCallback, registered a few steps earlier.
            boolean isConnected = Environment.isConnectedToLocalNetwork();

            // Connected: start a config fetch, and the mode stays INACTIVE until it reports. Not
            // connected: INACTIVE or WAITING_FOR_WIFI, chosen by the stored previous config
            // status. Both paths end up notifying listeners, which uses the mContext set earlier
            // in init.
            if (isConnected) {
                initOnWifiConnected(Environment.getNetworkInfo());
            } else {
                uninitOnWifiDisconnected();
            }

            // Set while the config fetch may still be pending. Callers need isSDKActive, not this
            // flag, to know whether features are usable.
            mIsSDKInitialized = true;
        } else {
            // A repeated init changes nothing, including any new options or adapter passed to it.
            Log.e("VZBSDK", "Duplicate init: Belsario SDK is already initialized!");
        }
    }

    /**
     * Returns false only when UiModeManager reports a television UI mode. A null context or a
     * missing UiModeManager both count as compatible.
     */
    private boolean verifyDeviceIsCompatible(Context context) {
        if (null != context) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (null != uiModeManager &&
                    uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                Log.e("VZBSDK", "API USAGE ERROR - SDK is not supported on this platform.");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the application, appId, adapter and options in that order and stops at the first
     * failure. TextUtils.isEmpty rejects both a null and an empty appId.
     */
    private boolean verifyInitParams(
            Application application, String appId, ISmartPlayAdapter smartPlayAdapter, BelsarioOptions options) {
        if (null == application) {
            Log.e("VZBSDK",
                    "API USAGE ERROR - Init API cannot be called with a null Application reference.");
            return false;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e("VZBSDK",
                    "API USAGE ERROR - Init API cannot be called with an empty app Id.");
            return false;
        }
        if (null == smartPlayAdapter) {
            Log.e("VZBSDK",
                    "API USAGE ERROR - Init API cannot be called with a null ISmartPlayAdapter reference.");
            return false;
        }
        if (null == options) {
            Log.e("VZBSDK",
                    "API USAGE ERROR - Init API cannot be called with a null BelsarioOptions reference.");
            return false;
        }
        return true;
    }

    /**
     * Works on the advertising ID from MobileCacheAdvertisingIdClient; the appId passed to init is
     * not used here. init calls this after AppStateMonitor has been started.
     */
    private void fetchAndCacheAppId() {

        // fetch and cache device adid
        MobileCacheAdvertisingIdClient mobileCacheAdvertisingIdClient =
                MobileCacheAdvertisingIdClient.getInstance();

        // fetch and cache device adid
        mobileCacheAdvertisingIdClient.fetchAndCacheAdId();

        // set listener to fetch and cache adid when app goes background/foreground
        mobileCacheAdvertisingIdClient.listenForAppStateChanges();
    }

    public void disableFirstTimeHelpCard() {
        // Sets the stored walkthrough flag to false. No method in this class sets it back to true.
        BelsarioStorage.setShowWalkThrough(false);
    }

    public void setUiConfig(
            @NonNull
                    LayoutsConfig config) {
        // A null config is skipped rather than clearing the current UI config.
        if (null != config) {
            BelsarioUi.updateConfig(config);
        }
    }

    @NonNull
    public HomeFlows getHomeFlows() {
        // Null until init has run.
        return mHomeFlows;
    }

    public void setAuthenticationAdapter(IAuthenticationAdapter authAdapter) {
        // Always pairs the given adapter with a new DefaultAuthzAdapter, replacing any
        // authorization adapter registered earlier.
        setAuthenticationAndAuthorizationAdapters(authAdapter, new DefaultAuthzAdapter());
    }

    public void setAuthenticationAndAuthorizationAdapters(
            IAuthenticationAdapter authn, IAuthorizationAdapter authz) {
        // Marks authentication as required even when authn is null. Both adapter fields are
        // overwritten, not merged.
        mIsAuthenticationRequired = true;
        mAuthenticationAdapter = authn;
        mAuthorizationAdapter = authz;
    }

    public IAuthenticationAdapter getAuthenticationAdapter() {
        return mAuthenticationAdapter;
    }

    public IAuthorizationAdapter getAuthorizationAdapter() {
        return mAuthorizationAdapter;
    }

    public boolean isAuthenticationRequired() {
        return mIsAuthenticationRequired;
    }

    public void onUserAuthCompleted(
            Context context,
            boolean authStatus) {
        Logger.d(LOG_TAG, "OnUserAuthCompleted");
        // Only a true status with an Activity context resumes the flow through postAuth. A false
        // status or a non-Activity context does nothing here.
        if (authStatus) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                UiWorkflowManager uiWorkflowManager = BelsarioUi.getWorkflowManager();
                EntryPointManager epm = uiWorkflowManager.getEntryPointManager();
                epm.postAuth(activity);
            }
        }
    }

    /**
     * Invokes smart help with the default subflows. Use smartHelp(smartHelpOptions, context) to customize subflows.
     */
    public boolean smartHelp(@NonNull Context context) {
        SmartHelpOptions smartHelpOptions = new SmartHelpOptions();
        // The single default subflow selection. All other SmartHelpOptions fields keep their
        // defaults.
        smartHelpOptions.enabledSubflows = 12;
        return smartHelp(smartHelpOptions, context);
    }

    /**
     * Returns true only when the request is handed to EntryPointManager. Each refusal returns
     * false with no fallback. The refusals, in order: no Activity context, not initialized, SDK
     * not ACTIVE, another entry point started, paused or stopped, or reconnection in progress.
     */
    public boolean smartHelp(@NonNull SmartHelpOptions smartHelpOptions, @NonNull Context context) {

        /*
         * Check for null context
         */
        if (null != context && context instanceof Activity) {

            /*
             * Have we initiated properly?
             */
            if (!mIsSDKInitialized) {
                Log.e("VZBSDK",
                        "API USAGE ERROR - smartHelp API called without initializing the Belsario SDK. Please ensure Belsario's init method is called correctly");
                return false;
            }

            if (!isSDKActive()) {
                Logger.w(
                        LOG_TAG, "SmartHelp invoked while SDK is inactive");
                return false;
            }

            UiWorkflowManager uiWorkflowManager = BelsarioUi.getWorkflowManager();
            // The last-created manager is only inspected to detect an entry point in progress. The
            // launch below takes the manager from getEntryPointManager.
            EntryPointManager epm = uiWorkflowManager.getLastCreatedEntryPointManager();

            /*
             * Check if another entry point is in progress.
             */
            if (null != epm && epm.isStateStartedOrPausedOrStopped()) {
                Logger.i(LOG_TAG, "SmartHelp invoked while another entry point is in progress");
                return false;
            }

            /*
             * Check if reconnection attempt is in progress
             */
            if (CurrentDeviceModelFactory.getInstance().isReconnectionInProgress) {
                Logger.i(
                        LOG_TAG,
                        "SmartHelp invoked while reconnection is in progress");
                return false;
            }

            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                uiWorkflowManager = BelsarioUi.getWorkflowManager();
                epm = uiWorkflowManager.getEntryPointManager();
                epm.smartHelp(smartHelpOptions, activity);
            }
            // True means smart help was started, not that it finished.
            return true;
        }else {
            Log.e("VZBSDK",
                    "API USAGE ERROR - smartHelp API cannot be called without an activity context reference.");
            return false;
        }
    }


    /**
     * Use this helper method only in tests!
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void onCastIconClicked(Context context) {
        // A non-Activity context is ignored without a log line.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            UiWorkflowManager uiWorkflowManager = BelsarioUi.getWorkflowManager();
            EntryPointManager epm = uiWorkflowManager.getEntryPointManager();
            epm.castIcon(activity);
        }
    }

    public ISmartPlayAdapter getSmartPlayAdapter() {
        return mSmartPlayAdapter;
    }

    /**
     * Returns false when the caller should play locally itself: no adapter, or the target device
     * resolves to the local device. True only means the metadata fetch started. Unlike the newer
     * overloads, it does not check SDK mode or context type.
     */
    @Deprecated
    public boolean smartPlay(
            @NonNull
                    Context context,
            @NonNull
                    Object video,
            @NonNull
                    long position) {

        Logger.i(LOG_TAG, "Legacy SmartPlay API called");

        /*
         * Have we initiated properly?
         */

        if (null == mSmartPlayAdapter) {
            Logger.e(LOG_TAG,
                    "VZBSDK: SMARTPLAY - Belsario SDK is not initialized properly. Please ensure Belsario's init method was called correctly with smartPlayAdapter.");
            return false;
        }

        // Default options. The same object goes to the checker and to the metadata callback.
        SmartPlayOptions smartPlayOptions = new SmartPlayOptions();
        /*
         * Let's see if we can actually perform SmartPlay or should we short-cut to playing on phone
         */
        if (!UiConfigManager.getInstance().getFlowSmartPlayInvokePlayOnLocalDevice()) {

            // The precheck runs only when UiConfigManager does not force local playback. When it
            // does, the flow goes straight to the metadata fetch.
            SmartPlayChecker smartPlayChecker = new SmartPlayChecker();
            smartPlayChecker.setSmartPlayOptions(smartPlayOptions);
            DeviceInstance targetDevice = smartPlayChecker.precheckTargetDevice();
            // Compared by identity with the local-device instance. A match records a mobile view
            // and returns false so the caller plays on the phone.
            if (targetDevice == DeviceInstance.getLocalDevice()) {
                MetricsAdapter.newMobileView(video, null, true);
                Logger.i(LOG_TAG, "Cannot SmartPlay so short-cutting to play on phone");
                return false;
            }

        }

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(video);
        // The request argument is null here, so MetadataCallback's fallbacks go to the smart-play
        // adapter, not to a request callback.
        mSmartPlayMetadataCallback = new MetadataCallback(
                context, video, videoInfo, position, mSmartPlayAdapter, smartPlayOptions, null);
        videoInfo.fetchMetadata(mSmartPlayMetadataCallback);
        return true;
    }

    public void smartPlay(
            @NonNull
                    Context context,
            @NonNull
                    BelsarioRequest request) {
        Logger.v(LOG_TAG, "New SmartPlay API called with nil smartPlayOptions, creating default options");

        // Fresh default options, so isFromSmartNotification keeps its default value.
        smartPlay(context, request, new SmartPlayOptions());

    }

    /**
     * Results never come back as a return value. Each refusal calls the request's play-on-phone
     * callback with a status, and success continues in MetadataCallback. Checks run in order:
     * Activity context, adapter set, SDK active (with the smart-notification exception), then the
     * target-device precheck.
     */
    public void smartPlay(
            @NonNull
                    Context context,
            @NonNull
                    BelsarioRequest request,
            @NonNull
                    SmartPlayOptions smartPlayOptions) {

        // Reads a field of smartPlayOptions, so that argument must be non-null.
        Logger.i(LOG_TAG, "New SmartPlay API called isFromSmartNotification = " + smartPlayOptions.isFromSmartNotification);

        /*
         * Check for null context
         */
        if (null == context || !(context instanceof Activity)) {

            Log.e("VZBSDK",
                    "API USAGE ERROR - smartPlay API cannot be called without an activity context reference.");
            // Calls getAppVideo on the request directly, so request must be non-null even on this
            // early path.
            MetricsAdapter.newMobileView(request.getAppVideo(), smartPlayOptions, true);
            playVideoOnPhone(request, new BelsarioStatus(6));
            return;
        }

        /*
         * Have we initiated properly?
         */
        if (null == mSmartPlayAdapter) {
            Log.e("VZBSDK",
                    "API USAGE ERROR - smartPlay API called without initializing the Belsario SDK. Please ensure Belsario's init method is called correctly with SmartPlayAdapter");
            // No mobile-view metric is recorded on this path, unlike the context and device
            // checks.
            playVideoOnPhone(request, new BelsarioStatus(0));
            return;
        }

        // This read is safe only after the mSmartPlayAdapter check above. init stores the adapter
        // and belsarioOptions together, so a non-null adapter means options are set. Moving this
        // line above that check would throw when init never ran.
        boolean isConfigFetchWaiterEnabled =
                BelsarioContext.getInstance()
                        .getBelsarioOptions()
                        .isUIWorkflowConfigFetchWaiterEnabled();

        // Proceeds when ACTIVE, or when inactive but both isFromSmartNotification and the
        // config-fetch waiter option are true. Example: WAITING_FOR_WIFI, from notification true,
        // waiter false leads to phone fallback with a status.
        if (!isSDKActive()) {

            // allowing smart play flow to proceed if config fetch waiter is enabled and the flow is invoked from smart notification.
            if (!smartPlayOptions.isFromSmartNotification || !isConfigFetchWaiterEnabled) {

                Logger.d(LOG_TAG, "VZBSDK: SMARTPLAY - invoked while SDK is inactive");
                // No mobile-view metric is recorded here either.
                playVideoOnPhone(request, new BelsarioStatus(1));
                return;

            }
        }

        /*
         * Let's see if we can actually perform SmartPlay or should we short-cutting
         * to playing on phone
         */
        SmartPlayChecker smartPlayChecker = new SmartPlayChecker();
        smartPlayChecker.setSmartPlayOptions(smartPlayOptions);
        // The precheck uses the caller's options, not defaults.
        DeviceInstance targetDevice = smartPlayChecker.precheckTargetDevice();
        if (targetDevice == DeviceInstance.getLocalDevice()) {
            MetricsAdapter.newMobileView(request.getAppVideo(), smartPlayOptions, true);
            Logger.i(LOG_TAG, "Cannot SmartPlay so short-cutting to play on phone");
            playVideoOnPhone(request, new BelsarioStatus(1));
            return;
        }

        /*
         * Fetch the video metadata; SmartPlay continues in the callback
         */
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(request.getAppVideo());
        // Stored in the field, so the singleton keeps the callback reachable while the fetch is
        // pending.
        mSmartPlayMetadataCallback = new MetadataCallback(
                context,
                request.getAppVideo(),
                videoInfo,
                request.getStartPosition(),
                mSmartPlayAdapter,
                smartPlayOptions,
                request);
        // From here on, the outcome depends only on MetadataCallback.onSuccess or onFailure.
        videoInfo.fetchMetadata(mSmartPlayMetadataCallback);
    }

    /**
     * Plays video as requested on phone.
     * Without limitations of current UI Workflow state.
     */
    private void playVideoOnPhone(
            @NonNull
                    BelsarioRequest request,
            @NonNull
                    BelsarioStatus status) {

        // With a null request or callback the status is dropped and nothing plays. This overload
        // has no fallback to the adapter.
        if (null != request && null != request.getCallback()) {
            Logger.d(LOG_TAG, "Invoking playOnPhone callback in request");
            request.getCallback().doPlayOnPhone(status);
        } else {
            Logger.d(LOG_TAG, "Not Invoking playOnPhone as request callback is null");
        }
    }

    /**
     * Plays video as requested on phone.
     * Without limitations of current UI Workflow state.
     */
    private void playVideoOnPhone(
            @Nullable
                    Context context,
            @NonNull
                    Object appVideoObject,
                    long requestedStartPosition,
                    boolean shouldAutoPlay) {

        // Needs both the adapter and a context. If either is null, nothing plays and only a debug
        // line is logged.
        if (null != mSmartPlayAdapter && null != context) {
            Logger.d(LOG_TAG, "Invoking playOnPhone callback in smartPlayAdapter");
            mSmartPlayAdapter.playOnLocalDevice(
                    context, appVideoObject, requestedStartPosition, shouldAutoPlay);
        } else {
            Logger.d(LOG_TAG, "Not Invoking playOnPhone callback in smartPlayAdapter as mSmartPlayAdapter or context is null");
        }
    }

    /**
     * Plays video on phone or calls host app callback with error.
     * Intended only for custom flows in host app given that host app knows the state of they flow.
     */
    public void playVideoOnPhone(
            @Nullable
                    Context context,
            @NonNull
                    Object appVideoObject,
            long requestedStartPosition,
            boolean shouldAutoPlay,
            @NonNull
                    BelsarioStatus status) {
        // Prefers the request saved in the last entry point's workflow state. If that request has
        // a callback, the status goes there and the context, video, position and autoplay
        // arguments are ignored. Otherwise the status is ignored and the adapter plays the given
        // video.
        EntryPointManager lastEntryPointManager =
                BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        UIWorkflowState workflowState =
                null != lastEntryPointManager ? lastEntryPointManager.getWorkflowState() : null;
        // if called during belsario customized flows,
        // playVideoOnPhone happens through request callback.
        // otherwise, callbacks are put in smartPlayAdapter
        // ONLY as a fallback in case request is not available.
        if (null != workflowState &&
                null != workflowState.getSmartPlayRequest() &&
                null != workflowState.getSmartPlayRequest().getCallback()) {
            playVideoOnPhone(workflowState.getSmartPlayRequest(), status);
        } else {
            playVideoOnPhone(context,
                    appVideoObject,
                    requestedStartPosition,
                    shouldAutoPlay);
        }
    }

    /**
     * Holds the Activity, video, adapter and request weakly, so a pending metadata fetch does not
     * keep them alive. The VideoInfo and options are also held strongly. Any of the weak ones may
     * be null by the time a callback runs, and each path below copes with that.
     */
    private static class MetadataCallback implements ICommandCallback<VideoMetadata> {

        @NonNull
        WeakReference<Context> contextWeakReference;
        @NonNull
        WeakReference<Object> appVideoWeakReference;
        @NonNull
        WeakReference<VideoInfo> videoInfoWeakReference;
        /**
         * Because this strong reference exists, videoInfoWeakReference.get() returns a non-null
         * value for as long as the callback itself is reachable.
         */
        @NonNull
        VideoInfo videoInfo;
        /**
         * Used both for CurrentVideoModel and for the adapter fallback in invokePlayOnPhone.
         */
        long startPosition;
        @NonNull
        WeakReference<ISmartPlayAdapter> smartPlayAdapterWeakReference;
        @NonNull
        WeakReference<SmartPlayOptions> smartPlayOptionsWeakReference;
        /**
         * onSuccess reads the weak copy into a local that shadows this field.
         */
        SmartPlayOptions smartPlayOptions;
        @NonNull
        WeakReference<BelsarioRequest> requestWeakReference;

        MetadataCallback(
                @NonNull
                        Context context,
                @NonNull
                        Object video,
                @NonNull
                        VideoInfo videoInfo,
                @NonNull
                        long startPosition,
                @NonNull
                        ISmartPlayAdapter smartPlayAdapter,
                @NonNull
                        SmartPlayOptions smartPlayOptions,
                @NonNull
                        BelsarioRequest request) {
            // request is null when the legacy smartPlay builds this callback.
            // requestWeakReference.get() then returns null, and the fallbacks use the adapter
            // instead.
            this.contextWeakReference = new WeakReference<>(context);
            this.appVideoWeakReference = new WeakReference<>(video);
            this.videoInfoWeakReference = new WeakReference<>(videoInfo);
            this.videoInfo = videoInfo;
            this.startPosition = startPosition;
            this.smartPlayAdapterWeakReference = new WeakReference<>(smartPlayAdapter);
            this.smartPlayOptionsWeakReference = new WeakReference<>(smartPlayOptions);
            this.smartPlayOptions = smartPlayOptions;
            this.requestWeakReference = new WeakReference<>(request);
        }

        /**
         * Order of outcomes: reconnection in progress falls back to the phone. A disconnected
         * session during smart help also falls back. A missing Activity or VideoInfo drops the
         * request. Otherwise the metadata is attached, the requested video and start position are
         * recorded, and the smart-play entry point launches.
         */
        @Override
        public void onSuccess(VideoMetadata videoMetadata) {

            // NOTE: Extract weakly referenced objects to local non-weak variables so that
            // we are as certain as possible that they're not garbage-collected while we use them.
            Context context = contextWeakReference.get();
            VideoInfo videoInfo = videoInfoWeakReference.get();
            BelsarioRequest request = requestWeakReference.get();
            SmartPlayOptions smartPlayOptions = smartPlayOptionsWeakReference.get();
            ISmartPlayAdapter smartPlayAdapter = smartPlayAdapterWeakReference.get();
            Object video = appVideoWeakReference.get();

            /* Check if reconnection attempt is in progress */
            if (CurrentDeviceModelFactory.getInstance().isReconnectionInProgress) {
                Logger.i(
                        LOG_TAG,
                        "SmartPlay invoked while reconnection is in progress");
                BelsarioStatus error = new BelsarioStatus(6);
                // Passes the VideoInfo local, and the options read from the weak reference, to the
                // metrics call.
                MetricsAdapter.newMobileView(videoInfo, smartPlayOptions, true);
                invokePlayOnPhone(context, video, smartPlayAdapter, request, error);
                return;
            }

            /* Check if smart help entry point is in progress */
            UiWorkflowManager uiWorkflowManager = BelsarioUi.getWorkflowManager();
            EntryPointManager epm = uiWorkflowManager.getLastCreatedEntryPointManager();

            // Smart help conflicts are checked only when a session manager exists and is not
            // connected. With a connected session, smart play goes ahead even while smart help
            // runs.
            if (null != sInstance.mBelsarioSessionManager &&
                    !sInstance.mBelsarioSessionManager.isConnected()) {
                // All three must hold: a last-created manager exists, its entry point is
                // SMART_HELP, and its state is started, paused or stopped.
                if (null != epm &&
                        epm.getWorkflowState().getEntryPoint() == EntryPointManager.EntryPoint.SMART_HELP &&
                        epm.isStateStartedOrPausedOrStopped()) {
                    Logger.i(
                            LOG_TAG,
                            "SmartPlay invoked while smart help entry point is in progress");
                    BelsarioStatus error = new BelsarioStatus(6);
                    MetricsAdapter.newMobileView(videoInfo, smartPlayOptions, true);
                    invokePlayOnPhone(context, video, smartPlayAdapter, request, error);
                    return;
                }
            }

            // If the Activity was collected, the request is dropped silently. Unlike
            // the checks above, there is no fallback to the phone here.
            if (null == context || null == videoInfo) {
                return;
            }

            // Attached before the video is recorded, so CurrentVideoModel gets a VideoInfo that
            // already carries its metadata.
            videoInfo.setMetadata(videoMetadata);
            CurrentVideoModel.getInstance().setRequestedVideo(videoInfo, startPosition);

            /*
             * Launch the entry point via Belsario UI Workflow Manager
             */
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                uiWorkflowManager = BelsarioUi.getWorkflowManager();
                // Launches through getEntryPointManager, not through the last-created manager
                // inspected above.
                epm = uiWorkflowManager.getEntryPointManager();
                epm.smartPlay(activity, request, smartPlayOptions);
            } else {
                // Reached when the context is alive but is not an Activity. Nothing plays, and no
                // phone fallback is made.
                Logger.w(LOG_TAG, "SmartPlay not invoked as context is not an instance of Activity");
            }
        }

        /**
         * Any metadata error falls back to the phone with one fixed status. This path checks
         * neither reconnection nor entry-point state, and records no mobile-view metric.
         */
        @Override
        public void onFailure(BelsarioError error) {

            // NOTE: Extract weakly referenced objects to local non-weak variables so that
            // we are as certain as possible that they're not garbage-collected while we use them.
            Context context = contextWeakReference.get();
            Object video = appVideoWeakReference.get();
            VideoInfo videoInfo = videoInfoWeakReference.get();
            ISmartPlayAdapter smartPlayAdapter = smartPlayAdapterWeakReference.get();
            BelsarioRequest request = requestWeakReference.get();

            // Formats the VideoInfo with %s, so the log shows its toString output.
            Logger.d(
                    LOG_TAG,
                    String.format(
                            "Got error while trying to fetch metadata for %s. Failing over to playing on phone.",
                            videoInfo));

            BelsarioStatus status = new BelsarioStatus(3);
            invokePlayOnPhone(context, video, smartPlayAdapter, request, status);
        }

        /**
         * The request callback takes priority, and only that path delivers the status. Otherwise
         * context, video and adapter must all still be alive, and the video plays from
         * startPosition with autoplay true. If neither applies, nothing happens.
         */
        private void invokePlayOnPhone(
                Context context,
                Object video,
                ISmartPlayAdapter smartPlayAdapter,
                BelsarioRequest request,
                BelsarioStatus error) {

            // NOTE: This implicitly preserves legacy error callback behavior,
            // c/o BelsarioRequest.getCallback()
            if (null != request && null != request.getCallback()) {
                BelsarioContext.getInstance().playVideoOnPhone(request, error);
            } else if (null != context && null != video && null != smartPlayAdapter) {
                BelsarioContext.getInstance().playVideoOnPhone(context, video, startPosition, true);
            }
        }
    }

    @Nullable
    public HomeDiscovery getHomeDiscovery() {
        // Null until init has run.
        return mHomeDiscovery;
    }

    @Nullable
    public BelsarioSessionManager getSessionManager() {
        // Null until init has run.
        return mBelsarioSessionManager;
    }

    // Methods for handling Wifi connect/disconnect

    public void setSDKMode(BelsarioSDKMode sdkMode) {
        // Changes the mode directly. Unlike the network-driven changes, it notifies no listeners
        // and sends no broadcast.
        mSDKMode = sdkMode;
    }

    public boolean isSDKActive() {
        // WAITING_FOR_WIFI counts as inactive here.
        return (mSDKMode == BelsarioSDKMode.ACTIVE);
    }

    private void registerWifiConnectivityReceiver() {
        // Registered during init, before the one-time connectivity check that follows it.
        Environment.addNetworkChangeCallback(mNetworkChangeCallback);
    }

    /**
     * Uses the same dispatch as the end of init. Each change event with a local network starts
     * another config fetch, even if one already succeeded. Any other event runs the disconnect
     * path.
     */
    private INetworkManager.NetworkChangeCallback mNetworkChangeCallback = new INetworkManager.NetworkChangeCallback() {
        @Override
        public void onNetworkInfoChange(@NonNull NetworkInfo network) {
            Logger.d(LOG_TAG, "NetworkInfo Changed: " + network);
            if (network.isConnectedToLocalNetwork()) {
                initOnWifiConnected(network);
            } else {
                uninitOnWifiDisconnected();
            }
        }
    };

    /**
     * Records the connect time, informs discovery and starts an asynchronous config fetch. The
     * mode stays unchanged until the fetch reports.
     */
    private void initOnWifiConnected(NetworkInfo networkInfo) {
        mWifiInitTime = System.currentTimeMillis();

        Logger.i(LOG_TAG, "onWifiConnected network=" + networkInfo);

        Logger.i(LOG_TAG, "onWifiConnected to DiscoveryManager");
        DiscoveryManager.getInstance().onWifiConnected();

        Logger.d(LOG_TAG, "Fetching config ...");
        ConfigManager.getInstance()
                .fetchConfigInfo(
                        new ICommandCallback<SDKMode>() {
                            @Override
                            public void onSuccess(SDKMode info) {
                                // If the network dropped before the fetch returned,
                                // uninitOnWifiDisconnected already reset the time to -1. The late
                                // success is then ignored, and the mode stays as uninit set it.
                                if (-1 == mWifiInitTime) {
                                    Logger.d(LOG_TAG, "Config fetched while wifi is disconnected; ignoring");
                                    return;
                                }
                                mSDKActiveTime = System.currentTimeMillis();
                                // Example: connect recorded at 10,000 ms and success at 10,350 ms
                                // gives a delay of 350 ms.
                                long configFetchDelay = mSDKActiveTime - mWifiInitTime;
                                Logger.d(
                                        LOG_TAG,
                                        "Successfully fetched config in time (ms) = "
                                                + configFetchDelay);

                                // The only place the mode becomes ACTIVE through the network flow.
                                // The status stored next is what uninitOnWifiDisconnected reads
                                // later.
                                mSDKMode = BelsarioSDKMode.ACTIVE;

                                // setting config status to true indicates previous SDK state is active
                                BelsarioStorage.setPrevConfigStatus(true);

                                // Start ticking at the SDK level only if it is active and enabled to record data

                                Logger.i(LOG_TAG, "STARTING MetricsAdapter ...");
                                // Metrics are enabled only after a successful fetch.
                                // uninitOnWifiDisconnected disables them again.
                                MetricsAdapter.enable();

                                Logger.i(LOG_TAG, "Config fetched to DiscoveryManager");
                                DiscoveryManager.getInstance().onConfigFetchSuccess();

                                if (null != mSenderTestManager) {
                                    mSenderTestManager.stop();
                                    mSenderTestManager = null;
                                }

                                // Uses ConfigManager's test mode, not mIsInTestMode.
                                if (ConfigManager.getInstance().isInTestMode()) {
                                    mSenderTestManager = new SenderTestManager();
                                    mSenderTestManager.start();
                                }

                                // Listeners hear last, after discovery, metrics and the sender
                                // tester are updated.
                                notifySdkModeChanged(true);
                            }

                            @Override
                            public void onFailure(BelsarioError error) {

                                Logger.w(
                                        LOG_TAG,
                                        "FAILED FETCHING config!");

                                // Unlike onSuccess, this does not check mWifiInitTime. A failure
                                // arriving after a disconnect still sets INACTIVE, replacing a
                                // WAITING_FOR_WIFI that uninit had chosen.
                                mSDKMode = BelsarioSDKMode.INACTIVE;
                                // Metrics are not disabled here. Only uninitOnWifiDisconnected
                                // calls MetricsAdapter.disable.
                                mSDKActiveTime = -1;

                                // setting config status to false indicates previous SDK state is inactive
                                BelsarioStorage.setPrevConfigStatus(false);

                                Logger.d(LOG_TAG, "Clearing device manager ...");
                                DiscoveryManager.getInstance().onConfigFetchFailure();

                                notifySdkModeChanged(false);
                            }
                        });

        // Started right after the config request, whatever that request's outcome.
        ConfigManager.getInstance().fetchIPv6Address();
    }

    private void uninitOnWifiDisconnected() {
        // Reset first, so a config success that arrives later is ignored.
        mWifiInitTime = -1;

        Logger.d(LOG_TAG, "Uninit on wifi disconnected");

        // Example: if the last fetch succeeded, the stored status is true and the mode is
        // WAITING_FOR_WIFI. If it never succeeded or last failed, the mode is INACTIVE. In both
        // cases isSDKActive returns false.
        if (BelsarioStorage.getPrevConfigStatus()) {
            mSDKMode = BelsarioSDKMode.WAITING_FOR_WIFI;
        } else {
            mSDKMode = BelsarioSDKMode.INACTIVE;
        }

        Logger.d(LOG_TAG, "Clearing device manager ...");
        DiscoveryManager.getInstance().onWifiDisconnected();

        Logger.d(LOG_TAG, "Disabling metrics ...");
        MetricsAdapter.disable();

        // Listeners get onFailure even when the mode was already inactive, and each disconnect
        // event broadcasts again.
        notifySdkModeChanged(false);
    }

    public void addConfigFetchListener(ICommandCallback<Boolean> listener) {
        // Listeners only hear later mode changes. Nothing is called at once with the current mode.
        mConfigFetchListeners.add(listener);
    }

    public void removeConfigFetchLister(ICommandCallback<Boolean> listener) {
        // Removing a listener that was never added has no effect.
        mConfigFetchListeners.remove(listener);
    }

    /**
     * For true, each listener gets onSuccess(true). For false, each gets onFailure with a newly
     * built GENERIC_ERROR. Both cases then broadcast the SDK_MODE_CHANGED action with no extras,
     * so receivers call isSDKActive to learn the mode.
     */
    private void notifySdkModeChanged(boolean isEnabled) {

        if (isEnabled) {
            Logger.i(LOG_TAG, "BELSARIO SDK ENABLED. Notifying all listeners.");
            for (ICommandCallback<Boolean> listener : mConfigFetchListeners) {
                listener.onSuccess(true);
            }
        } else {
            Logger.w(LOG_TAG, "BELSARIO SDK DISABLED. Notifying all listeners.");
            for (ICommandCallback<Boolean> listener : mConfigFetchListeners) {
                listener.onFailure(BelsarioError.newError("GENERIC_ERROR", "SDK Mode disabled"));
            }
        }

        // broadcast the sdk mode change
        Intent sdkModeChangedIntent = new Intent("tv.belsario.action.SDK_MODE_CHANGED");
        // Requires mContext to be non-null when this runs.
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(sdkModeChangedIntent);
    }

    public void setCustomMetricsAttributes(JSONObject customMetricsAttributes) {
        // Replaces the stored attributes, as init does with the options' attributes.
        // addCustomEventAttributes below adds to them instead.
        AppSessionModel.getInstance().setCustomAttributes(customMetricsAttributes);
    }

    public void addCustomEventAttributes(JSONObject customEventAttributes) {
        AppSessionModel.getInstance().addCustomAttributes(customEventAttributes);
    }

    public BelsarioAnalyticsManager getAnalyticsManager() {
        return mBelsarioAnalyticsManager;
    }

    @Deprecated
    public CastIconProxy getCastIconProxy() {
        return mCastIconProxy;
    }

    // LOGGING
    private void setInitLogLevel() {
        /*
         * If log level is not already verbose, disable logging
         */
        if (Logger.getLogLevel() != Logger.TYPE.VERBOSE) disableLogging();
    }

    public void disableLogging() {
        // Example: enableLogging before init sets INFO, then init's setInitLogLevel switches it to
        // NONE. enableVerboseLogging before init survives, and enableLogging called after init
        // stays INFO.
        Logger.setLogLevel(Logger.TYPE.NONE);
    }

    public void enableLogging() {
        Logger.setLogLevel(Logger.TYPE.INFO);
    }

    public void enableVerboseLogging() {
        Logger.setLogLevel(Logger.TYPE.VERBOSE);
    }

    public void setContext(Context c) {
        // Overwrites the context used by notifySdkModeChanged. It works like setApplicationContext
        // but accepts any Context.
        mContext = c;
    }

    // Indicate that UI testing is enabled
    public void enableUiTesting() {
        // Only sets the flag returned by isInTestMode. The SenderTestManager decision uses
        // ConfigManager's test mode instead.
        mIsInTestMode = true;
    }

    public void disableUiTesting() {
        mIsInTestMode = false;
    }

    public boolean isInTestMode() {
        return mIsInTestMode;
    }

    public void shouldUseCloudConfigForAllowedDevicesFilter(
            boolean shouldUseCloudConfigForAllowedDevicesFilter) {
        // Only stored here. Other code reads it through the getter of the same name.
        mShouldUseCloudConfigForAllowedDevicesFilter = shouldUseCloudConfigForAllowedDevicesFilter;
    }

    public boolean shouldUseCloudConfigForAllowedDevicesFilter() {
        return mShouldUseCloudConfigForAllowedDevicesFilter;
    }

    public void setTheme(@StyleRes int theme) {
        // Stored as given and read through the package-private getTheme.
        this.mTheme = theme;
    }

    @StyleRes
    int getTheme() {
        return this.mTheme;
    }

    // TestScanner
    public void enableTestDevices(String... deviceIds) {
        // Forwards the ids to the TestScanner singleton. As a varargs call, it also accepts no
        // ids.
        TestScanner.getInstance().enableDevices(deviceIds);
    }

}
