// The SDK's cloud config: fetched for the host's app id from the config service (production,
// staging, or a proxy host such as the local stand-in cloud), kept in memory, and read by the
// rest of the SDK (SDK mode, feature switches, screen device configs, UI and smart-handoff config).
//
// GET <base URL>/v1/config/<app id> answers this JSON (every key but data.items is optional):
// {
//   "data": { "items": [ {                       // an array whose first element is the config
//                                                 // item (an object in place of the array works too)
//     "sdkMode": "ACTIVE" | "INACTIVE",           // INACTIVE turns the SDK off; default ACTIVE
//     "testMode": false,                          // true starts the sender tester
//     "discoveryModule": {
//       "scanners": { "shouldAcceptAllSearchTargets": false, "shouldSearchForWAN": false,
//                     "shouldSearchForWIFI": false, "ssdp": { "shouldQueryECP": true },
//                     "googleCast": { "shouldFilterGooglecastOfVizioSmartcast": true,
//                                     "vizioSmartcastFilters": [ <filter> ],
//                                     "shouldFilterGooglecastOfLGWebOS": true,
//                                     "lgWebOSFilters": [ <filter> ] } },
//       "cache": { "wanServicesLimit": 10, "wifiServicesLimit": 10 } },
//     "metricsParams": { "deviceDiscoveredEventLimit": 3 },
//     "screenDevices": {                          // the allowed device types, by config name
//       "<config name, e.g. roku>": <screen device> },
//     "uiConfig": { "cardConfig": { "<card>": { "<text key>": "..." } },
//                   "flowConfig": { "<flow>": { "<switch key>": true } } },   // see UICardConfig, UIFlowConfig
//     "smartHandoff": { "isEnabled": true,
//                       "uiConfig": { "cardConfig": { "deviceSelectionConfig": { "title", "subtitle",
//                                                       "noDevicesTitle", "noDevicesSubtitle" },
//                                                     "deviceStatusConfig": { "launchingText",
//                                                       "launchedText", "nowPlayingText" },
//                                                     "appInstallConfig": { "successConfig": { "title", "subtitle" } } },
//                                     "flowConfig": { "installedStatusAutoDismissTimeoutSeconds",
//                                                     "launchedStatusAutoDismissTimeoutSeconds",
//                                                     "deepLinkedStatusAutoDismissTimeoutSeconds" } },
//                       "campaigns": [ { "id", "rank",
//                                        "creativeConfig": { "title", "subtitle", "imageUrl",
//                                          "videoConfig": { "deeplink", "title", "imageUrl" } },
//                                        "targetApp": { "appName", "appId", "appIconUrl", "appLogoUrl",
//                                          "targetedDevices": [ <screen device> + "deviceType": "<config name>" ],
//                                          "syncInfo": { "pubnubChannelKeys": { "pubKey", "subKey", "encryptionKey" } } },
//                                        "targetingConfig": { "startTime" (epoch ms), "endTime", "minimumGapInDays" } } ] }
//   } ] }
// }
// <screen device> = { "appName", "dialName", "appStoreId", "packageName", "appType" ("full" = LG
//   full app), "targetAppType": "RECEIVER" | "RECEIVER_WITH_APPLETS", "targetAppId",
//   "appStatusMethod", "appWakeupMethod", "launchDisabledErrorMessage", "priority": 0,
//   "filters": [ <filter> ], "mutuallyExclusiveFilters": [ [ <filter> ] ],
//   "syncInfo": { "method" }, "featuresInfo": { "isCCEnabled", "isAudioTrackEnabled",
//   "isLiveAudioTrackEnabled" }, "controllerInfo": { "canLaunchApp", "canLaunchAppStore",
//   "shouldVerifyAppLaunch", "appLaunchVerificationMaxAttempts",
//   "postAppStoreLaunchWaitTimeInMilliseconds" } }
// <filter> = { "property": "manufacturer" | "friendlyName" | "modelName" | "modelNumber" | ..., "matcher": "<regex>" }
// The service may name the caller's address in the response header X-Client-IP (the external
// IPv4 address reported in metrics). Metrics events go to <base URL>/metrics.
package tv.belsario.config.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.config.api.smartHandoff.SmartHandoffConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;

public class ConfigManager {

    private static final String LOG_TAG = "ConfigManager";

    public static final String PRODUCTION_BASE_URL = "https://config.belsario.tv";
    public static final String STAGING_BASE_URL = "https://config-staging.belsario.tv";
    public static final String CONFIG_PATH = "/v1/config/";
    public static final String METRICS_PATH = "/metrics";
    public static final String CLIENT_IP_HEADER = "X-Client-IP";

    private static ConfigManager sInstance;

    private String mAppId;
    private String mBaseUrl;
    private boolean mIsInTestMode;
    private boolean mForceActiveMode;

    private volatile ConfigMode mConfigMode = ConfigMode.CONFIG_FETCH_NOT_STARTED_MODE;
    private volatile SDKMode mSdkMode = SDKMode.INACTIVE;
    /** The config of the last successful fetch; null when there is none. */
    @Nullable private volatile LoadedConfig mConfig;
    @Nullable private volatile String mIPv6Address;
    private long mFetchStartTimeMillis;
    /** Numbers the fetches; only the answer of the latest one is taken. */
    private int mFetchNumber;
    /** Callbacks of fetchConfigInfo calls waiting for the running fetch. */
    private final List<ICommandCallback<SDKMode>> mPendingFetchCallbacks = new ArrayList<>();
    private final List<ICommandCallback<SDKMode>> mConfigFetchCallbacks = new CopyOnWriteArrayList<>();

    public static synchronized ConfigManager getInstance() {
        if (null == sInstance) {
            sInstance = new ConfigManager();
        }
        return sInstance;
    }

    /**
     * Keeps the settings for later fetches and drops any config loaded before; nothing is fetched.
     * isInTestMode turns the test mode on whatever the config says; forceActiveMode keeps the SDK
     * active even when the config says "sdkMode": "INACTIVE". With PROXY_HOST the service is
     * proxyHost ("127.0.0.1:8080" means http://127.0.0.1:8080; a URL with a scheme is used as is).
     */
    public synchronized void initWithoutFetch(@NonNull Context context, @NonNull String appId,
                                              boolean isInTestMode, boolean forceActiveMode,
                                              @NonNull URLMode urlMode, @Nullable String proxyHost) {
        IDUtils.init(context);
        mAppId = appId;
        mIsInTestMode = isInTestMode;
        mForceActiveMode = forceActiveMode;
        if (urlMode == URLMode.PROXY_HOST && !TextUtils.isEmpty(proxyHost)) {
            mBaseUrl = proxyHost.contains("://") ? proxyHost : "http://" + proxyHost;
        } else {
            mBaseUrl = (urlMode == URLMode.STAGING) ? STAGING_BASE_URL : PRODUCTION_BASE_URL;
        }
        if (mBaseUrl.endsWith("/")) {
            mBaseUrl = mBaseUrl.substring(0, mBaseUrl.length() - 1);
        }
        // An answer to a fetch started before this call is not taken; its waiting callbacks fail.
        mFetchNumber++;
        List<ICommandCallback<SDKMode>> dropped = new ArrayList<>(mPendingFetchCallbacks);
        mPendingFetchCallbacks.clear();
        mConfig = null;
        mSdkMode = SDKMode.INACTIVE;
        mConfigMode = ConfigMode.CONFIG_FETCH_NOT_STARTED_MODE;
        Logger.i(LOG_TAG, "Config service " + mBaseUrl + " for app " + appId);
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ICommandCallback<SDKMode> callback : dropped) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Config reinitialized"));
                }
            }
        });
    }

    /**
     * Fetches the config. The callback, then every added fetch callback, gets onSuccess(ACTIVE)
     * once the config is loaded, or onFailure when the service cannot be reached, answers with an
     * error status, answers no config JSON, or its config turns the SDK off; the SDK is then
     * INACTIVE and no config is kept. A call while a fetch runs starts a new one whose answer
     * both callers get. Callbacks run on the main thread.
     */
    public void fetchConfigInfo(@Nullable ICommandCallback<SDKMode> callback) {
        final int fetchNumber;
        final String url;
        synchronized (this) {
            if (null == mAppId) {
                Logger.w(LOG_TAG, "fetchConfigInfo before initWithoutFetch");
                if (null != callback) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Config not initialized"));
                }
                return;
            }
            if (null != callback) {
                mPendingFetchCallbacks.add(callback);
            }
            fetchNumber = ++mFetchNumber;
            mConfigMode = ConfigMode.CONFIG_FETCH_IN_PROGRESS_MODE;
            mFetchStartTimeMillis = System.currentTimeMillis();
            url = mBaseUrl + CONFIG_PATH + Uri.encode(mAppId);
        }
        Logger.d(LOG_TAG, "Fetching config from " + url);
        AsyncHttp.getInstance().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isLatestFetch(fetchNumber)) return;
                LoadedConfig config;
                try {
                    String text = (null != responseBody) ? new String(responseBody, StandardCharsets.UTF_8) : "";
                    JSONObject json = new JSONObject(text);
                    config = new LoadedConfig(json, findHeader(headers, CLIENT_IP_HEADER));
                } catch (JSONException e) {
                    finishFetch(fetchNumber, null, BelsarioError.newError("JSON_ERROR", "Bad config JSON: " + e.getMessage()));
                    return;
                }
                if (config.mIsSdkDisabled && !mForceActiveMode) {
                    finishFetch(fetchNumber, null, BelsarioError.newError("GENERIC_ERROR", "SDK disabled by config"));
                    return;
                }
                finishFetch(fetchNumber, config, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isLatestFetch(fetchNumber)) return;
                finishFetch(fetchNumber, null, BelsarioError.newError("COMMAND_FAILED",
                        "Config fetch failed (status " + statusCode + "): " + error));
            }
        });
    }

    private synchronized boolean isLatestFetch(int fetchNumber) {
        if (fetchNumber != mFetchNumber) {
            Logger.d(LOG_TAG, "Ignoring the answer of an earlier config fetch");
            return false;
        }
        return true;
    }

    /**
     * Keeps config (or drops the config on error) and tells the waiting and added callbacks.
     */
    private void finishFetch(int fetchNumber, @Nullable LoadedConfig config, @Nullable BelsarioError error) {
        List<ICommandCallback<SDKMode>> callbacks;
        synchronized (this) {
            if (fetchNumber != mFetchNumber) return;
            mConfig = config;
            mSdkMode = (null != config) ? SDKMode.ACTIVE : SDKMode.INACTIVE;
            mConfigMode = (null != config) ? ConfigMode.CONFIG_SERVICE_MODE : ConfigMode.NO_CONFIG_MODE;
            callbacks = new ArrayList<>(mPendingFetchCallbacks);
            mPendingFetchCallbacks.clear();
        }
        callbacks.addAll(mConfigFetchCallbacks);
        if (null == error) {
            Logger.i(LOG_TAG, "Config fetched: " + config.mDevices.size() + " screen device types");
            for (ICommandCallback<SDKMode> callback : callbacks) {
                callback.onSuccess(SDKMode.ACTIVE);
            }
        } else {
            Logger.w(LOG_TAG, "No config: " + error);
            for (ICommandCallback<SDKMode> callback : callbacks) {
                callback.onFailure(error);
            }
        }
    }

    @Nullable
    private static String findHeader(@Nullable Header[] headers, @NonNull String name) {
        if (null != headers) {
            for (Header header : headers) {
                if (name.equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Told of the result of every later fetch, until removed.
     */
    public void addConfigFetchCallback(@NonNull ICommandCallback<SDKMode> callback) {
        if (!mConfigFetchCallbacks.contains(callback)) {
            mConfigFetchCallbacks.add(callback);
        }
    }

    public void removeConfigFetchCallback(@NonNull ICommandCallback<SDKMode> callback) {
        mConfigFetchCallbacks.remove(callback);
    }

    @NonNull
    public ConfigMode getConfigMode() {
        return mConfigMode;
    }

    @NonNull
    public SDKMode getSdkMode() {
        return mSdkMode;
    }

    public boolean isActiveMode() {
        return mSdkMode == SDKMode.ACTIVE;
    }

    public synchronized long timeSinceConfigFetchStartedInSeconds() {
        return (System.currentTimeMillis() - mFetchStartTimeMillis) / 1000;
    }

    /**
     * The whole fetched JSON document (read with absolute paths, "data.items...."), or an empty
     * object while no config is loaded.
     */
    @NonNull
    public JSONObject getJson() {
        LoadedConfig config = mConfig;
        return (null != config) ? config.mJson : new JSONObject();
    }

    /**
     * The boolean at a dotted path of the config item (e.g. "discoveryModule.scanners.shouldSearchForWAN");
     * false when it is missing or no config is loaded.
     */
    public boolean getFeatureBooleanConfig(@NonNull String path) {
        LoadedConfig config = mConfig;
        return JSONReader.getBoolean(null != config ? config.mItem : null, path, false);
    }

    /**
     * The integer at a dotted path of the config item, or defaultValue.
     */
    public int getFeatureIntegerConfig(@NonNull String path, int defaultValue) {
        LoadedConfig config = mConfig;
        return JSONReader.getInteger(null != config ? config.mItem : null, path, defaultValue);
    }

    /**
     * The config of a device type by its config name, or null when the config has none for it
     * or no config is loaded.
     */
    @Nullable
    public ScreenDeviceConfig getScreenDeviceConfig(@Nullable String configName) {
        LoadedConfig config = mConfig;
        return (null != config && null != configName) ? config.mDevices.get(configName) : null;
    }

    /**
     * Config names of the device types the config has a screen device config for.
     */
    @NonNull
    public Set<String> getAllowedDeviceSet() throws ConfigDBException {
        return loadedConfig().mDevices.keySet();
    }

    @NonNull
    public UIConfig getUIConfig() throws ConfigDBException {
        return loadedConfig().mUIConfig;
    }

    @NonNull
    public SmartHandoffConfig smartHandoffConfig() throws ConfigDBException {
        return loadedConfig().mSmartHandoffConfig;
    }

    public boolean isInTestMode() {
        LoadedConfig config = mConfig;
        return mIsInTestMode || (null != config && config.mIsTestMode);
    }

    @NonNull
    public String getDeviceID() {
        return IDUtils.getMyDeviceID();
    }

    /**
     * The base URL metrics events are posted to: the config service's, plus METRICS_PATH.
     */
    @Nullable
    public synchronized String getMetricsUrl() {
        return (null != mBaseUrl) ? mBaseUrl + METRICS_PATH : null;
    }

    /**
     * This phone's address as the config service saw it on the last fetch.
     */
    @NonNull
    public String getExternalIPV4Address() throws ConfigDBException {
        String address = loadedConfig().mExternalIPv4Address;
        if (TextUtils.isEmpty(address)) {
            throw new ConfigDBException("External IPv4 address unknown");
        }
        return address;
    }

    /**
     * Looks up, in the background, a global IPv6 address of this phone's network interfaces.
     */
    public void fetchIPv6Address() {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                mIPv6Address = findGlobalIPv6Address();
                Logger.d(LOG_TAG, "IPv6 address: " + mIPv6Address);
            }
        });
    }

    @NonNull
    public String getIPv6Address() throws ConfigDBException {
        String address = mIPv6Address;
        if (null == address) {
            throw new ConfigDBException("IPv6 address unknown");
        }
        return address;
    }

    @Nullable
    private static String findGlobalIPv6Address() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Unique local addresses (fc00::/7) are private like site-local ones.
                    if (address instanceof Inet6Address && !address.isLinkLocalAddress()
                            && !address.isSiteLocalAddress() && !address.isLoopbackAddress()
                            && (address.getAddress()[0] & 0xfe) != 0xfc) {
                        String text = address.getHostAddress();
                        int zone = text.indexOf('%');
                        return (zone >= 0) ? text.substring(0, zone) : text;
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Network interfaces not readable: " + e);
        }
        return null;
    }

    @NonNull
    private LoadedConfig loadedConfig() throws ConfigDBException {
        LoadedConfig config = mConfig;
        if (null == config) {
            throw new ConfigDBException("No config loaded (mode " + mConfigMode + ")");
        }
        return config;
    }

    /**
     * One fetched config, parsed once.
     */
    private static final class LoadedConfig {
        @NonNull final JSONObject mJson;
        @NonNull final JSONObject mItem;
        @NonNull final Map<String, ScreenDeviceConfig> mDevices;
        @NonNull final UIConfig mUIConfig;
        @NonNull final SmartHandoffConfig mSmartHandoffConfig;
        @Nullable final String mExternalIPv4Address;
        final boolean mIsTestMode;
        final boolean mIsSdkDisabled;

        LoadedConfig(@NonNull JSONObject json, @Nullable String externalIPv4Address) throws JSONException {
            JSONObject data = json.getJSONObject("data");
            JSONObject item = data.optJSONObject("items");
            if (null == item) {
                item = data.getJSONArray("items").getJSONObject(0);
            }
            mJson = json;
            mItem = item;
            Map<String, ScreenDeviceConfig> devices = new HashMap<>();
            JSONObject screenDevices = item.optJSONObject("screenDevices");
            if (null != screenDevices) {
                for (Iterator<String> names = screenDevices.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONObject device = screenDevices.optJSONObject(name);
                    if (null != device) {
                        devices.put(name, new ScreenDeviceConfig(name, device));
                    }
                }
            }
            mDevices = Collections.unmodifiableMap(devices);
            mUIConfig = new UIConfig(item.optJSONObject("uiConfig"));
            JSONObject smartHandoff = item.optJSONObject("smartHandoff");
            mSmartHandoffConfig = new SmartHandoffConfig(null != smartHandoff ? smartHandoff : new JSONObject());
            mExternalIPv4Address = externalIPv4Address;
            mIsTestMode = JSONReadHelper.readBoolean(item, "testMode").getValueOrDefault(false);
            mIsSdkDisabled = SDKMode.INACTIVE.name().equals(JSONReadHelper.readString(item, "sdkMode").getValue());
        }
    }
}
