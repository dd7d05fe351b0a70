/*
 * Builds analytics events for device discovery, device selection, video views and workflow stages,
 * and sends them to an IMetrics sink. Each event is assembled by a fresh Builder. The Builder
 * starts with default, geo location and time zone properties, then adds screen-device, video, deep
 * link or campaign fields read from the static device cache, device model and video model. Both
 * constructors store those collaborators in static fields, so every instance and every Builder
 * share the most recently constructed ones. log() forwards an event only when mMetrics is non-null
 * and the instance is enabled; otherwise it writes a debug line and drops the event.
 */
package tv.belsario.metrics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import tv.belsario.api.VideoMetadata;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.core.VideoInfo;
import tv.belsario.environment.Environment;
import tv.belsario.metrics.MetricsProperties.Key;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffCampaign;
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.SmartHandoffConfigManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

import static tv.belsario.metrics.MetricsProperties.Key.*;

/*
    TIPS:
       - append() methods add attributes to the event properties.
       - append() methods support chaining so that you can append to a single properties object
         in multiple calls. For example:  appendSelectedScreenDevice().appendAllowedScreenDevicesList()
 */

public class MetricsAdapterObject {

    private static final String LOG_TAG = MetricsAdapterObject.class.getName();

    /**
     * These are static, so assigning them in either constructor replaces the values seen by every
     * instance and by every Builder, which reads them directly.
     */
    private static Context mContext;
    private static DeviceCache mDeviceCache = null;
    private static CurrentDeviceModel mDeviceModel;
    private static CurrentVideoModel mVideoModel;

    /**
     * This is the sink for built events and is package-visible so tests can inject one. While it
     * is null, log() drops every event.
     */
    @VisibleForTesting
    IMetrics mMetrics = null;
    /**
     * log() checks this gate when it sends. It is false after the public constructor until
     * enable() is called.
     */
    private boolean mEnabled = false;

    /**
     * Takes the sink from the shared BelsarioMetricsProvider and leaves mEnabled false, so nothing
     * is sent until enable() runs.
     */
    public MetricsAdapterObject(Context context, ConfigManager configManager, DeviceCache deviceCache, CurrentDeviceModel deviceModel, CurrentVideoModel videoModel) {
        mContext = context;
        mMetrics = BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics();
        mDeviceCache = deviceCache;
        mDeviceModel = deviceModel;
        mVideoModel = videoModel;
    }

    /**
     * Test constructor that injects the sink directly and starts enabled, so events are sent
     * without calling enable().
     */
    @VisibleForTesting
    MetricsAdapterObject(Context context, IMetrics metrics, DeviceCache deviceCache, CurrentDeviceModel deviceModel, CurrentVideoModel videoModel) {
        mEnabled = true;
        mContext = context;
        mMetrics = metrics;
        mDeviceCache = deviceCache;
        mDeviceModel = deviceModel;
        mVideoModel = videoModel;
    }

    /**
     * Applies to every event logged after this call, including device discovered events whose app
     * check finishes later.
     */
    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        mEnabled = false;
    }

    /***
     * Send a "VZB LINK RECEIVED" event
     */
    public void vzbLinkReceived(String guid, String source, String remoteSessionID, String referrer) {

        // Screen-device fields are read from the shared cache and model at call time. The deep
        // link values come last, so VIDEO_ID holds the link guid or UNKNOWN.
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendDeepLinkInfo(guid, source, remoteSessionID, referrer)
                .build();

        log(MetricsEvent.VZB_LINK_RECEIVED, metricsProperties);
    }


    /***
     * Send a "SDK ENTRY POINT" event
     */
    public void sdkEntry(VideoInfo videoInfo, EntryPointManager.EntryPoint entryPoint) {

        // appendEntryPoint runs first and also stores the entry point in the Builder's static
        // field. Every later event of any kind then carries it as SDK_ENTRY_POINT through
        // appendDefaults.
        MetricsProperties metricProperties = new Builder()
                .appendEntryPoint(entryPoint)
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(videoInfo)
                .build();

        log(MetricsEvent.SDK_ENTRY_POINT, metricProperties);
    }

    /***
     * Send a "DEVICE SELECTION CARD SHOWN" event
     */
    public void deviceSelectionCardShown() {

        // NOTE: At this point, there may not be a requested video because the session is re-used.
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();

        log(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN, metricsProperties);
    }

    /***
     * Send a "DEVICE SELECTED" event
     */
    public void deviceSelected() {
        // Delegates with a null campaign, so the event carries ALLOWED_SCREEN_DEVICES_LIST instead
        // of the handoff fields.
        deviceSelected(null);
    }

    /***
     * Send a "DEVICE SELECTED" event with the selected SmartHandoffCampaign
     */
    public void deviceSelected(@Nullable SmartHandoffCampaign campaign) {

        // NOTE: At this point, there may not be a requested video because the session is re-used.
        Builder builder = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendIsAllowedScreenDeviceAvailable()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo();

        // With a campaign, the campaign attributes and the campaign's own device list are added in
        // place of the allowed-device list. Without one, the allowed list is added as in the other
        // events.
        if(null != campaign) {
            builder.appendHandoffAttributes(campaign.getConfig());
            builder.appendHandoffDevicesList(campaign.getDevices());
        }
        else {
            builder.appendAllowedScreenDevicesList();
        }

        MetricsProperties metricsProperties = builder.build();

        log(MetricsEvent.DEVICE_SELECTED, metricsProperties);
    }

    /***
     * Send a generic "stage complete" event
     */
    public void logStage(MetricsEvent stage, long previousStageTime, long totalTime, MetricsProperties properties) {

        // Caller properties are merged after the standard device fields, and the two timings are
        // put last. Caller keys whose names are not Key constants are skipped by the merge.
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(properties)
                .append(PREVIOUS_STAGE_TIME, previousStageTime)
                .append(TOTAL_STAGE_TIME, totalTime)
                .build();

        log(stage, metricsProperties);
    }
    public void logStage(MetricsEvent stage, long previousStageTime, long totalTime) {
        // The null properties argument is a no-op in append(MetricsProperties), so only the
        // standard fields and timings are sent.
        logStage(stage, previousStageTime, totalTime, null);
    }

    /***
     * Send a "stage failure" event
     */
    public void logStageFailure(MetricsEvent stage, MetricsEvent failureStage, long failureStageTime, long totalTime, BelsarioError error) {
        // In the failure form, CANCELLATION_VALUE is the literal string NONE and FAILURE_VALUE
        // comes from the error.
        logStageCancelledOrFailure(stage, failureStage, failureStageTime, totalTime, "NONE", error);
    }

    public void logStageCancelled(MetricsEvent stage, MetricsEvent cancellationStage, long cancellationStageTime, long totalTime, String cancellationValue) {
        // In the cancellation form, the null error makes FAILURE_VALUE the NONE key, while
        // CANCELLATION_VALUE carries the caller's value.
        logStageCancelledOrFailure(stage, cancellationStage, cancellationStageTime, totalTime, cancellationValue, null);
    }

    /**
     * Shared body for both forms. The event is logged under the outer stage, and CURRENT_STAGE
     * records the stage where the cancellation or failure happened. For example,
     * logStageFailure(S, F, 120, 900, e) sends S with CURRENT_STAGE F, CURRENT_STAGE_TIME 120,
     * TOTAL_STAGE_TIME 900, CANCELLATION_VALUE NONE and FAILURE_VALUE e.getError().
     */
    public void logStageCancelledOrFailure(MetricsEvent stage, MetricsEvent occurredStage, long occurredStageTime, long totalTime, String cancellationValue, BelsarioError error) {

        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(CURRENT_STAGE, occurredStage)
                .append(CURRENT_STAGE_TIME, occurredStageTime)
                .append(TOTAL_STAGE_TIME, totalTime)
                .append(CANCELLATION_VALUE, cancellationValue)
                .append(FAILURE_VALUE, null != error ? error.getError() : NONE)
                .build();

        log(stage, metricsProperties);
    }

    /***
     * Send a "NEW TV VIEW" event
     */
    public void newTVView(VideoInfo video) {

        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(video)
                .build();

        log(MetricsEvent.NEW_TV_VIEW, metricsProperties);
    }

    /***
     * Send a "NEW MOBILE VIEW" event that has a reference to a VideoInfo object.
     */
    public void newMobileView(VideoInfo video) {
        // Callers passing a VideoInfo get VIA_SMART_PLAY true; the Object overload below sends
        // false.
        newMobileView(video, true);
    }

    /***
     * Send a "NEW MOBILE VIEW" event
     *
     *   @param video - Belsario video info
     *   @param fromSmartPlay - Specify if this event is initiated as part of a SmartPlay event or not.
     */
    private void newMobileView(VideoInfo video, boolean fromSmartPlay) {

        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(video)
                .append(VIA_SMART_PLAY, fromSmartPlay)
                .build();

        log(MetricsEvent.NEW_MOBILE_VIEW, metricsProperties);
    }

    /***
     * Send a "NEW MOBILE VIEW" event for an app video object, once its metadata is fetched.
     */
    public void newMobileView(Object appVideoObject) {

        // A fresh VideoInfo wraps the app object, and the event is only built once fetchMetadata
        // reports success.
        final VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(appVideoObject);

        // NOTE: NEW_MOBILE_VIEW is not logged unless supplied video meta data is available
        videoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
            @Override
            public void onSuccess(VideoMetadata data) {
                // Runs inside the fetch callback, so device fields reflect the state when metadata
                // arrives, not when newMobileView was called.
                newMobileView(videoInfo, false);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // On failure no event is sent at all; only a warning naming the app object is
                // written.
                Logger.w(LOG_TAG, "Not logging new mobile view. Got error while trying to fetch metadata for " + appVideoObject);
            }
        });
    }

    /***
     * Send a "DEVICE DISCOVERY STARTED" event
     */
    public void deviceDiscoveryStarted() {
        // The distinct_id of discovery started and updated events is the BSSID of the current
        // network from Environment. No screen-device fields are added.
        String distinctID = Environment.getNetworkInfo().getBssid();
        MetricsProperties properties = new Builder()
                .append(distinct_id, distinctID)
                .build();

        log(MetricsEvent.DEVICE_DISCOVERY_STARTED, properties);
    }

    /***
     * Send a "DEVICE DISCOVERY UPDATED" event
     */
    public void deviceDiscoveryUpdated() {
        String distinctID = Environment.getNetworkInfo().getBssid();
        MetricsProperties properties = new Builder()
                .append(distinct_id, distinctID)
                .build();

        log(MetricsEvent.DEVICE_DISCOVERY_UPDATED, properties);
    }

    /***
     * Send a "DEVICE DISCOVERED" event
     */
    public void newDeviceDiscovered(DeviceInstance device) {

        // A null device is ignored before any counter is touched.
        if (null == device) return;

        // Max limit this "DEVICE DISCOVERED" event per device.
        long deviceDiscoveredEventLimit = 3;
        // The per-device cap comes from feature config, with 3 as the fallback. With a cap of 3, a
        // device whose counter is 0, 1 or 2 is logged and its counter raised. At 3 the check 3 <=
        // 3 returns early, so each DeviceInstance yields at most three events.
        deviceDiscoveredEventLimit = ConfigManager.getInstance().getFeatureIntegerConfig("metricsParams.deviceDiscoveredEventLimit", 3);

        if(deviceDiscoveredEventLimit <= device.mDeviceDiscoveredEventCount) {
            Logger.v(LOG_TAG, "Not logging device discovered. Exceeds per device limit = " + deviceDiscoveredEventLimit);
            return;
        }
        // The counter rises before the event is sent, so a device whose app check is still pending
        // already counts toward the cap.
        device.mDeviceDiscoveredEventCount++;

        // WAN and WiFi devices also trigger a "DEVICE DISCOVERY UPDATED" event
        if( DeviceType.WAN_DEVICE == device.mBelsarioDeviceType ||
                DeviceType.WIFI_DEVICE == device.mBelsarioDeviceType) {
            // This is sent before the DEVICE DISCOVERED event and does not wait for its app check.
            deviceDiscoveryUpdated();
        }

        final Builder builder = new Builder().appendDevice(device);
        // Set only when the event will be logged from the app-install callback. The event is then
        // sent either from the callback or from the final check below, not both.
        final boolean[] checkingAppStatus = {false};
        final MetricsProperties properties = builder.build();
        // These three keys start as UNKNOWN. They stay that way when the device type is unknown,
        // the device is not allowed by config, or it has no controller.
        properties.put(VZB_SCREEN_APP_ID, "UNKNOWN");
        properties.put(SCREEN_REQUIRES_APP_INSTALL, "UNKNOWN");
        properties.put(SCREEN_APP_INSTALLED, "UNKNOWN");

        // add more info to the device discovered event: app
        if (!device.getDeviceType().equals(DeviceType.UNKNOWN) && device.isAllowedByConfig() && null != device.mDeviceController) {

            // When no app install is required, SCREEN_APP_INSTALLED stays UNKNOWN, since only
            // devices that need an app are checked.
            final boolean requiresAppInstall = device.mDeviceController.requiresAppInstall();
            properties.put(SCREEN_REQUIRES_APP_INSTALL, requiresAppInstall);

            // An empty app ID is reported as UNKNOWN.
            properties.put(VZB_SCREEN_APP_ID, device.mDeviceController != null && !device.mDeviceController.getAppID().isEmpty() ? device.mDeviceController.getAppID() : "UNKNOWN");

            if (requiresAppInstall) {
                checkingAppStatus[0] = true;
                // The callback completes the same properties object, so the event may be logged
                // after this method returns and is subject to mEnabled at that moment.
                device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean deviceAppStatus) {
                        properties.put(SCREEN_APP_INSTALLED, deviceAppStatus);
                        log(MetricsEvent.DEVICE_DISCOVERED, properties);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        // A failed check is recorded as not installed rather than UNKNOWN.
                        properties.put(SCREEN_APP_INSTALLED, false);
                        log(MetricsEvent.DEVICE_DISCOVERED, properties);
                    }
                });
            }
        }

        // Sends synchronously whenever no asynchronous app check was started.
        if (!checkingAppStatus[0])
            log(MetricsEvent.DEVICE_DISCOVERED, properties);
    }

    /**
     * Sends the event name, the underlying properties and a flag that is true only for
     * DEVICE_DISCOVERED. When the sink is missing or events are disabled, the event is dropped,
     * and the debug line shows which condition failed.
     */
    private void log(MetricsEvent event, MetricsProperties properties) {

        if (null != mMetrics && mEnabled) {
            Logger.d(LOG_TAG, String.format("Logging %s event", event.name()));
            boolean isDeviceDiscoveredEvent = (event == MetricsEvent.DEVICE_DISCOVERED);
            mMetrics.log(event.name(), properties.getProperties(), isDeviceDiscoveredEvent);
        }
        else {
            Logger.d(LOG_TAG, String.format("Failed to log %s event.\nStatus: initialized = %s, enabled = %s", event.name(), null != mMetrics, mEnabled));
        }
    }

    /**
     * Builds the properties of a metrics event
     */
    private static class Builder {

        /**
         * Holds the event being built. build() hands out this same object, so puts made after
         * build, as in newDeviceDiscovered, still land in the event.
         */
        private MetricsProperties mProperties;
        /**
         * Created lazily by appendGeoLocation; because the constructor calls that, each Builder
         * gets its own provider.
         */
        private GeoProvider       mGeoProvider;

        // NOTE: Shared across builder instances so that the last assigned entry point is kept.
        private static EntryPointManager.EntryPoint mEntryPoint = EntryPointManager.EntryPoint.UNKNOWN;

        /** Starts with default, geo location and time zone properties */
        Builder() {
            // Later appends can put the same keys again. For example, sdkEntry first receives the
            // previous entry point from appendDefaults, then appendEntryPoint puts the new one
            // under the same key after it.
            mProperties = new MetricsProperties();
            appendDefaults();
            appendGeoLocation();
            appendTimeZone();
        }

        private void appendDefaults() {

            // NOTE: SDK Entry Point persists across builder instances.
            boolean isPhoneDevice = UiUtils.isPhone(mContext);
            // Any device that UiUtils does not report as a phone is sent as tablet.
            final Key remoteDeviceScreenType = isPhoneDevice ? mobile : tablet;

            mProperties.put(SDK_ENTRY_POINT, mEntryPoint);
            mProperties.put(REMOTE_DEVICE_SCREEN_TYPE, remoteDeviceScreenType);
            mProperties.put(REMOTE_SDK_VERSION, "6.9.7-dev-url-rc2");
            mProperties.put(REMOTE_OS_VERSION, Build.VERSION.RELEASE);
            mProperties.put(REMOTE_FRIENDLY_NAME, getRemoteFriendlyName());
            // Formatted as name (code); for example, versionName 2.1 and code 45 give 2.1 (45). A
            // failed lookup returns null, which the string concatenation writes as null.
            mProperties.put(APP_VERSION, getHostAppVersion(mContext) + " (" + getHostAppVersionCode(mContext) +")");
        }

        /**
         * Reads versionName of the host app's own package. Any exception, including a package that
         * cannot be found, yields null.
         */
        public String getHostAppVersion(Context context) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * API 28 and later expose the long version code, while older releases only have the int
         * field, widened here. Any exception yields null.
         */
        public Long getHostAppVersionCode(Context context) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return info.getLongVersionCode();
                } else {
                    return (long) info.versionCode;
                }
            } catch (Exception e) {
                return null;
            }
        }

        /** Append any property */
        Builder append(Key key, Object value) {
            mProperties.put(key, value);
            return this;
        }

        /** Append all properties in Metrics object to builder */
        Builder append(MetricsProperties properties) {
            // A null source is a no-op, which lets logStage pass null.
            if(null == properties) return this;

            for(Iterator<String> iterator = properties.getProperties().keys(); iterator.hasNext();) {
                try {
                    String key = iterator.next();
                    Object value = properties.getProperties().get(key);
                    // Key.valueOf throws for a name that is not a Key constant. The catch logs a
                    // warning, skips that entry, and the loop continues with the next key.
                    mProperties.put(Key.valueOf(key), value);
                }
                catch(Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }

            return this;
        }

        /**
         * Starts from the IDUtils device name and switches to the Bluetooth adapter name only when
         * the BLUETOOTH permission is granted. If that lookup throws, for example when
         * getDefaultAdapter returns null on a device without Bluetooth, the earlier name is kept.
         */
        String getRemoteFriendlyName() {
            String name = IDUtils.getMyDeviceName();
            try {
                int permissionCheck = ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.BLUETOOTH);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                    name = BluetoothAdapter.getDefaultAdapter().getName();
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }

            return name;
        }

        Builder appendTimeZone() {
            // Stays empty if formatting throws, so TIMEZONE is put in every case.
            String result = "";
            try {
                // Formats the zone for the current date, so the value reflects the offset in
                // effect at build time.
                final SimpleDateFormat timezoneFormat = new SimpleDateFormat("ZZZZ");
                result = timezoneFormat.format(new Date());
            }
            catch(Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
            mProperties.put(TIMEZONE, result);
            return this;
        }

        /** Append geo location */
        Builder appendGeoLocation() {

            // Always true when reached from the constructor, so each Builder reads a fresh
            // GeoProvider.
            if (null == mGeoProvider)
                mGeoProvider = new GeoProvider(mContext);

            double doubleLatitudeValue = mGeoProvider.getLatitude();
            double doubleLongitudeValue = mGeoProvider.getLongitude();

            // An exact 0.0 is sent as UNKNOWN. For example, latitude 0.0 and longitude 12.5 give
            // GEO_LAT UNKNOWN and GEO_LONG 12.5.
            String latitude = "UNKNOWN";
            if(doubleLatitudeValue != 0.0)
                latitude = String.valueOf(doubleLatitudeValue);

            String longitude = "UNKNOWN";
            if(doubleLongitudeValue != 0.0)
                longitude = String.valueOf(doubleLongitudeValue);

            mProperties.put(GEO_LAT, latitude);
            mProperties.put(GEO_LONG, longitude);
            return this;
        }

        /** Append SDK Entry Point */
        Builder appendEntryPoint(EntryPointManager.EntryPoint entryPoint) {
            // Also updates the static field, so every Builder created afterwards starts with this
            // entry point in appendDefaults.
            mEntryPoint = entryPoint;
            mProperties.put(SDK_ENTRY_POINT, mEntryPoint);
            return this;
        }

        /** True if an allowed screen device exists */
        Builder appendIsAllowedScreenDeviceAvailable() {
            // The count is read from the shared cache when the event is built.
            mProperties.put(IS_ALLOWED_SCREEN_DEVICE_AVAILABLE, mDeviceCache.getAllowedDeviceCount() > 0);
            return this;
        }

        /** True if any screen device exists */
        Builder appendIsAnyScreenDeviceAvailable() {
            mProperties.put(IS_ANY_SCREEN_DEVICE_AVAILABLE, mDeviceCache.getFoundDeviceCount() > 0);
            return this;
        }

        /** List of all screen devices in cache */
        Builder appendAllScreenDevicesList() {

            // Puts one type per found device, in the cache's iteration order. Types repeat when
            // several devices share one, and an empty cache gives an empty array.
            Collection<DeviceInstance> mAllDevices = mDeviceCache.getFoundDeviceList();

            JSONArray allDeviceList = new JSONArray();
            for (DeviceInstance device : mAllDevices)
                allDeviceList.put(device.getDeviceType());

            mProperties.put(ALL_SCREEN_DEVICES_LIST, allDeviceList);
            return this;
        }

        /** List of allowed screen devices */
        Builder appendAllowedScreenDevicesList() {

            // Built the same way from the allowed devices only, so its length matches
            // getAllowedDeviceCount when the cache is unchanged between the calls.
            ArrayList<DeviceInstance> mAllowedDevices = mDeviceCache.getAllowedDeviceList();

            JSONArray deviceList = new JSONArray();
            for (DeviceInstance device : mAllowedDevices)
                deviceList.put(device.getDeviceType());

            mProperties.put(ALLOWED_SCREEN_DEVICES_LIST, deviceList);
            return this;
        }

        /** List of SmartHandoffDeviceInstance instances */
        Builder appendHandoffDevicesList(final List<SmartHandoffDeviceInstance> devices) {
            // devices must be non-null. Each SmartHandoffDeviceInstance is read as a
            // DeviceInstance to get its type.
            JSONArray deviceList = new JSONArray();
            for(DeviceInstance device : devices) {
                deviceList.put(device.getDeviceType());
            }
            mProperties.put(HANDOFF_DEVICES_LIST, deviceList);
            return this;
        }

        /** DeviceInstance instance */
        Builder appendDevice(DeviceInstance device) {

            // The unique device ID doubles as distinct_id, so DEVICE DISCOVERED events are keyed
            // by the screen rather than by the network BSSID used by the discovery started and
            // updated events.
            mProperties.put(distinct_id, device.mBelsarioUniqueDeviceID);
            mProperties.put(SCREEN_DEVICE_ID, device.mBelsarioUniqueDeviceID);
            mProperties.put(SCREEN_ALLOWED_STATUS, device.getAllowStatus().name());

            // Optional fields are put only when non-null, so a key missing from the event means
            // the device did not report that value.
            if (device.mIdfa != null) {
                mProperties.put(SCREEN_IDFA, device.mIdfa);
            }

            if (device.mFriendlyName != null) {
                mProperties.put(SCREEN_FRIENDLY_NAME, device.mFriendlyName);
            }
            if (device.mSerialNumber != null) {
                mProperties.put(SCREEN_SERIAL_NUMBER, device.mSerialNumber);
            }
            if (device.mWifiSSID != null) {
                mProperties.put(SCREEN_WIFI_SSID, device.mWifiSSID);
            }
            if (device.mWifiBSSID != null) {
                mProperties.put(SCREEN_WIFI_BSSID, device.mWifiBSSID);
            }
            if (device.mWifiMac != null) {
                mProperties.put(SCREEN_WIFI_MAC_ADDRESS, device.mWifiMac);
            }
            if (device.mEthMac != null) {
                mProperties.put(SCREEN_ETH_MAC_ADDRESS, device.mEthMac);
            }
            if (device.mMacAddress != null) {
                mProperties.put(SCREEN_MAC_ADDRESS, device.mMacAddress);
            }

            if (device.mDeviceVersion != null) {
                mProperties.put(SCREEN_DEVICE_VERSION, device.mDeviceVersion);
            }
            if (device.mModelName != null) {
                mProperties.put(SCREEN_MODEL_NAME, device.mModelName);
            }
            if (device.mModelNumber != null) {
                mProperties.put(SCREEN_MODEL_NUMBER, device.mModelNumber);
            }

            if (device.mManufacturer != null) {
                mProperties.put(SCREEN_MANUFACTURER, device.mManufacturer);
            }

            if (device.getDeviceType() != null) {
                mProperties.put(SCREEN_DEVICE_TYPE, device.getDeviceType().name());
            }

            if (device.getRealIP() != null) {
                mProperties.put(SCREEN_INTERNAL_IP, device.getRealIP());
            }

            return this;
        }

        /** Selected Screen Device */
        Builder appendSelectedScreenDevice() {

            // empty unknown params
            DeviceType screenDeviceType = DeviceType.UNKNOWN;
            String screenManufacturer = "UNKNOWN";
            String screenModelName = "UNKNOWN";

            // No selection, or a selection equal to the local device, leaves all three fields as
            // UNKNOWN. Otherwise type, manufacturer and model are copied from the selected device.
            DeviceInstance activeDevice = getSelectedDevice();

            // populate params
            if(null != activeDevice && !DeviceInstance.getLocalDevice().equals(activeDevice)) {
                screenDeviceType = activeDevice.getDeviceType();
                screenManufacturer = activeDevice.mManufacturer;
                screenModelName = activeDevice.mModelName;
            }

            mProperties.put(SCREEN_DEVICE_TYPE, screenDeviceType);
            mProperties.put(SCREEN_MANUFACTURER, screenManufacturer);
            mProperties.put(SCREEN_MODEL_NAME, screenModelName);
            return this;
        }

        /** True if Screen Device is selected */
        Builder appendIsScreenDeviceSelected() {

            // Uses the same test as appendSelectedScreenDevice, so this is true exactly when those
            // fields were taken from a selected screen.
            boolean isScreenDeviceSelected = false;
            DeviceInstance activeDevice = getSelectedDevice();
            if(null !=activeDevice && !DeviceInstance.getLocalDevice().equals(activeDevice)) {
                isScreenDeviceSelected = true;
            }

            mProperties.put(IS_SCREEN_DEVICE_SELECTED, isScreenDeviceSelected);
            return this;
        }

        /** Current video */
        Builder appendCurrentVideoInfo() {
            // Reads the shared video model at build time.
            return appendVideoInfo(mVideoModel.getCurrentVideo());
        }

        /** Requested video */
        Builder appendRequestedVideoInfo() {
            // The requested video may be null when a session is re-used; appendVideoInfo turns
            // that into UNKNOWN fields.
            return appendVideoInfo(mVideoModel.getRequestedVideo());
        }

        /** Video info */
        Builder appendVideoInfo(VideoInfo videoInfo) {

            // A null video gives UNKNOWN for all three. Otherwise the live flag is sent as the
            // string true or false, so the value is a string in every case.
            String videoId = "UNKNOWN";
            String videoTitle = "UNKNOWN";
            String videoIsLive = "UNKNOWN";
            if(null != videoInfo) {
                videoId = videoInfo.getGUID();
                videoTitle = videoInfo.getTitle();
                videoIsLive = String.valueOf(videoInfo.isLive());
            }

            mProperties.put(VIDEO_ID, videoId);
            mProperties.put(VIDEO_TITLE, videoTitle);
            mProperties.put(VIDEO_IS_LIVE, videoIsLive);

            return this;
        }

        /** Deep Link Content */
        Builder appendDeepLinkInfo(String guid, String source, String remoteSessionID, String referrer) {

            // Each argument that is null or empty is replaced by UNKNOWN on its own. For example,
            // guid abc with a null source gives VIDEO_ID abc and SOURCE_APPLICATION UNKNOWN.
            if (null == guid || guid.isEmpty()) guid = "UNKNOWN";
            mProperties.put(VIDEO_ID, guid);

            if (null == source || source.isEmpty()) source = "UNKNOWN";
            mProperties.put(SOURCE_APPLICATION, source);

            if (null == remoteSessionID || remoteSessionID.isEmpty()) remoteSessionID = "UNKNOWN";
            mProperties.put(REMOTE_SESSION_ID, remoteSessionID);

            if (null == referrer || referrer.isEmpty()) referrer = "UNKNOWN";
            mProperties.put(REMOTE_REFERRER, referrer);

            return this;
        }

        /** Smart handoff campaign attributes */
        Builder appendHandoffAttributes(final SmartHandoffCampaignConfig config) {

            // getCampaignVideoDeeplink must not return null, since isEmpty is called on it. The
            // video title, image and deeplink are added only when a deeplink exists.
            SmartHandoffConfigManager configManager = SmartHandoffConfigManager.Companion.getInstance();
            String videoDeeplink = configManager.getCampaignVideoDeeplink(config);
            if(!videoDeeplink.isEmpty()) {
                mProperties.put(VIDEO_TITLE, configManager.getCampaignVideoTitle(config));
                mProperties.put(VIDEO_IMAGE_URL, configManager.getCampaignVideoImageUrl(config));
                mProperties.put(VIDEO_DEEPLINK_URL, videoDeeplink);
            }

            final String campaignId = configManager.getCampaignId(config);
            final String appId = configManager.getCampaignTargetAppId(config);
            // The campaign ID fills both CAMPAIGN_ID and CREATIVE_ID.
            mProperties.put(CAMPAIGN_ID, campaignId);
            mProperties.put(CREATIVE_ID, campaignId);
            mProperties.put(TARGET_APP_ID, appId);
            mProperties.put(CREATIVE_IMAGE_URL, configManager.getCampaignCreativeImageUrl(config));

            return this;
        }

        /** Returns the built properties */
        MetricsProperties build() {
            // Returns the builder's own object rather than a copy.
            return mProperties;
        }

        /**
         * Reads the static device model, so it reflects the model last passed to a constructor.
         */
        private DeviceInstance getSelectedDevice() {
            return mDeviceModel.getSelectedDevice();
        }
    }
}
