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
import tv.belsario.api.plugin.BelsarioPluginManager;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.api.uiConfig.UIConfiguration;
import tv.belsario.auth.DefaultAuthzAdapter;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.IDUtils;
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
import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.TestDeviceScanner;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.versionCompat.CompatibilityUpdater;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceIpProvider;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.plugin.BelsarioPluginManagerImpl;
import tv.belsario.ui.workflows.UiWorkflowManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ads.AndroidCacheAdvertisingIdClient;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Context class for Belsario library. Contains internal members and methods used
 * by the Belsario library.
 */
public class BelsarioContext {

    private static final String LOG_TAG = BelsarioContext.class.getSimpleName();

    private static BelsarioContext sInstance = null;

    public long mWifiInitTime = -1;

    public long mSDKActiveTime = -1;

    private Context mContext;

    private ISmartPlayAdapter mSmartPlayAdapter = null;

    private BelsarioOptions belsarioOptions;

    private boolean mIsAuthenticationRequired = false;

    @Nullable private IAuthenticationAdapter mAuthenticationAdapter = null;

    @Nullable private IAuthorizationAdapter mAuthorizationAdapter = null;

    private BelsarioSessionManager mBelsarioSessionManager;

    private BelsarioAnalyticsManager mBelsarioAnalyticsManager;

    private BelsarioPluginManager mBelsarioPluginManager;

    private HomeFlows mHomeFlows;

    private HomeDiscovery mHomeDiscovery;

    private CopyOnWriteArraySet<ICommandCallback<Boolean>> mConfigFetchListeners;

    private boolean mIsSDKInitialized = false;

    private boolean mIsInTestMode = false;

    private boolean mShouldUseCloudConfigForAllowedDevicesFilter = false;

    private SenderTestManager mSenderTestManager;

    private MetadataCallback mSmartPlayMetadataCallback;

    @StyleRes
    private int mTheme;

    private BelsarioContext() {
        mConfigFetchListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static BelsarioContext getInstance() {
        if (null == sInstance) {
            sInstance = new BelsarioContext();
            Logger.d(LOG_TAG, "New instance of Remote Control created");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    @VisibleForTesting
    public void setApplicationContext(Application applicationContext) {
        mContext = applicationContext;
    }

    public BelsarioOptions getBelsarioOptions() {
        return belsarioOptions;
    }

    public void init(Application applicationContext, String appId, ISmartPlayAdapter smartPlayAdapter) {
        init(applicationContext, appId, smartPlayAdapter, true);
    }

    public void init(Application applicationContext, String appId, ISmartPlayAdapter smartPlayAdapter,
                     boolean isProduction) {
        BelsarioOptions belsarioOptions = new BelsarioOptions.Builder()
                .enableProduction(isProduction)
                .build();

        init(applicationContext, appId, smartPlayAdapter, belsarioOptions);
    }

    public void init(@NonNull Application applicationContext, @NonNull String appId,
                     @NonNull ISmartPlayAdapter smartPlayAdapter,
                     @NonNull BelsarioOptions belsarioOptions) {
        // This runs on every call, including duplicate ones, because it sits before the
        // initialization guard.
        IDUtils.setMyDeviceType("android");
        // The flag is set only after the checks pass, so a call that returned early on a failed
        // check leaves later calls free to initialize.
        if (!mIsSDKInitialized) {
            if (!verifyDeviceIsCompatible(applicationContext)) return;
            if (!verifyInitParams(applicationContext, appId, smartPlayAdapter, belsarioOptions)) return;
            mIsSDKInitialized = true;

            setInitLogLevel();

            // Stores the application-level context, so the singleton never holds an Activity from
            // the caller.
            mContext = applicationContext.getApplicationContext();

            mSmartPlayAdapter = smartPlayAdapter;
            this.belsarioOptions = belsarioOptions;

            mCastIconProxy = new CastIconProxy(applicationContext);

            mBelsarioSessionManager = new BelsarioSessionManager(applicationContext);

            mBelsarioAnalyticsManager = new BelsarioAnalyticsManager(applicationContext);

            mHomeFlows = new HomeFlowsAndroidImpl();

            mHomeDiscovery = new HomeDiscoveryAndroidImpl(applicationContext);

            final boolean isProduction = belsarioOptions.isProduction();

            URLMode configURLMode = isProduction ? URLMode.PRODUCTION : URLMode.STAGING;

            // Verify if a configServiceProxyHost has been setup and override if required.
            String configServiceProxyHost = belsarioOptions.getConfigServiceProxyHost();

            // A non-empty proxy host overrides both production and staging. Null and "" leave the
            // mode as chosen above.
            if (null != configServiceProxyHost && !configServiceProxyHost.isEmpty()) {
                configURLMode = URLMode.PROXY_HOST;
            }

            Logger.i(LOG_TAG,
                    "Initializing ConfigManager (appId = " + appId + ", isProduction = " + isProduction +
                            ", configServiceProxyHost = " + configServiceProxyHost + ")");

            // Config is only prepared here. The fetch itself happens in initOnWifiConnected once a
            // local network is available.
            ConfigManager.getInstance().initWithoutFetch(mContext, appId, false, false, configURLMode, configServiceProxyHost);

            if (null != belsarioOptions.getLayoutsConfig()) {
                BelsarioUi.updateConfig(belsarioOptions.getLayoutsConfig());
            }

            // An authorization adapter is only used when an authentication adapter is also given.
            // Without one, a DefaultAuthzAdapter stands in.
            if (null != belsarioOptions.getAuthenticationAdapter()) {
                IAuthorizationAdapter authzAdapter;
                if (null != belsarioOptions.getAuthorizationAdapter()) {
                    authzAdapter = belsarioOptions.getAuthorizationAdapter();
                } else {
                    authzAdapter = new DefaultAuthzAdapter();
                }
                setAuthenticationAndAuthorizationAdapters(belsarioOptions.getAuthenticationAdapter(), authzAdapter);
            }

            BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().init(true, mContext);

            JSONObject customAttributes = belsarioOptions.getCustomMetricsAttributes();
            // Custom attributes are added only after the metrics instance has been initialized
            // above.
            if(null != customAttributes) {
                BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().addCustomAttributes(customAttributes);
            }

            // NOTE: This is called after the metrics have been initialized
            Logger.i(LOG_TAG, "Initializing AppStateMonitor");
            AppStateMonitor.getInstance().init(applicationContext);

            Logger.i(LOG_TAG, "Initializing DiscoveryManager");
            DiscoveryManager.getInstance().start(applicationContext);

            Logger.i(LOG_TAG, "Initializing Environment");
            // Both values are set on the factory before Environment.init, so they are in place
            // during environment setup.
            NetworkHandlerFactory.setLocalReachabilityIPProvider(new DeviceIpProvider());
            NetworkHandlerFactory.setApplicationContext(applicationContext.getApplicationContext());
            Environment.init(applicationContext);

            // Initialize the CurrentDeviceModelFactory instance
            CurrentDeviceModelFactory.getInstance();
            // Perform any compatibility updates we need to
            CompatibilityUpdater.performUpdateCheck();

            // Fetch and cache advertising identifier
            fetchAndCacheAppId();

            // We will listen for Wifi (and network) connectivity events in the application and
            // then initialize the SDK manually when a Wifi connectivity event occurs
            registerWifiConnectivityReceiver();

            new DiagnosticsManager();

            // The current network state is applied directly after the callback is registered.
            // Either branch sets mSDKMode and notifies listeners.
            if (Environment.isConnectedToLocalNetwork()) {
                initOnWifiConnected(Environment.getNetworkInfo());
            } else {
                uninitOnWifiDisconnected();
            }
        } else {
            Log.e("VZBSDK", "Duplicate init: Belsario SDK is already initialized!");
        }
    }

    /**
     * Only a television UI mode is rejected. A null context or a missing UiModeManager passes
     * through to verifyInitParams.
     */
    private boolean verifyDeviceIsCompatible(Context context) {
        if (null != context) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (null != uiModeManager && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                Log.e("VZBSDK", "API USAGE ERROR - SDK is not supported on this platform.");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure, logging only that one. TextUtils.isEmpty
     * treats a null appId as empty.
     */
    private boolean verifyInitParams(Application applicationContext, String appId,
                                     ISmartPlayAdapter smartPlayAdapter,
                                     BelsarioOptions belsarioOptions) {
        if (null == applicationContext) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null Application reference.");
            return false;
        }

        if (TextUtils.isEmpty(appId)) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with an empty app Id.");
            return false;
        }

        if (null == smartPlayAdapter) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null ISmartPlayAdapter reference.");
            return false;
        }

        if (null == belsarioOptions) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null BelsarioOptions reference.");
            return false;
        }

        return true;
    }

    private void fetchAndCacheAppId() {
        AndroidCacheAdvertisingIdClient cacheAdvertisingIdClient = AndroidCacheAdvertisingIdClient.getInstance();

        cacheAdvertisingIdClient.fetchAndCacheAdId();
        cacheAdvertisingIdClient.listenForAppStateChanges();
    }

    @Nullable
    public UIConfiguration getUIConfiguration() {
        // Guards only on the flag, which is set once an init call passes its checks.
        if (!mIsSDKInitialized) {
            Log.e("VZBSDK", "API USAGE ERROR - getUIConfiguration API called without initializing the Belsario SDK. Please ensure Belsario's init method is called correctly");
            return null;
        }
        return BelsarioUi.getUIConfiguration();
    }

    /**
     * Disables the first time help card
     */
    public void disableFirstTimeHelpCard() {
        BelsarioStorage.setShowWalkThrough(false);
    }

    /**
     * Updates the UI with the given layouts config
     */
    public void setUiConfig(@NonNull LayoutsConfig config) {
        // A null config is ignored despite the annotation.
        if (null != config) {
            BelsarioUi.updateConfig(config);
        }
    }

    @NonNull
    public HomeFlows getHomeFlows() {
        return mHomeFlows;
    }

    /**
     * Registers a callback, which the SDK will invoke whenever it needs a user to be authenticated
     * against a custom provider.
     * @param authAdapter An object that implements the IAuthenticationAdapter interface
     */
    public void setAuthenticationAdapter(IAuthenticationAdapter authAdapter) {
        // Replaces any authorization adapter set earlier with a default one.
        setAuthenticationAndAuthorizationAdapters(authAdapter, new DefaultAuthzAdapter());
    }

    /**
     * Registers authn and authz callbacks, which the Belsario SDK will invoke.
     * @param authn An object that implements the IAuthenticationAdapter interface
     * @param authz An object that implements the IAuthorizationAdapter interface
     */
    public void setAuthenticationAndAuthorizationAdapters(IAuthenticationAdapter authn, IAuthorizationAdapter authz) {
        // No method in this class sets this back to false.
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

    /**
     * A false status or a non-Activity context does nothing.
     */
    public void onUserAuthCompleted(Context context, boolean authStatus) {
        Logger.d(LOG_TAG, "OnUserAuthCompleted");
        if (authStatus) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
                epm.postAuth(activity);
            }
        }
    }

    /**
     * Activates the SmartHelp workflow with the default subflows
     * @param context An Android Activity context
     * @return false if SmartHelp could not be started, true otherwise
     */
    public boolean smartHelp(@NonNull Context context) {
        SmartHelpOptions smartHelpOptions = new SmartHelpOptions();
        // Fixed subflow value used whenever no options are supplied.
        smartHelpOptions.enabledSubflows = SmartHelpOptions.SUBFLOW_CAST_INTRODUCTION | SmartHelpOptions.SUBFLOW_SMART_INSTALL | SmartHelpOptions.SUBFLOW_SMART_HANDOFF;
        return smartHelp(smartHelpOptions, context);
    }

    /**
     * Activates the SmartHelp workflow
     * @param smartHelpOptions An options object that allows you to enable/disable various stages within SmartHelp.
     * @param context An Android Activity context
     * @return false if SmartHelp could not be started, true otherwise
     */
    public boolean smartHelp(@NonNull SmartHelpOptions smartHelpOptions, @NonNull Context context) {
        // Checks run in this order: activity context, init flag, active mode, a busy entry point,
        // then reconnection. The first failure returns false.
        if (null == context || !(context instanceof Activity)) {
            Log.e("VZBSDK", "API USAGE ERROR - smartHelp API cannot be called without an activity context reference.");
            return false;
        }

        if (!mIsSDKInitialized) {
            Log.e("VZBSDK", "API USAGE ERROR - smartHelp API called without initializing the Belsario SDK. Please ensure Belsario's init method is called correctly");
            return false;
        }

        if (!isSDKActive()) {
            Logger.w(LOG_TAG, "SmartHelp invoked while SDK is inactive");
            return false;
        }

        final UiWorkflowManager workflowManager = BelsarioUi.getWorkflowManager();
        // Get last created entry point manager
        EntryPointManager entryPointManager = workflowManager.getLastCreatedEntryPointManager();

        if (null != entryPointManager && entryPointManager.isStateStartedOrPausedOrStopped()) {
            Logger.i(LOG_TAG, "SmartHelp invoked while another entry point is in progress");
            return false;
        }

        if (CurrentDeviceModelFactory.getInstance().isReconnectionInProgress()) {
            Logger.i(LOG_TAG, "SmartHelp invoked while reconnection is in progress");
            return false;
        }

        // Always true after the first check; it is kept only for the cast.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
            epm.smartHelp(smartHelpOptions, activity);
        }

        return true;
    }

    /**
     * Call this API when the cast icon is clicked
     */
    @VisibleForTesting(otherwise=VisibleForTesting.PACKAGE_PRIVATE)
    public void onCastIconClicked(Context context) {
        // A non-Activity context is ignored without logging.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
            epm.castIcon(activity);
        }
    }

    public ISmartPlayAdapter getSmartPlayAdapter() {
        return mSmartPlayAdapter;
    }

    /**
     * This API does a few things.
     * 1. It will create a VideoInfo object and do a metadata fetch request
     * 2. When successful, it starts the SmartPlay entry point
     * 3. If the metadata fetch fails, we will call the playOnPhone callback from your
     * ISmartplayAdapter instance
     *
     * Note: This is a legacy SmartPlay API. Use the newer SmartPlay API
     * @param context
     * @param video
     * @param offset
     */
    public boolean smartPlay(@NonNull final Context context, @NonNull final Object video, @NonNull final long offset) {

        Logger.i(LOG_TAG, "Legacy SmartPlay API called");

        // The adapter is only set by an init call that passed its checks, so null means init did
        // not complete.
        if (null == mSmartPlayAdapter) {
            Logger.e(LOG_TAG, "VZBSDK: SMARTPLAY - Belsario SDK is not initialized properly. Please ensure Belsario's init method was called correctly with smartPlayAdapter.");
            return false;
        }

        // Pass the SmartPlayOptions with default isFromSmartNotification to false
        final SmartPlayOptions smartPlayOptions = new SmartPlayOptions();

        // Perform pre-checks
        // - Check if SmartPlay should be run on phone if no LRS

        if (!UiConfigManager.getInstance().getFlowSmartPlayInvokePlayOnLocalDevice()) {
            // Check if SmartPlay will play it on phone, in which case, it's equivalent
            // to app playing video
            SmartPlayChecker checker = new SmartPlayChecker();
            // This pre-check runs only when config does not invoke play on the local device.
            // Returning false tells the caller to play the video itself.
            checker.setSmartPlayOptions(smartPlayOptions);
            DeviceInstance device = checker.precheckTargetDevice();
            if (device == DeviceInstance.getLocalDevice()) {
                // Log the event
                MetricsAdapter.newMobileView(video, null, true);

                Logger.i(LOG_TAG, "Cannot SmartPlay so short-cutting to play on phone");
                return false;
            }
        }

        final VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(video);

        // Held in a field so this singleton keeps the callback reachable while the fetch runs. A
        // newer SmartPlay call replaces it. The callback holds the caller's inputs only weakly.
        mSmartPlayMetadataCallback = new MetadataCallback(context, video, videoInfo, offset, mSmartPlayAdapter,
                smartPlayOptions, null);

        // A true return only means the fetch has started. This path passes no request, so a
        // failure falls back to the ISmartPlayAdapter.
        videoInfo.fetchMetadata(mSmartPlayMetadataCallback);

        return true;
    }

    /**
     * SmartPlay request here is not the legacy request but the new request
     * @param context
     * @param request
     */
    public void smartPlay(@NonNull Context context, @NonNull BelsarioRequest request) {
        Logger.v(LOG_TAG, "New SmartPlay API called with nil smartPlayOptions, creating default options");
        smartPlay(context, request, new SmartPlayOptions());
    }

    /**
     *  Starts SmartPlay for the given request. SmartPlayOptions tells whether the call
     *  comes from a smart notification.
     * @param context Activity context
     * @param request BelsarioRequest which contains the callback, phone play etc
     * @param smartPlayOptions additional param to check if its smart notification
     */
    public void smartPlay(@NonNull Context context, @NonNull BelsarioRequest request,
                          @NonNull SmartPlayOptions smartPlayOptions) {
        Logger.i(LOG_TAG, "New SmartPlay API called isFromSmartNotification = " +
                smartPlayOptions.isFromSmartNotification);

        // Metrics are logged here because this path returns before SmartPlayChecker runs.
        if (null == context || !(context instanceof Activity) ) {
            Log.e("VZBSDK", "API USAGE ERROR - smartPlay API cannot be called without an activity context reference.");

            // NOTE: Log this here because we will not make it down to SmartPlayChecker
            MetricsAdapter.newMobileView(request.getAppVideo(), smartPlayOptions, true);

            // Call this method so that the application can play on phone
            playVideoOnPhone(request, new BelsarioStatus(BelsarioStatus.GENERIC));
            return;
        }

        // Each early exit passes its own status value through to the request callback.
        if (null == mSmartPlayAdapter) {
            Log.e("VZBSDK", "API USAGE ERROR - smartPlay API called without initializing the Belsario SDK. Please ensure Belsario's init method is called correctly with SmartPlayAdapter");

            // Call this method so that the application can play on phone
            playVideoOnPhone(request, new BelsarioStatus(BelsarioStatus.SDK_NOT_INITIALIZED));
            return;
        }

        // Safe to dereference: init sets belsarioOptions together with mSmartPlayAdapter, which was
        // checked just above.
        boolean isUiWaiterEnabled = BelsarioContext
                .getInstance()
                .getBelsarioOptions()
                .isUIWorkflowConfigFetchWaiterEnabled();

        // While inactive, only a smart notification with the config fetch waiter enabled
        // continues. Everything else plays on the phone.
        if (!isSDKActive()) {

            // A smart notification may go on while the config fetch waiter is enabled
            if (!(smartPlayOptions.isFromSmartNotification && isUiWaiterEnabled)) {
                Logger.d(LOG_TAG, "VZBSDK: SMARTPLAY - invoked while SDK is inactive");

                // Call this method so that the application can play on phone
                playVideoOnPhone(request, new BelsarioStatus(BelsarioStatus.CONFIG_FORCES_TO_PLAY_ON_PHONE));
                return;
            }
        }

        // Perform pre-checks
        // - Check if SmartPlay should be run on phone if no LRS
        // Check if SmartPlay will play it on phone, in which case, it's equivalent
        // to app playing video
        SmartPlayChecker checker = new SmartPlayChecker();
        checker.setSmartPlayOptions(smartPlayOptions);

        DeviceInstance device = checker.precheckTargetDevice();
        // Identity comparison against the shared local device instance.
        if (device == DeviceInstance.getLocalDevice()) {
            // Log the event
            MetricsAdapter.newMobileView(request.getAppVideo(), smartPlayOptions, true);

            Logger.i(LOG_TAG, "Cannot SmartPlay so short-cutting to play on phone");
            playVideoOnPhone(request, new BelsarioStatus(BelsarioStatus.CONFIG_FORCES_TO_PLAY_ON_PHONE));
            return;
        }

        final VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(request.getAppVideo());

        mSmartPlayMetadataCallback = new MetadataCallback(context, request.getAppVideo(), videoInfo,
                request.getStartPosition(), mSmartPlayAdapter, smartPlayOptions, request);

        // Results arrive through MetadataCallback. Failure plays on the phone with the request
        // callback taking priority.
        videoInfo.fetchMetadata(mSmartPlayMetadataCallback);
    }

    private void playVideoOnPhone(@NonNull BelsarioRequest request, @NonNull BelsarioStatus status) {
        playVideoOnPhone(request, status, null);
    }

    /**
     * This method invokes the playOnPhone method provided in BelsarioRequest object related callback.
     * This callback supports BelsarioRequest call.
     *
     * @param request
     * @param status
     * @param lastVideoStatus
     */
    private void playVideoOnPhone(@NonNull BelsarioRequest request,
                                  @NonNull BelsarioStatus status,
                                  @Nullable VideoStatus lastVideoStatus) {
        // Inform the app to play on phone
        if (null != request && null != request.getCallback()) {
            // A null request or callback is only logged, and the app is not told to play.
            Logger.d(LOG_TAG, "Invoking playOnPhone callback in request");
            request.getCallback().doPlayOnPhone(status);
        } else {
            Logger.d(LOG_TAG, "Not Invoking playOnPhone as request callback is null");
        }
    }

    /**
     * This method invokes the playOnPhone method provided in ISmartplayAdapter object and supports
     * SDK call.
     *
     * @param context
     * @param appVideoObject
     * @param requestedStartPosition
     * @param shouldAutoPlay
     * @param lastVideoStatus
     */
    private void playVideoOnPhone(@Nullable Context context,
                                  @NonNull Object appVideoObject,
                                  long requestedStartPosition,
                                  boolean shouldAutoPlay,
                                  @Nullable VideoStatus lastVideoStatus) {
        // Inform the app to play on phone
        if (null != mSmartPlayAdapter && null != context) {
            // Needs both the adapter and a context. Otherwise this is only logged.
            Logger.d(LOG_TAG, "Invoking playOnPhone callback in smartPlayAdapter");
            mSmartPlayAdapter.playOnLocalDevice(context, appVideoObject, requestedStartPosition, shouldAutoPlay, lastVideoStatus);
        } else {
            Logger.d(LOG_TAG, "Not Invoking playOnPhone callback in smartPlayAdapter as mSmartPlayAdapter or context is null");
        }
    }

    /**
     * This method invokes the playOnPhone method provided in BelsarioRequest object or
     * ISmartPlayAdapter object.
     *
     * @param context
     * @param appVideoObject
     * @param requestedStartPosition
     * @param shouldAutoPlay
     * @param status
     * @param lastVideoStatus
     */
    public void playVideoOnPhone(@Nullable Context context,
                                 @NonNull Object appVideoObject,
                                 long requestedStartPosition,
                                 boolean shouldAutoPlay,
                                 @NonNull BelsarioStatus status,
                                 @Nullable VideoStatus lastVideoStatus) {
        // A callback on the last workflow state's SmartPlay request takes priority over the
        // adapter arguments passed here. A request-based SmartPlay therefore still reaches its own
        // callback.
        UIWorkflowState workflowState = BelsarioUi.getWorkflowManager().getLastWorkflowState();

        if (null != workflowState && null != workflowState.getSmartPlayRequest() &&
                null != workflowState.getSmartPlayRequest().getCallback()) {
            playVideoOnPhone(workflowState.getSmartPlayRequest(), status, lastVideoStatus);
        } else {
            playVideoOnPhone(context, appVideoObject, requestedStartPosition, shouldAutoPlay, lastVideoStatus);
        }
    }

    /**
     * The VideoInfo and SmartPlayOptions are also held strongly, since nothing else keeps them alive
     * while the fetch runs. The other inputs except startPosition are held only through a
     * WeakReference, so they may be null by the time the fetch completes. Each handler checks what
     * it needs and quietly skips what it cannot do.
     */
    private static class MetadataCallback implements ICommandCallback<VideoMetadata> {

        @NonNull WeakReference<Context> contextWeakReference;

        @NonNull WeakReference<Object> appVideoWeakReference;

        @NonNull WeakReference<VideoInfo> videoInfoWeakReference;

        @NonNull WeakReference<ISmartPlayAdapter> smartPlayAdapterWeakReference;

        @NonNull WeakReference<SmartPlayOptions> smartPlayOptionsWeakReference;

        @NonNull WeakReference<BelsarioRequest> requestWeakReference;

        long startPosition;

        private final VideoInfo heldVideoInfo;

        private final SmartPlayOptions heldSmartPlayOptions;

        MetadataCallback(@NonNull final Context context,
                         @NonNull final Object appVideo,
                         @NonNull final VideoInfo videoInfo,
                         final long startPosition,
                         @NonNull final ISmartPlayAdapter smartPlayAdapter,
                         @NonNull final SmartPlayOptions smartPlayOptions,
                         @NonNull final BelsarioRequest request) {
            this.contextWeakReference = new WeakReference<>(context);
            this.appVideoWeakReference = new WeakReference<>(appVideo);
            this.videoInfoWeakReference = new WeakReference<>(videoInfo);
            this.heldVideoInfo = videoInfo;
            this.heldSmartPlayOptions = smartPlayOptions;
            this.startPosition = startPosition;
            this.smartPlayAdapterWeakReference = new WeakReference<>(smartPlayAdapter);
            this.smartPlayOptionsWeakReference = new WeakReference<>(smartPlayOptions);
            this.requestWeakReference = new WeakReference<>(request);
        }

        @Override
        public void onSuccess(VideoMetadata videoMetadata) {
            final Context context = contextWeakReference.get();
            final VideoInfo videoInfo = videoInfoWeakReference.get();
            final BelsarioRequest request = requestWeakReference.get();
            final SmartPlayOptions smartPlayOptions = smartPlayOptionsWeakReference.get();
            final ISmartPlayAdapter smartPlayAdapter = smartPlayAdapterWeakReference.get();
            final Object appVideo = appVideoWeakReference.get();

            // Reconnection is checked again when metadata arrives, since it may have started after
            // smartPlay passed its pre-checks.
            if (CurrentDeviceModelFactory.getInstance().isReconnectionInProgress()) {
                Logger.i(LOG_TAG, "SmartPlay invoked while reconnection is in progress");

                BelsarioStatus status = new BelsarioStatus(BelsarioStatus.GENERIC);

                // Log the event
                MetricsAdapter.newMobileView(videoInfo, smartPlayOptions, true);

                invokePlayOnPhone(context, appVideo, smartPlayAdapter, request, status);
                return;
            }

            final UiWorkflowManager workflowManager = BelsarioUi.getWorkflowManager();
            // Get last created entry point manager
            EntryPointManager entryPointManager = workflowManager.getLastCreatedEntryPointManager();

            // The SmartHelp check only applies while a session manager exists and is not
            // connected. When connected, SmartPlay goes ahead even if SmartHelp is running.
            if (null != sInstance.mBelsarioSessionManager && !sInstance.mBelsarioSessionManager.isConnected()) {

                // Play on phone while a SmartHelp entry point is in progress
                if (null != entryPointManager &&
                        entryPointManager.getWorkflowState().getEntryPoint() == EntryPointManager.EntryPoint.SMART_HELP &&
                        entryPointManager.isStateStartedOrPausedOrStopped()) {
                    Logger.i(LOG_TAG, "SmartPlay invoked while smart help entry point is in progress");

                    BelsarioStatus status = new BelsarioStatus(BelsarioStatus.GENERIC);

                    // Log the event
                    MetricsAdapter.newMobileView(videoInfo, smartPlayOptions, true);

                    invokePlayOnPhone(context, appVideo, smartPlayAdapter, request, status);
                    return;
                }
            }

            // Without a context or VideoInfo, the metadata is dropped and neither SmartPlay nor
            // play-on-phone is triggered.
            if (null != context && null != videoInfo) {
                videoInfo.setMetadata(videoMetadata);

                // The metadata and requested video are recorded before the entry point starts, so
                // the SmartPlay flow can read them.
                CurrentVideoModel.getInstance().setRequestedVideo(videoInfo, startPosition);

                // Start SmartPlay with this metadata
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
                    epm.smartPlay(activity, request, smartPlayOptions);
                } else {
                    Logger.w(LOG_TAG, "SmartPlay not invoked as context is not an instance of Activity");
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            final Context context = contextWeakReference.get();
            final Object appVideo = appVideoWeakReference.get();
            final VideoInfo videoInfo = videoInfoWeakReference.get();
            final ISmartPlayAdapter smartPlayAdapter = smartPlayAdapterWeakReference.get();
            final BelsarioRequest request = requestWeakReference.get();
            // Every metadata failure falls back to playing on the phone.
            Logger.d(LOG_TAG, String.format("Got error while trying to fetch metadata for %s. Failing over to playing on phone.", videoInfo));

            BelsarioStatus status = new BelsarioStatus(BelsarioStatus.FAILED_TO_RESOLVE_METADATA);

            invokePlayOnPhone(context, appVideo, smartPlayAdapter, request, status);
        }

        private void invokePlayOnPhone(Context context,
                                       Object appVideo,
                                       ISmartPlayAdapter smartPlayAdapter,
                                       BelsarioRequest request,
                                       BelsarioStatus status) {
            // The request callback wins when present. Otherwise the adapter route needs context,
            // video and adapter all still reachable. If neither holds, nobody is told to play on
            // the phone.
            if (null != request && null != request.getCallback()) {
                getInstance().playVideoOnPhone(request, status);
            } else if (null != context && null != appVideo && null != smartPlayAdapter) {
                // This path always auto-plays from the captured start position. It sends no status
                // and no last video status to the adapter.
                BelsarioContext.getInstance().playVideoOnPhone(context, appVideo, startPosition, true, null);
            }
        }
    }

    @Nullable
    public HomeDiscovery getHomeDiscovery() {
        return mHomeDiscovery;
    }

    @Nullable
    public BelsarioSessionManager getSessionManager() {
        return mBelsarioSessionManager;
    }

    public enum BelsarioSDKMode {
        ACTIVE,
        INACTIVE,
        WAITING_FOR_WIFI
    }

    /**
     * Starts INACTIVE until the network state is first applied in init.
     */
    private BelsarioSDKMode mSDKMode = BelsarioSDKMode.INACTIVE;

    /**
     * Changes the mode without notifying listeners or sending the broadcast.
     */
    public void setSDKMode(BelsarioSDKMode sdkMode) {
        mSDKMode = sdkMode;
    }

    public boolean isSDKActive() {
        // WAITING_FOR_WIFI counts as not active.
        return mSDKMode == BelsarioSDKMode.ACTIVE;
    }

    // ------------------------------------------------------------------------
    // Wifi Connectivity Listener
    // ------------------------------------------------------------------------
    private void registerWifiConnectivityReceiver() {
        Environment.addNetworkChangeCallback(mNetworkChangeCallback);
    }

    private INetworkManager.NetworkChangeCallback mNetworkChangeCallback = new INetworkManager.NetworkChangeCallback() {
        @Override
        public void onNetworkInfoChange(@NonNull NetworkInfo networkInfo) {

            Logger.d(LOG_TAG, "NetworkInfo Changed: " + networkInfo);

            // A connected event always tears down first, so listeners get a failure notice before
            // the new config fetch reports its result. Every change to a connected network starts
            // a fresh fetch.
            if (networkInfo.isConnectedToLocalNetwork()) {
                // Reset the previous state before initializing for the new network
                uninitOnWifiDisconnected();
                initOnWifiConnected(networkInfo);
            } else {
                uninitOnWifiDisconnected();
            }
        }
    };
    private CastIconProxy mCastIconProxy;

    // ------------------------------------------------------------------------
    // On Local Network Connected
    // ------------------------------------------------------------------------

    private void initOnWifiConnected(NetworkInfo networkInfo) {
        // Used in onSuccess to measure how long the config fetch took. It is reset to -1 on
        // disconnect.
        mWifiInitTime = System.currentTimeMillis();

        Logger.i(LOG_TAG, "onWifiConnected network=" + networkInfo);

        Logger.i(LOG_TAG, "onWifiConnected to DiscoveryManager");
        DiscoveryManager.getInstance().onWifiConnected();

        Logger.d(LOG_TAG, "Fetching config ...");
        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode data) {
                if (-1 == mWifiInitTime) {
                    Logger.d(LOG_TAG, "Config fetched while wifi is disconnected; ignoring");
                    return;
                }
                mSDKActiveTime = System.currentTimeMillis();

                // For example, a Wi-Fi init at 1000 ms and a success at 1250 ms log 250 ms.
                long timeTakenToFetchConfigms = mSDKActiveTime - BelsarioContext.this.mWifiInitTime;
                Logger.d(LOG_TAG, "Successfully fetched config in time (ms) = " + timeTakenToFetchConfigms);

                // Set SDK mode to active
                mSDKMode = BelsarioSDKMode.ACTIVE;

                // Set the previous config status in BelsarioStorage
                BelsarioStorage.setPrevConfigStatus(true);

                Logger.i(LOG_TAG, "STARTING MetricsAdapter ...");
                BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().initPostConfig(ConfigManager.getInstance());

                MetricsAdapter.enable();

                Logger.i(LOG_TAG, "Config fetched to DiscoveryManager");
                DiscoveryManager.getInstance().onConfigFetchSuccess();

                // Any previous tester is stopped first, so at most one SenderTestManager runs
                // across repeated fetches.
                if (null != mSenderTestManager) {
                    mSenderTestManager.stop();
                    mSenderTestManager = null;
                }

                if (ConfigManager.getInstance().isInTestMode()) {
                    mSenderTestManager = new SenderTestManager();
                    mSenderTestManager.start();
                }

                // Listeners are notified last, so by the time they run the mode is already ACTIVE
                // and metrics are enabled.
                notifySdkModeChanged(true);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "FAILED FETCHING config!");

                // Set SDK mode to inactive
                mSDKMode = BelsarioSDKMode.INACTIVE;
                // -1 marks that there is no current active time, matching the initial value.
                mSDKActiveTime = -1;

                // Set the previous config status in BelsarioStorage
                BelsarioStorage.setPrevConfigStatus(false);

                Logger.d(LOG_TAG, "Clearing device manager ...");
                DiscoveryManager.getInstance().onConfigFetchFailure();

                notifySdkModeChanged(false);
            }
        });

        // Started right after the config request is issued and independent of its result.
        ConfigManager.getInstance().fetchIPv6Address();
    }

    // ------------------------------------------------------------------------
    // On Local Network disconnected
    // ------------------------------------------------------------------------

    private void uninitOnWifiDisconnected() {
        mWifiInitTime = -1;

        Logger.d(LOG_TAG, "Uninit on wifi disconnected");

        // Check if config was successfully fetched in the past
        if (BelsarioStorage.getPrevConfigStatus()) {
            // A past successful fetch leaves the SDK WAITING_FOR_WIFI rather than INACTIVE. Both
            // modes make isSDKActive return false.
            mSDKMode = BelsarioSDKMode.WAITING_FOR_WIFI;
        } else {
            mSDKMode = BelsarioSDKMode.INACTIVE;
        }

        Logger.d(LOG_TAG, "Clearing device manager ...");
        DiscoveryManager.getInstance().onWifiDisconnected();

        Logger.d(LOG_TAG, "Disabling metrics ...");
        MetricsAdapter.disable();

        // Listeners get a failure on every disconnect or network switch, even when the SDK was
        // already inactive.
        notifySdkModeChanged(false);
    }

    public void addConfigFetchListener(ICommandCallback<Boolean> callback) {
        // Set semantics ignore a duplicate registration. Copy-on-write lets listeners remove
        // themselves during notification while the loop reads a snapshot.
        mConfigFetchListeners.add(callback);
    }

    public void removeConfigFetchLister(ICommandCallback<Boolean> callback) {
        mConfigFetchListeners.remove(callback);
    }

    /**
     * Callbacks run on the caller's thread, then a broadcast with no extras follows. This relies
     * on mContext having been set by init.
     */
    private void notifySdkModeChanged(boolean fetchedSuccessfully) {
        if (fetchedSuccessfully) {
            Logger.i(LOG_TAG, "BELSARIO SDK ENABLED. Notifying all listeners.");
            for (ICommandCallback<Boolean> callback: mConfigFetchListeners) {
                callback.onSuccess(true);
            }
        } else {
            Logger.w(LOG_TAG, "BELSARIO SDK DISABLED. Notifying all listeners.");
            for (ICommandCallback<Boolean> callback: mConfigFetchListeners) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "SDK Mode disabled"));
            }
        }

        LocalBroadcastManager
                .getInstance(mContext)
                .sendBroadcast(new Intent("tv.belsario.action.SDK_MODE_CHANGED"));
    }

    /**
     * Add a Json Object with custom attributes that you would like to add to your reporting.
     *
     * This is same as {@link BelsarioContext#addCustomEventAttributes(JSONObject)}
     *
     */
    @Deprecated
    public void setCustomMetricsAttributes(JSONObject customAttributes) {
        addCustomEventAttributes(customAttributes);
    }

    /**
     * Add a Json Object with custom attributes that you would like to add to your reporting.
     */
    public void addCustomEventAttributes(JSONObject customAttributes) {
        if(null != customAttributes) {
            BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().addCustomAttributes(customAttributes);
        }
    }

    public BelsarioAnalyticsManager getAnalyticsManager() {
        return mBelsarioAnalyticsManager;
    }

    public BelsarioPluginManager getPluginManager() {
        if (null == mBelsarioPluginManager) {
            mBelsarioPluginManager = new BelsarioPluginManagerImpl(mContext);
        }
        return mBelsarioPluginManager;
    }

    @Deprecated
    public CastIconProxy getCastIconProxy() {
        return mCastIconProxy;
    }

    // ------------------------------------------------------------------------
    // Logging
    // ------------------------------------------------------------------------

    private void setInitLogLevel() {
        // Only VERBOSE survives init. Any other level set beforehand, including INFO from
        // enableLogging, is replaced with NONE.
        if (Logger.getLogLevel() != Logger.TYPE.VERBOSE) {
            disableLogging();
        }
    }

    /**
     * Sets the log level to NONE.
     */
    public void disableLogging() {
        Logger.setLogLevel(Logger.TYPE.NONE);
    }

    /**
     * Sets the log level to INFO.
     */
    public void enableLogging() {
        Logger.setLogLevel(Logger.TYPE.INFO);
    }

    /**
     * Sets the log level to VERBOSE.
     */
    public void enableVerboseLogging() {
        Logger.setLogLevel(Logger.TYPE.VERBOSE);
    }

    public void setContext(Context context) {
        // Replaces the context set by init with whatever is passed, with no conversion to the
        // application context.
        mContext = context;
    }

    public void enableUiTesting() {
        mIsInTestMode = true;
    }

    public void disableUiTesting() {
        mIsInTestMode = false;
    }

    public boolean isInTestMode() {
        return mIsInTestMode;
    }

    public void shouldUseCloudConfigForAllowedDevicesFilter(boolean shouldEnable) {
        mShouldUseCloudConfigForAllowedDevicesFilter = shouldEnable;
    }

    public boolean shouldUseCloudConfigForAllowedDevicesFilter() {
        return mShouldUseCloudConfigForAllowedDevicesFilter;
    }

    public void setTheme(@StyleRes int theme) {
        mTheme = theme;
    }

    /**
     * Package-private so only this package reads the theme.
     */
    @StyleRes
    int getTheme() {
        return mTheme;
    }

    public void enableTestDevices(String... args) {
        TestDeviceScanner.getInstance().allowDevices(args);
    }

    // This method is only used for unit testing
    @VisibleForTesting
    public void setIsSDKInitialized(boolean isSDKInitialized) {
        // Setting this to false allows init to run again.
        mIsSDKInitialized = isSDKInitialized;
    }
}
