/*
 * Turns SDK events such as deep links, card displays, device discovery, device selection and
 * workflow stage changes into analytics events with a uniform set of attributes. Each public
 * static method creates a fresh Builder. The Builder constructor first records device, network,
 * carrier, app and geolocation state, then the method layers event-specific attributes on top and
 * passes the result to log. log forwards to the shared IMetrics sink only after enable() has been
 * called and while a sink is present, so every earlier call is dropped. The Builder reads the
 * global device cache, selected-device model, video model and workflow manager, so attributes show
 * the SDK state at the moment the event is built.
 */
package tv.belsario.metrics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.SmartPlayCardVisibility;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.core.VideoInfo;
import tv.belsario.environment.Environment;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.ContinuityMode;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffCampaign;
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.SmartHandoffConfigManager;
import tv.belsario.ui.workflows.UiWorkflowManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.CarrierInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONUtils;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class MetricsAdapter {
    /**
     * Tag for every Logger call in this class, including the nested Builder.
     */
    private final static String LOG_TAG = MetricsAdapter.class.getSimpleName();

    /**
     * Shared sink used by log. It is public and non-final so tests can swap it, and log checks it
     * for null before each call.
     */
    @VisibleForTesting
    public static IMetrics metrics = BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics();

    /**
     * Starts false, so log drops every event until enable() is called. disable() turns delivery
     * off again without clearing the sink.
     */
    private static boolean mEnabled = false;

    public static void enable() {
        mEnabled = true;
    }

    public static void disable() {
        mEnabled = false;
    }

    /**
     * Records an incoming deep link together with device availability and the current selection.
     * Null or empty arguments are stored as UNKNOWN by appendDeepLinkInfo.
     */
    public static void vzbLinkReceived(String guid, String source, String remoteSessionID, String referrer) {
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

    /**
     * The explicit entry point passed here is written after the one the Builder constructor reads
     * from the workflow manager, so it is the value this event carries. appendEntryPoint also
     * stores it in a static field shared by all Builder instances.
     */
    public static void sdkEntry(VideoInfo videoInfo, EntryPointManager.EntryPoint entryPoint) {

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

    /**
     * Uses the requested video rather than the currently playing one, since the selection card
     * appears before anything is cast.
     */
    public static void deviceSelectionCardShown() {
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

    /**
     * Same attribute set as deviceSelectionCardShown, under a different event name.
     */
    public static void castIntroductionCardShown() {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();

        log(MetricsEvent.CAST_INTRODUCTION_CARD_SHOWN, metricsProperties);
    }

    /**
     * Describes the card's own target device instead of the global selection, so both the selected
     * flag and the screen fields reflect the device that needs the app installed.
     */
    public static void smartInstallCardShown(@NonNull DeviceInstance device) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected(device)
                .appendSelectedScreenDevice(device)
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .build();

        log(MetricsEvent.SMART_INSTALL_CARD_SHOWN, metricsProperties);
    }

    /**
     * devices is turned into INSTALLABLE_SCREEN_DEVICES_LIST. A null list leaves that key out and
     * does not throw.
     */
    public static void multiDeviceSmartInstallCardShown(List<DeviceInstance> devices) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendInstallableScreenDevicesList(devices)
                .build();

        log(MetricsEvent.MULTI_DEVICE_SMART_INSTALL_CARD_SHOWN, metricsProperties);
    }

    /**
     * No selected-device fields are added here. Screen information comes from the campaign's
     * device list and its config attributes. campaign must be non-null because both getters are
     * called on it directly.
     */
    public static void smartHandoffCardShown(SmartHandoffCampaign campaign) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsAllowedScreenDeviceAvailable()
                .appendHandoffDevicesList(campaign.getDevices())
                .appendAllScreenDevicesList()
                .appendHandoffCampaignAttributes(campaign.getConfig())
                .build();

        log(MetricsEvent.SMART_HANDOFF_CARD_SHOWN, metricsProperties);
    }

    /**
     * Shared by every non-handoff card. cardName and userAction are stored as given, and a null
     * devices list leaves out the installable list.
     */
    public static void cardDismissed(@NonNull String cardName, @NonNull String userAction,
                                     @Nullable List<DeviceInstance> devices) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendSelectedScreenDevice()
                .appendInstallableScreenDevicesList(devices)
                .append(MetricsProperties.Key.CARD_NAME, cardName)
                .append(MetricsProperties.Key.USER_ACTION, userAction)
                .build();

        log(MetricsEvent.CARD_DISMISSED, metricsProperties);
    }

    /**
     * Handoff variant of cardDismissed. It logs the same CARD_DISMISSED event, but replaces the
     * selected-device and installable lists with the campaign's attributes and handoff device
     * list.
     */
    public static void handoffCardDismissed(@NonNull String cardName, @NonNull String userAction,
                                     @NonNull SmartHandoffCampaign campaign) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendHandoffCampaignAttributes(campaign.getConfig())
                .appendHandoffDevicesList(campaign.getDevices())
                .append(MetricsProperties.Key.CARD_NAME, cardName)
                .append(MetricsProperties.Key.USER_ACTION, userAction)
                .build();

        log(MetricsEvent.CARD_DISMISSED, metricsProperties);
    }

    public static void castIconCardHelpTapped() {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .build();

        log(MetricsEvent.CAST_ICON_CARD_HELP_TAPPED, metricsProperties);
    }

    /**
     * Convenience overload for a selection that has no handoff campaign, so the allowed-device
     * list is reported.
     */
    public static void deviceSelected() {
        deviceSelected(null);
    }

    /**
     * The base attributes are shared by both branches. Only the device list depends on the
     * campaign: a handoff selection reports the campaign's devices, and any other selection
     * reports the allowed devices from the cache.
     */
    public static void deviceSelected(@Nullable SmartHandoffCampaign campaign) {
        Builder builder = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendIsAutoSelectedScreenDevice()
                .appendIsAllowedScreenDeviceAvailable()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo();

        if (null != campaign)
            builder.appendHandoffDevicesList(campaign.getDevices());
        else
            builder.appendAllowedScreenDevicesList();

        MetricsProperties metricsProperties = builder
                .build();

        log(MetricsEvent.DEVICE_SELECTED, metricsProperties);
    }

    /**
     * attributes may be null, because Builder.append returns at once for null. The two timing keys
     * are added after attributes, so they overwrite any same-named entries that came in with
     * attributes.
     */
    public static void logStage(MetricsEvent stage, long stageTime, long totalTime, MetricsProperties attributes) {
        Builder builder = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendSelectedScreenDevice()
                .appendIsScreenDeviceSelected()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(attributes)
                .append(MetricsProperties.Key.PREVIOUS_STAGE_TIME, stageTime)
                .append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime);

        MetricsProperties metricsProperties = builder.build();

        log(stage, metricsProperties);
    }

    /**
     * Overload with no extra attributes.
     */
    public static void logStage(MetricsEvent stage, long stageTime, long totalTime) {
        logStage(stage, stageTime, totalTime, null);
    }

    /**
     * Failure path. The cancellation value is fixed to the literal NONE, and the failure text is
     * built from error.
     */
    public static void logStageFailure(MetricsEvent event, MetricsEvent currentStage, long stageTime,
                                       long totalTime, BelsarioError error) {
        logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, "NONE", error);
    }

    public static void logStageFailure(MetricsEvent event, MetricsEvent currentStage, long stageTime,
                                       long totalTime, BelsarioError error, DeviceInstance deviceInstance,
                                       MetricsProperties attributes) {
        logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, "NONE", error,
                deviceInstance, attributes);
    }

    /**
     * Cancellation path. error is null, so FAILURE_VALUE falls back to the NONE key's string.
     */
    public static void logStageCancelled(MetricsEvent event, MetricsEvent currentStage, long stageTime,
                                         long totalTime, String cancelValue) {
        logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, cancelValue, null);
    }

    public static void logStageCancelled(MetricsEvent event, MetricsEvent currentStage, long stageTime,
                                         long totalTime, String cancelValue, DeviceInstance deviceInstance,
                                         MetricsProperties attributes) {
        logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, cancelValue, null,
                deviceInstance, attributes);
    }

    /**
     * Overload that lets logStageCancelledOrFailure fill in the globally selected device and skip
     * extra attributes.
     */
    public static void logStageCancelledOrFailure(MetricsEvent event, MetricsEvent currentStage, long stageTime,
                           long totalTime, String cancelValue, BelsarioError error) {
        logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, cancelValue, error,
                null, null);
    }

    /**
     * Common sink for stage failures and cancellations. It picks the device, builds a failure
     * string from error, then appends the stage name, the two timings and both outcome values.
     * When error carries no message the colon is left out.
     */
    public static void logStageCancelledOrFailure(MetricsEvent event, MetricsEvent currentStage, long stageTime,
                           long totalTime, String cancelValue, BelsarioError error,
                           DeviceInstance deviceInstance, MetricsProperties attributes) {

        // Callers that pass no device get the device currently selected in the session model.
        if (null == deviceInstance) {
            deviceInstance = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        }

        String failureValue = MetricsProperties.Key.NONE.toString();

        // Example: error code TIMEOUT with message no reply gives TIMEOUT:no reply. The same code
        // with a null message gives just TIMEOUT.
        if (null != error) {
            String errorValue = error.getError();
            String messageValue = (null != error.getMessage()) ? ":" + error.getMessage() : "";
            failureValue = errorValue + messageValue;
        }

        // The device is passed to both screen-device appenders, so the selected flag and the
        // screen fields describe the same device.
        Builder builder = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendSelectedScreenDevice(deviceInstance)
                .appendIsScreenDeviceSelected(deviceInstance)
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(attributes)
                .append(MetricsProperties.Key.CURRENT_STAGE, currentStage)
                .append(MetricsProperties.Key.CURRENT_STAGE_TIME, stageTime)
                .append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
                .append(MetricsProperties.Key.CANCELLATION_VALUE, cancelValue)
                .append(MetricsProperties.Key.FAILURE_VALUE, failureValue);

        MetricsProperties metricsProperties = builder.build();

        log(event, metricsProperties);
    }

    /**
     * Small failure record. It includes the builder defaults, the given device's screen fields and
     * video information, but leaves out the availability flags and device lists that most other
     * events carry.
     */
    public static void logFailure(MetricsEvent event, MetricsProperties properties,
                                  DeviceInstance deviceInstance) {
        // The no-argument appendVideoInfo prefers the playing video, falls back to the requested
        // one, and writes nothing when both are null.
        MetricsProperties metricsProperties = new Builder()
                .appendSelectedScreenDevice(deviceInstance)
                .appendVideoInfo()
                .append(properties)
                .build();

        log(event, metricsProperties);
    }

    /**
     * Logs that a video started on the TV side, using the VideoInfo supplied by the caller.
     */
    public static void newTVView(VideoInfo video) {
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

    /**
     * Direct path. The VideoInfo is assumed to already hold metadata, smart-play options are
     * absent, and the view is flagged as coming from smart play.
     */
    public static void newMobileView(VideoInfo video) {
        newMobileView(video, null, true);
    }

    /**
     * Wraps an app-level video object in a new VideoInfo and logs only after its metadata arrives.
     * Logging therefore runs in whatever callback context fetchMetadata uses, and no event is sent
     * when the fetch fails.
     */
    public static void newMobileView(final Object appVideoObject, final SmartPlayOptions smartPlayOptions, final boolean isFromSmartPlay) {
        // Fetch metadata on this object
        final VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(appVideoObject);
        videoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
            @Override
            public void onSuccess(VideoMetadata metadata) {
                // The same VideoInfo instance is passed on, now carrying the fetched metadata, so
                // appendVideoInfo can read its GUID, title and custom fields.
                newMobileView(videoInfo, smartPlayOptions, isFromSmartPlay);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Not logging new mobile view. Got error while trying to fetch metadata for " + appVideoObject);
            }
        });
    }

    /**
     * Core mobile-view event. smartPlayOptions may be null, in which case appendSmartPlayOptions
     * adds nothing. VIA_SMART_PLAY is always written.
     */
    public static void newMobileView(VideoInfo video, SmartPlayOptions smartPlayOptions, boolean isFromSmartPlay) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(video)
                .appendSmartPlayOptions(smartPlayOptions)
                .append(MetricsProperties.Key.VIA_SMART_PLAY, isFromSmartPlay)
                .build();

        log(MetricsEvent.NEW_MOBILE_VIEW, metricsProperties);
    }

    /**
     * Uses the default network id as distinct_id, so discovery events are keyed by network rather
     * than by screen device.
     */
    public static void deviceDiscoveryStarted() {
        String distinctId = Environment.getNetworkManager().getDefaultNetworkId();
        MetricsProperties properties = new Builder()
                .append(MetricsProperties.Key.distinct_id, distinctId)
                .build();

        log(MetricsEvent.DEVICE_DISCOVERY_STARTED, properties);
    }

    /**
     * Also called from newDeviceDiscovered for every logged WAN or WiFi device, so each such
     * device adds one network-level update.
     */
    public static void deviceDiscoveryUpdated() {
        String distinctId = Environment.getNetworkManager().getDefaultNetworkId();
        MetricsProperties properties = new Builder()
                .append(MetricsProperties.Key.distinct_id, distinctId)
                .build();

        log(MetricsEvent.DEVICE_DISCOVERY_UPDATED, properties);
    }

    /**
     * Sends at most a configured number of discovery events per DeviceInstance. The count is kept
     * on the device object, so it resets only when a new instance is created.
     */
    public static void newDeviceDiscovered(final DeviceInstance device) {
        if (null == device) return;

        long deviceDiscoveredEventLimit = 3;
        // The limit comes from feature config with a default of 3. Example: with limit 3 the first
        // three calls for a device pass with counts 0, 1 and 2, and the fourth sees count 3 and
        // returns.
        deviceDiscoveredEventLimit = ConfigManager.getInstance().getFeatureIntegerConfig("metricsParams.deviceDiscoveredEventLimit", 3);
        if (device.mDeviceDiscoveredEventCount >= deviceDiscoveredEventLimit) {
            Logger.v(LOG_TAG, "Not logging device discovered. Exceeds per device limit = " + deviceDiscoveredEventLimit);
            return;
        }

        // The counter is raised before logging and before any async app check, so a failed or
        // disabled log still uses up one of the allowed events.
        device.mDeviceDiscoveredEventCount++;

        if (DeviceType.WAN_DEVICE == device.mBelsarioDeviceType
                || DeviceType.WIFI_DEVICE == device.mBelsarioDeviceType) {
            // If its a WiFi or WAN device, also log a network-level discovery update
            deviceDiscoveryUpdated();
        }

        // This builder only calls appendDevice, so the event carries screen identity plus the
        // constructor defaults, and no availability flags or device lists.
        final MetricsProperties properties = new Builder()
                .appendDevice(device)
                .build();
        // Placeholders make sure all three app keys exist even when the device type is unknown,
        // the device is not allowed, or it has no controller.
        properties.put(MetricsProperties.Key.VZB_SCREEN_APP_ID, "UNKNOWN");
        properties.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, "UNKNOWN");
        properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, "UNKNOWN");

        boolean checkingAppStatus = false;

        // App status is only queried for known, config-allowed devices that have a controller. All
        // other devices keep the UNKNOWN placeholders.
        if (!device.getDeviceType().equals(DeviceType.UNKNOWN)
                && device.isAllowedByConfig()
                && null != device.mDeviceController) {

            boolean requiresAppInstall = device.mDeviceController.requiresAppInstall();
            properties.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, requiresAppInstall);
            // An empty app id from the controller is reported as UNKNOWN instead of an empty
            // string.
            properties.put(MetricsProperties.Key.VZB_SCREEN_APP_ID, device.mDeviceController != null
                    && !device.mDeviceController.getAppID().isEmpty()
                    ? device.mDeviceController.getAppID() : "UNKNOWN");
            // When an app install is required, the event is sent from the callback after the
            // install check finishes. checkingAppStatus then stops the synchronous log at the end
            // from sending a second copy.
            if (requiresAppInstall) {
                checkingAppStatus = true;
                device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {

                    @Override
                    public void onSuccess(Boolean installed) {

                        Logger.d(LOG_TAG, "isAppInstalled on " + device.getDeviceType() + (installed ? " : YES" : " : NO"));

                        properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, installed);
                        log(MetricsEvent.DEVICE_DISCOVERED, properties);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {

                        Logger.d(LOG_TAG, "Failed to fetch AppInstall status for " + device.getDeviceType() + " error " + error);

                        // A failed check is reported as not installed, so the event still goes out
                        // once, with false.
                        properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, false);
                        log(MetricsEvent.DEVICE_DISCOVERED, properties);
                    }
                });
            }
        }

        // Reached synchronously when no install check was started, either because the app is not
        // needed or because the device failed the earlier conditions.
        if (!checkingAppStatus) {
            log(MetricsEvent.DEVICE_DISCOVERED, properties);
        }
    }

    /**
     * Returns whether the event was handed to the sink. The return value does not report whether
     * the sink itself succeeded.
     */
    public static boolean log(MetricsEvent event, MetricsProperties properties) {

        if (null != metrics && mEnabled) {
            Logger.d(LOG_TAG, String.format("Logging %s event", event.name()));

            // Only DEVICE_DISCOVERED asks the sink to skip its attributes provider. Every other
            // event goes through it.
            boolean bypassAttributesProvider = event == MetricsEvent.DEVICE_DISCOVERED;
            metrics.log(event.name(), properties.getProperties(), bypassAttributesProvider);
            return true;
        } else {
            Logger.d(LOG_TAG, String.format("Failed to log %s event.\nStatus: initialized = %s, enabled = %s",
                    event.name(), (null != metrics), mEnabled));
            return false;
        }
    }

    /**
     * Accumulates attributes into one MetricsProperties. Each fluent method writes keys and
     * returns this, and build returns that same object. A Builder is used once per event, and
     * later writes to a key run after earlier ones.
     */
    private static class Builder {

        private MetricsProperties mProperties;
        private GeoProvider mGeoProvider;
        /**
         * Static field, so the last entry point passed to appendEntryPoint is kept across all
         * Builder instances.
         */
        private static EntryPointManager.EntryPoint mEntryPoint = EntryPointManager.EntryPoint.UNKNOWN;

        /**
         * The order is fixed. The defaults come first, then flow attributes can overwrite
         * SDK_ENTRY_POINT, then geolocation. All event-specific appends run after this.
         */
        Builder() {
            mProperties = new MetricsProperties();
            appendDefaults();
            addFlowAttributes();
            appendGeoLocation();
        }

        private void appendDefaults() {
            //TODO we need to look at what information will be enough for us
            EntryPointManager.EntryPoint entryPoint = BelsarioUi.getWorkflowManager().getLastWorkflowEntryPoint();
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, entryPoint.toString());

            // Creates a random UUID once and stores it, so every later event from this install
            // reuses the same REMOTE_SDK_ID.
            String remoteSDKId = BelsarioStorage.getRemoteSDKId();
            if (null == remoteSDKId) {
                remoteSDKId = UUID.randomUUID().toString();
                BelsarioStorage.setRemoteSDKId(remoteSDKId);
            }
            mProperties.put(MetricsProperties.Key.REMOTE_SDK_ID, remoteSDKId);

            // Stays UNKNOWN when no application context is available. Otherwise the value is
            // mobile or tablet depending on UiUtils.isPhone.
            MetricsProperties.Key screenType = MetricsProperties.Key.UNKNOWN;
            Context context = BelsarioContext.getInstance().getApplicationContext();
            if (null != context) {
                screenType = UiUtils.isPhone(context) ? MetricsProperties.Key.mobile : MetricsProperties.Key.tablet;
            }
            mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE, screenType);

            mProperties.put(MetricsProperties.Key.REMOTE_SDK_VERSION, "6.9.7-dev-url-rc2");
            mProperties.put(MetricsProperties.Key.REMOTE_OS_VERSION, Build.VERSION.RELEASE);
            // Records whether the host app is in the background, as the inverse of the foreground
            // flag from AppStateMonitor.
            mProperties.put(MetricsProperties.Key.REMOTE_APP_IN_BACKGROUND, !AppStateMonitor.getInstance().isAppInForeground());

            mProperties.put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME, getRemoteFriendlyName());

            // The context may be null here, because the screen-type check above tolerates that
            // before this constructor runs.
            CarrierInfo carrierInfo = new CarrierInfo(context);
            mProperties.putList(MetricsProperties.Key.REMOTE_DEVICE_REGISTERED_CARRIERS, carrierInfo.getRegisteredCarriers());
            mProperties.putList(MetricsProperties.Key.REMOTE_DEVICE_CURRENT_CARRIERS, carrierInfo.getCurrentCarriers());

            NetworkInfo networkInfo = Environment.getNetworkInfo();
            String networkSessionId = networkInfo.getSessionId();

            // Only the local-network check decides whether the WiFi fields below are filled. When
            // it is false, they keep their empty defaults and are reported as UNKNOWN.
            boolean isConnectedToWiFi = networkInfo.isConnectedToLocalNetwork();
            int wifiOnCount = 0;
            String ssid = "", bssid = "", externalIp = "", ipV6 = "";

            if (isConnectedToWiFi) {
                wifiOnCount = Environment.getNetworkManager().getWifiOnCount();
                ssid = networkInfo.getSsid();
                bssid = networkInfo.getBssid();
                // A ConfigDBException while reading either address leaves that address empty, so
                // the rest of the defaults are still recorded.
                try {
                    externalIp = ConfigManager.getInstance().getExternalIPV4Address();
                } catch (ConfigDBException e) {
                    externalIp = "";
                }
                try {
                    ipV6 = ConfigManager.getInstance().getIPv6Address();
                } catch (ConfigDBException e) {
                    ipV6 = "";
                }
            }


            // Every empty or missing network string is written as UNKNOWN, so these keys are
            // present on every event.
            mProperties.put(MetricsProperties.Key.WIFI_CONNECTED, isConnectedToWiFi);
            mProperties.put(MetricsProperties.Key.WIFI_SSID, TextUtils.isEmpty(ssid) ? "UNKNOWN" : ssid);
            mProperties.put(MetricsProperties.Key.WIFI_BSSID, TextUtils.isEmpty(bssid) ? "UNKNOWN" : bssid);
            mProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, wifiOnCount);
            mProperties.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS,
                    TextUtils.isEmpty(externalIp) ?  "UNKNOWN" : externalIp);
            mProperties.put(MetricsProperties.Key.IPV6_ADDRESS,
                    TextUtils.isEmpty(ipV6) ? "UNKNOWN" : ipV6);
            mProperties.put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID,
                    TextUtils.isEmpty(networkSessionId) ? "UNKNOWN" : networkSessionId);

            // Add all found device's unique IDs to the properties
            List<String> wanDevices = new ArrayList<String>();
            List<String> wifiDevices = new ArrayList<String>();

            // Builds one identity string per cached WAN or WiFi device, made of its unique id,
            // friendly name, manufacturer, model name, model number and serial number. Devices of
            // other types are left out of both lists.
            for (DeviceInstance device : DeviceCache.getInstance().getFoundDeviceList()) {
                String wifiWanID = String.format("id::%s--fn::%s--man::%s--modname::%s--modnum::%s--snum::%s",
                        device.mBelsarioUniqueDeviceID,
                        device.mFriendlyName,
                        device.mManufacturer,
                        device.mModelName,
                        device.mModelNumber,
                        device.mSerialNumber);
                if (device.mBelsarioDeviceType == DeviceType.WAN_DEVICE) {
                    wanDevices.add(wifiWanID);
                } else if (device.mBelsarioDeviceType == DeviceType.WIFI_DEVICE) {
                    wifiDevices.add(wifiWanID);
                }
            }

            mProperties.putList(MetricsProperties.Key.WANS, wanDevices);
            mProperties.putList(MetricsProperties.Key.WIFIS, wifiDevices);

            // Stored as name (code), for example 2.1 (45). A failed lookup returns null, and that
            // slot shows as the text null.
            if( null != context ){
                mProperties.put(MetricsProperties.Key.APP_VERSION, getHostAppVersion(context) + " (" + getHostAppVersionCode(context) + ")");
            }
        }

        // Get the host app's version headlessly
        public String getHostAppVersion(@NotNull Context context) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
            } catch (Exception e) {
                return null;
            }
        }

        // Get the host app's build number headlessly
        public Long getHostAppVersionCode(@NotNull Context context) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return packageInfo.getLongVersionCode();
                } else {
                    return Long.valueOf(packageInfo.versionCode);
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * When a workflow exists, its entry point, smart-play options and continuity mode override
         * the defaults. With no entry point manager, only CONTINUITY_MODE is written, and it
         * defaults to CASTING.
         */
        private void addFlowAttributes() {
            UiWorkflowManager workflowManager = BelsarioUi.getWorkflowManager();
            EntryPointManager entryPointManager = workflowManager.getLastCreatedEntryPointManager();

            ContinuityMode continuityMode = ContinuityMode.CASTING;
            if (null != entryPointManager) {
                UIWorkflowState workflowState = entryPointManager.getWorkflowState();
                mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, workflowState.getEntryPoint());

                SmartPlayOptions smartPlayOptions = workflowState.getSmartPlayOptions();
                appendSmartPlayOptions(smartPlayOptions);

                continuityMode = workflowState.getContinuityMode();
            }

            mProperties.put(MetricsProperties.Key.CONTINUITY_MODE, continuityMode);
        }

        Builder append(MetricsProperties.Key key, Object value) {
            mProperties.put(key, value);
            return this;
        }

        /**
         * Copies each key of another property set by converting its name to a
         * MetricsProperties.Key. A name that is not an enum constant makes valueOf throw. The
         * exception is logged, that key is skipped, and the loop carries on with the rest.
         */
        Builder append(MetricsProperties metricsProperties) {
            if (null == metricsProperties) {
                return this;
            }

            Iterator<String> iterator = metricsProperties.getProperties().keys();
            while (iterator.hasNext()) {
                try {
                    String key = iterator.next();
                    Object property = metricsProperties.getProperties().get(key);
                    mProperties.put(MetricsProperties.Key.valueOf(key), property);
                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }

            return this;
        }

        /**
         * Starts with the device name from IDUtils. When an application context exists and the
         * BLUETOOTH permission is granted, it is replaced by the Bluetooth adapter name. Any
         * exception, for example from a device with no adapter, is logged and the earlier name is
         * kept.
         */
        String getRemoteFriendlyName() {
            String friendlyName = IDUtils.getMyDeviceName();

            try {
                Context ctx = BelsarioContext.getInstance().getApplicationContext();
                if (null != ctx && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH)
                        == PackageManager.PERMISSION_GRANTED) {
                    friendlyName = BluetoothAdapter.getDefaultAdapter().getName();
                }

            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
            return friendlyName;
        }

        /**
         * The GeoProvider is created lazily and only when a context exists. A coordinate equal to
         * exactly 0 is treated as unavailable and stored as UNKNOWN, so a real latitude of 0.0 is
         * reported the same way as a missing provider.
         */
        Builder appendGeoLocation() {
            if (null == mGeoProvider) {
                Context context = BelsarioContext.getInstance().getApplicationContext();
                if (null != context) {
                    mGeoProvider = new GeoProvider(context);
                }
            }

            double lat = null != mGeoProvider ? mGeoProvider.getLatitude() : 0;
            double lon = null != mGeoProvider ? mGeoProvider.getLongitude() : 0;

            String latitude = (lat != 0) ? String.valueOf(lat) : "UNKNOWN";
            String longitude = (lon != 0) ? String.valueOf(lon) : "UNKNOWN";

            mProperties.put(MetricsProperties.Key.GEO_LAT, latitude);
            mProperties.put(MetricsProperties.Key.GEO_LONG, longitude);
            return this;
        }

        /**
         * Besides writing SDK_ENTRY_POINT, this updates the static mEntryPoint shared by all
         * builders.
         */
        Builder appendEntryPoint(EntryPointManager.EntryPoint entryPoint) {
            mEntryPoint = entryPoint;
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, mEntryPoint.toString());
            return this;
        }

        /**
         * True when the device cache holds at least one allowed device.
         */
        Builder appendIsAllowedScreenDeviceAvailable() {
            mProperties.put(MetricsProperties.Key.IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
                    DeviceCache.getInstance().getAllowedDeviceCount() > 0);
            return this;
        }

        /**
         * True when the device cache holds at least one found device, whether or not it is
         * allowed.
         */
        Builder appendIsAnyScreenDeviceAvailable() {
            mProperties.put(MetricsProperties.Key.IS_ANY_SCREEN_DEVICE_AVAILABLE,
                    DeviceCache.getInstance().getFoundDeviceCount() > 0);
            return this;
        }

        /**
         * Lists only the type of each found device, in cache iteration order, with no ids.
         * Duplicate types appear once per device.
         */
        Builder appendAllScreenDevicesList() {
            Collection<DeviceInstance> mAllDevices = DeviceCache.getInstance().getFoundDeviceList();
            JSONArray allDeviceList = new JSONArray();
            for (DeviceInstance device : mAllDevices) {
                allDeviceList.put(device.getDeviceType());
            }
            mProperties.put(MetricsProperties.Key.ALL_SCREEN_DEVICES_LIST, allDeviceList);
            return this;
        }

        /**
         * Same shape as the all-devices list, limited to allowed devices.
         */
        Builder appendAllowedScreenDevicesList() {
            ArrayList<DeviceInstance> mAllowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
            JSONArray deviceList = new JSONArray();
            for (DeviceInstance device : mAllowedDevices) {
                deviceList.put(device.getDeviceType());
            }
            mProperties.put(MetricsProperties.Key.ALLOWED_SCREEN_DEVICES_LIST, deviceList);
            return this;
        }

        /**
         * devices must be non-null. Each handoff device adds its device type to the array.
         */
        Builder appendHandoffDevicesList(List<SmartHandoffDeviceInstance> devices) {
            JSONArray deviceList = new JSONArray();
            for (DeviceInstance device : devices) {
                deviceList.put(device.getDeviceType());
            }
            mProperties.put(MetricsProperties.Key.HANDOFF_DEVICES_LIST, deviceList);
            return this;
        }

        /**
         * The three video keys are written only when the campaign has a non-empty deeplink, and
         * they then overwrite any VIDEO_TITLE set earlier. CAMPAIGN_ID and CREATIVE_ID both
         * receive the campaign id.
         */
        Builder appendHandoffCampaignAttributes(SmartHandoffCampaignConfig campaign) {
            SmartHandoffConfigManager configManager = SmartHandoffConfigManager.Companion.getInstance();

            String deeplink = configManager.getCampaignVideoDeeplink(campaign);
            if (!deeplink.isEmpty()) {
                mProperties.put(MetricsProperties.Key.VIDEO_TITLE, configManager.getCampaignVideoTitle(campaign));
                mProperties.put(MetricsProperties.Key.VIDEO_IMAGE_URL, configManager.getCampaignVideoImageUrl(campaign));
                mProperties.put(MetricsProperties.Key.VIDEO_DEEPLINK_URL, deeplink);
            }

            String campaignId = configManager.getCampaignId(campaign);
            String targetAppId = configManager.getCampaignTargetAppId(campaign);
            mProperties.put(MetricsProperties.Key.CAMPAIGN_ID, campaignId);
            mProperties.put(MetricsProperties.Key.CREATIVE_ID, campaignId);
            mProperties.put(MetricsProperties.Key.TARGET_APP_ID, targetAppId);
            mProperties.put(MetricsProperties.Key.CREATIVE_IMAGE_URL, configManager.getCampaignCreativeImageUrl(campaign));

            return this;
        }

        /**
         * Writes the device's unique id as both distinct_id and SCREEN_DEVICE_ID. Allow status and
         * the filtered flag are always written. Each optional field is added only when it is
         * non-null, so missing values leave the key absent instead of writing UNKNOWN.
         */
        Builder appendDevice(DeviceInstance device) {
            mProperties.put(MetricsProperties.Key.distinct_id, device.mBelsarioUniqueDeviceID);

            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, device.mBelsarioUniqueDeviceID);
            mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, device.getAllowStatus().name());
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_FILTERED, device.isFiltered);
            if (device.mIdfa != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_IDFA, device.mIdfa);
            }
            if (device.mFriendlyName != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, device.mFriendlyName);
            }
            if (device.mSerialNumber != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, device.mSerialNumber);
            }
            if (device.mWifiSSID != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, device.mWifiSSID);
            }
            if (device.mWifiBSSID != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, device.mWifiBSSID);
            }
            if (device.mWifiMac != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, device.mWifiMac);
            }
            if (device.mEthMac != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, device.mEthMac);
            }
            if (device.mMacAddress != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, device.mMacAddress);
            }
            if (device.mDeviceVersion != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, device.mDeviceVersion);
            }
            if (device.mModelName != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, device.mModelName);
            }
            if (device.mModelNumber != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, device.mModelNumber);
            }
            if (device.mManufacturer != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, device.mManufacturer);
            }
            if (device.getDeviceType() != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, device.getDeviceType().name());
            }
            if (device.getRealIP() != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, device.getRealIP());
            }

            return this;
        }

        /**
         * Resolves the globally selected device and hands it to the overload below.
         */
        Builder appendSelectedScreenDevice() {
            DeviceInstance selectedDevice = getSelectedDevice();

            appendSelectedScreenDevice(selectedDevice);

            return this;
        }

        /**
         * The local device is treated like no selection. In that case only the three summary keys
         * are written, each as UNKNOWN. For a remote device, the id, allow status and every
         * non-null detail field are added as well.
         */
        Builder appendSelectedScreenDevice(DeviceInstance selectedDevice) {

            DeviceType deviceType = DeviceType.UNKNOWN;
            String manufacturer = "UNKNOWN";
            String modelName = "UNKNOWN";

            if (null != selectedDevice && !DeviceInstance.getLocalDevice().equals(selectedDevice)) {
                deviceType = selectedDevice.getDeviceType();
                // Unlike the detail fields below, manufacturer and model name are copied even when
                // null, which replaces the UNKNOWN default.
                manufacturer = selectedDevice.mManufacturer;
                modelName = selectedDevice.mModelName;

                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, selectedDevice.mBelsarioUniqueDeviceID);
                mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, selectedDevice.getAllowStatus().name());

                if (selectedDevice.mIdfa != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_IDFA, selectedDevice.mIdfa);
                }
                if (selectedDevice.mFriendlyName != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, selectedDevice.mFriendlyName);
                }
                if (selectedDevice.mSerialNumber != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, selectedDevice.mSerialNumber);
                }
                if (selectedDevice.mWifiSSID != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, selectedDevice.mWifiSSID);
                }
                if (selectedDevice.mWifiBSSID != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, selectedDevice.mWifiBSSID);
                }
                if (selectedDevice.mWifiMac != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, selectedDevice.mWifiMac);
                }
                if (selectedDevice.mEthMac != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, selectedDevice.mEthMac);
                }
                if (selectedDevice.mMacAddress != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, selectedDevice.mMacAddress);
                }
                if (selectedDevice.mDeviceVersion != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, selectedDevice.mDeviceVersion);
                }
                if (selectedDevice.mModelNumber != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, selectedDevice.mModelNumber);
                }
                if (selectedDevice.getRealIP() != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, selectedDevice.getRealIP());
                }
            }

            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, deviceType);
            mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, manufacturer);
            mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, modelName);

            // A selected handoff device also carries its campaign's attributes, including the
            // video and creative keys when its deeplink is non-empty.
            if (null != selectedDevice && selectedDevice instanceof SmartHandoffDeviceInstance) {

                appendHandoffCampaignAttributes(((SmartHandoffDeviceInstance)selectedDevice).getCampaignConfig());
            }

            return this;
        }

        /**
         * True only when the last created entry point's workflow state holds an automatically
         * selected device. With no entry point manager the value is false.
         */
        Builder appendIsAutoSelectedScreenDevice() {
            boolean isAutoSelected = false;

            EntryPointManager lastCreatedEntryPoint = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
            if (null != lastCreatedEntryPoint) {
                DeviceInstance autoSelectedDevice =
                        lastCreatedEntryPoint.getWorkflowState().getAutomaticDeviceSelectionState()
                                .getAutomaticallySelectedDeviceInstance();
                isAutoSelected = (null != autoSelectedDevice);
            }

            mProperties.put(MetricsProperties.Key.AUTO_SELECTED, isAutoSelected);
            return this;
        }

        Builder appendIsScreenDeviceSelected() {
            DeviceInstance selectedDevice = getSelectedDevice();

            return appendIsScreenDeviceSelected(selectedDevice);
        }

        /**
         * Uses the same rule as appendSelectedScreenDevice: null or the local device counts as not
         * selected.
         */
        Builder appendIsScreenDeviceSelected(DeviceInstance deviceInstance) {

            boolean isScreenDeviceSelected = false;
            if (null != deviceInstance && !DeviceInstance.getLocalDevice().equals(deviceInstance)) {
                isScreenDeviceSelected = true;
            }

            mProperties.put(MetricsProperties.Key.IS_SCREEN_DEVICE_SELECTED, isScreenDeviceSelected);
            return this;
        }

        /**
         * Unlike appendVideoInfo(VideoInfo), this writes nothing when neither a current nor a
         * requested video exists.
         */
        Builder appendVideoInfo() {
            VideoInfo currentVideoInfo = getCurrentVideoInfo();
            VideoInfo videoInfo = (null != currentVideoInfo) ? currentVideoInfo : getRequestedVideoInfo();
            if (null != videoInfo) {
                return appendVideoInfo(videoInfo);
            }
            return this;
        }

        /**
         * Passes the current video straight to appendVideoInfo, so a null video is recorded as
         * UNKNOWN.
         */
        Builder appendCurrentVideoInfo() {
            return appendVideoInfo(CurrentVideoModel.getInstance().getCurrentVideo());
        }

        Builder appendRequestedVideoInfo() {
            return appendVideoInfo(CurrentVideoModel.getInstance().getRequestedVideo());
        }

        /**
         * A null video still writes VIDEO_ID, VIDEO_TITLE and VIDEO_IS_LIVE as UNKNOWN. The custom
         * appenders that follow return early for null.
         */
        Builder appendVideoInfo(VideoInfo videoInfo) {
            String guid = "UNKNOWN";
            String title = "UNKNOWN";
            String isLive = "UNKNOWN";

            if (videoInfo != null) {
                guid = videoInfo.getGUID();
                title = videoInfo.getTitle();
                isLive = String.valueOf(videoInfo.isLive());
            }

            mProperties.put(MetricsProperties.Key.VIDEO_ID, guid);
            mProperties.put(MetricsProperties.Key.VIDEO_TITLE, title);
            mProperties.put(MetricsProperties.Key.VIDEO_IS_LIVE, isLive);

            appendCustomMetadata(videoInfo);
            appendCustomStreamInfo(videoInfo);

            return this;
        }

        /**
         * A null options object adds nothing. Otherwise the notification flag is written and the
         * visibility enum is mapped to a short name.
         */
        Builder appendSmartPlayOptions(SmartPlayOptions smartPlayOptions) {

            if (null == smartPlayOptions) {
                return this;
            }

            final boolean isFromSmartNotification = smartPlayOptions.isFromSmartNotification;
            Logger.v(LOG_TAG, "Adding flow parameter isFromSmartNotification = " + isFromSmartNotification);
            mProperties.put(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION, isFromSmartNotification);

            // The initial value also covers any enum constant that has no case below.
            String smartPlayCardVisibilityValue = "ShowHideBasedOnConfiguration";
            SmartPlayCardVisibility smartPlayCardVisibility = smartPlayOptions.smartPlayCardVisibility;
            switch (smartPlayCardVisibility) {
                case SmartPlayCardVisibilityShowHideBasedOnConfiguration:
                    smartPlayCardVisibilityValue = "ShowHideBasedOnConfiguration";
                    break;
                case SmartPlayCardVisibilityForceShow:
                    smartPlayCardVisibilityValue = "ForceShow";
                    break;
                case SmartPlayCardVisibilityForceHide:
                    smartPlayCardVisibilityValue = "ForceHide";
                    break;
            }
            mProperties.put(MetricsProperties.Key.SMART_PLAY_CARD_VISIBILITY, smartPlayCardVisibilityValue);

            return this;
        }

        /**
         * Nested custom metadata is flattened into one level. Each resulting key then gets the
         * CUSTOM_METADATA prefix joined with an underscore and is merged into the properties. The
         * block is skipped when metadata is missing or empty.
         */
        Builder appendCustomMetadata(VideoInfo videoInfo) {
            if (null == videoInfo) {
                return this;
            }

            // Add the custom metadata object as well (prefix "CUSTOM_METADATA_")
            if (null != videoInfo.getMetadata() && videoInfo.getMetadata().getCustomMetadata().length() > 0) {
                JSONObject flattenedCustomMetadata = new JSONObject();
                try {
                    JSONUtils.flatten(null, videoInfo.getMetadata().getCustomMetadata(), flattenedCustomMetadata);
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Error flattening custommetadata keys : " + e.getLocalizedMessage());
                }
                mProperties.combine(JSONUtils.prefixAttributeKeysWith("CUSTOM_METADATA", "_", flattenedCustomMetadata));
            }

            return this;
        }

        /**
         * Same flatten-and-prefix steps as appendCustomMetadata, applied to the stream's custom
         * info under the CUSTOM_STREAMINFO prefix.
         */
        Builder appendCustomStreamInfo(VideoInfo videoInfo) {
            if (null == videoInfo) {
                return this;
            }

            // Add the customstreaminfo object as well (prefix "CUSTOM_STREAMINFO_")
            if (null != videoInfo.getStreamInfo() && videoInfo.getStreamInfo().getCustomStreamInfo().length() > 0) {
                JSONObject flattenedCustomStreamInfo = new JSONObject();
                try {
                    JSONUtils.flatten(null, videoInfo.getStreamInfo().getCustomStreamInfo(), flattenedCustomStreamInfo);
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Error flattening customstreaminfo keys : " + e.getLocalizedMessage());
                }
                mProperties.combine(JSONUtils.prefixAttributeKeysWith("CUSTOM_STREAMINFO", "_", flattenedCustomStreamInfo));
            }

            return this;
        }

        /**
         * Each of the four deep-link values falls back to UNKNOWN when it is null or empty, so all
         * four keys are always present.
         */
        Builder appendDeepLinkInfo(String guid, String source, String remoteSessionID, String referrer) {
            guid = (null != guid && !guid.isEmpty()) ? guid : "UNKNOWN";
            mProperties.put(MetricsProperties.Key.VIDEO_ID, guid);

            source = (null != source && !source.isEmpty()) ? source : "UNKNOWN";
            mProperties.put(MetricsProperties.Key.SOURCE_APPLICATION, source);

            remoteSessionID = (null != remoteSessionID && !remoteSessionID.isEmpty()) ? remoteSessionID : "UNKNOWN";
            mProperties.put(MetricsProperties.Key.REMOTE_SESSION_ID, remoteSessionID);

            referrer = (null != referrer && !referrer.isEmpty()) ? referrer : "UNKNOWN";
            mProperties.put(MetricsProperties.Key.REMOTE_REFERRER, referrer);

            return this;
        }

        /**
         * Returns the builder's own MetricsProperties. Changes made to the result afterwards, as
         * newDeviceDiscovered does, go into that same object.
         */
        MetricsProperties build() {
            return mProperties;
        }

        private DeviceInstance getSelectedDevice() {
            return CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        }

        private VideoInfo getCurrentVideoInfo() {
            return CurrentVideoModel.getInstance().getCurrentVideo();
        }

        private VideoInfo getRequestedVideoInfo() {
            return CurrentVideoModel.getInstance().getRequestedVideo();
        }

        /**
         * Builds one JSON object per device with id, type, friendly name, model name and internal
         * IP. When a put throws JSONException, the error is logged and the partly filled object is
         * still added. A null list leaves the key out.
         */
        public Builder appendInstallableScreenDevicesList(List<DeviceInstance> devices) {
            if (null != devices) {
                JSONArray deviceList = new JSONArray();
                for (DeviceInstance device : devices) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put(MetricsProperties.Key.SCREEN_DEVICE_ID.name(), device.mBelsarioUniqueDeviceID);
                        object.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE.name(), device.getDeviceType().name());
                        object.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME.name(), device.mFriendlyName);
                        object.put(MetricsProperties.Key.SCREEN_MODEL_NAME.name(), device.mModelName);
                        object.put(MetricsProperties.Key.SCREEN_INTERNAL_IP.name(), device.getRealIP());
                    } catch (JSONException e) {
                        Logger.e(LOG_TAG, "Error appending metrics property", e);
                    }

                    deviceList.put(object);
                }

                mProperties.put(MetricsProperties.Key.INSTALLABLE_SCREEN_DEVICES_LIST, deviceList);
            }

            return this;
        }
    }
}
