/*
 * Receives in-process metrics broadcasts, keeps only a fixed subset of events, and re-publishes
 * each of them to registered listeners as a VZBAnalyticsEventType with a trimmed attribute object.
 * A broadcast reaches onMetricsEvent, which parses the JSON extra and matches its EVENT name
 * against trackedEvents. toAnalyticsEventType then maps the event to a type, using
 * resolveDeviceSelectionType where the attributes decide it. filterAttributes strips keys that are
 * not in trackedProperties, and notifyListeners hands the result to each listener. The constructor
 * fills both lists before it registers the receiver, so an incoming event never finds them null.
 */
package tv.belsario.api.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.workers.disable.MetricsDisableWorker;
import tv.belsario.ui.workflows.common.entryPoint.EntryPoint;
import tv.belsario.utils.Logger;

public class BelsarioAnalyticsManager {
    private static final String TAG = "BelsarioAnalyticsManager";

    /**
     * List of events tracked by this manager.
     * Any other event will not be notified via
     * #onAnalyticsEvent
     */
    private List<MetricsEvent> trackedEvents;

    /**
     * When the #onAnalyticsEvent method is invoked
     * the attributes will contain only the list of keys here.
     */
    private List<MetricsProperties.Key> trackedProperties;

    private Context context;

    /**
     * Types delivered to listeners; Unsupported is an internal result meaning the matched event is
     * dropped without notifying anyone.
     */
    public enum VZBAnalyticsEventType {
        VZBAnalyticsEventTypeCastIntroductionCardShown,
        VZBAnalyticsEventTypeSmartInstallCardShown,
        VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown,
        VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown,
        VZBAnalyticsEventTypeSmartNotificationDeviceSelectionCardShown,
        VZBAnalyticsEventTypeScreenDeviceSelected,
        VZBAnalyticsEventTypePlayOnPhoneSelected,
        VZBAnalyticsEventTypePlayOnTVSelected,
        VZBAnalyticsEventTypeCardDismissed,
        VZBAnalyticsEventTypeUnsupported;
    }

    /**
     * Copy-on-write set: listeners added or removed while notifyListeners iterates do not disturb
     * the loop, which walks a snapshot, and adding the same listener twice keeps one entry.
     */
    @VisibleForTesting
    public CopyOnWriteArraySet<BelsarioAnalyticsListener> mAnalyticsEventListeners;

    /**
     * Allows broadcast receiver to be unit tested
     */
    @VisibleForTesting
    public void onMetricsEvent(Intent intent) {
        // An intent without extras, or without the event extra, is ignored silently rather than
        // logged.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        if (!intent.getExtras().containsKey("tv.belsario.EXTRA.METRICS_EVENT")) {
            return;
        }

        try {
            String eventAsJson =
                    intent.getExtras().getString("tv.belsario.EXTRA.METRICS_EVENT");

            if (eventAsJson != null) {
                JSONObject eventJsonObj = new JSONObject(eventAsJson);

                // optString yields an empty string when EVENT is absent; that matches no enum
                // name, so such events fall through to the "Ignore" log below.
                String event = eventJsonObj.optString("EVENT");
                Logger.i(TAG, "Received event = " + event);

                // Enum names are unique, so at most one entry matches and each intent produces at
                // most one notification.
                for (MetricsEvent trackedEvent : trackedEvents) {
                    if (trackedEvent.name().equals(event)) {

                        VZBAnalyticsEventType eventType = toAnalyticsEventType(trackedEvent, eventJsonObj);

                        // not a supported event type
                        if (eventType == VZBAnalyticsEventType.VZBAnalyticsEventTypeUnsupported) {
                            return;
                        }

                        // filter out attributes not listed in #trackedProperties
                        notifyListeners(eventType, filterAttributes(eventJsonObj));
                        // Returning here keeps a handled event from also reaching the "Ignore"
                        // log.
                        return;
                    }
                }

                Logger.v(TAG, "Ignore notifying event=" + event);
            }
        } catch (JSONException e) {
            // Covers both a malformed JSON extra and a failure inside filterAttributes; in either
            // case no listener is notified.
            Logger.e(TAG, "ERROR when notifying metrics event : ", e);
        }
    }


    /**
     * Field initializers run before the constructor body, so the receiver already exists when
     * registerReceiver is called; it only delegates, keeping all logic in onMetricsEvent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BelsarioAnalyticsManager.this.onMetricsEvent(intent);
        }
    };

    /**
     * Order matters: the tracked lists are built before the receiver is registered.
     */
    public BelsarioAnalyticsManager(Context context) {
        mAnalyticsEventListeners = new CopyOnWriteArraySet<>();
        initTrackedEvents();
        initTrackedProperties();
        registerReceiver(context);
    }

    private void initTrackedEvents() {
        trackedEvents = new ArrayList<>();

        // Each event added here also needs a case in toAnalyticsEventType, otherwise it resolves
        // to Unsupported and is dropped.
        trackedEvents.add(MetricsEvent.CAST_INTRODUCTION_CARD_SHOWN);
        trackedEvents.add(MetricsEvent.SMART_INSTALL_CARD_SHOWN);
        trackedEvents.add(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN);
        trackedEvents.add(MetricsEvent.DEVICE_SELECTED);
        trackedEvents.add(MetricsEvent.NEW_MOBILE_VIEW);
        trackedEvents.add(MetricsEvent.NEW_TV_VIEW);
        trackedEvents.add(MetricsEvent.CARD_DISMISSED);
    }

    /**
     * SDK_ENTRY_POINT is absent from this list, so it is read for type resolution but removed from
     * the attributes listeners receive.
     */
    private void initTrackedProperties() {
        trackedProperties = new ArrayList<>();

        trackedProperties.add(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION);
        trackedProperties.add(MetricsProperties.Key.SCREEN_DEVICE_TYPE);
        trackedProperties.add(MetricsProperties.Key.SCREEN_DEVICE_ID);
        trackedProperties.add(MetricsProperties.Key.SCREEN_FRIENDLY_NAME);
        trackedProperties.add(MetricsProperties.Key.SCREEN_MODEL_NAME);
        trackedProperties.add(MetricsProperties.Key.SCREEN_MODEL_NUMBER);
        trackedProperties.add(MetricsProperties.Key.SCREEN_MANUFACTURER);
        trackedProperties.add(MetricsProperties.Key.VIDEO_ID);
        trackedProperties.add(MetricsProperties.Key.VIDEO_TITLE);
        trackedProperties.add(MetricsProperties.Key.VIDEO_IS_LIVE);
        trackedProperties.add(MetricsProperties.Key.CARD_NAME);
        trackedProperties.add(MetricsProperties.Key.USER_ACTION);
    }

    public void disable() {
        Logger.i(TAG, "Disable all events");
        // The flag is static, so it applies to every manager instance and to all other code that
        // reads it.
        MetricsDisableWorker.disableAllEvents = true;
    }

    public void enable() {
        Logger.i(TAG, "Enable all events");
        MetricsDisableWorker.disableAllEvents = false;
    }

    public void addAnalyticsListener(BelsarioAnalyticsListener listener) {
        mAnalyticsEventListeners.add(listener);
    }

    public void removeAnalyticsListener(BelsarioAnalyticsListener listener) {
        mAnalyticsEventListeners.remove(listener);
    }

    /**
     * Every listener gets the same JSONObject instance, so a change one listener makes to it is
     * visible to the listeners after it.
     */
    private void notifyListeners(VZBAnalyticsEventType eventType, JSONObject attributes) {
        for (BelsarioAnalyticsListener listener : mAnalyticsEventListeners) {
            if (listener != null) {
                Logger.i(TAG, "Notifying listener = " + listener + " with eventType = " + eventType + "\n Attrributes = " + (attributes == null? "" : attributes.toString()));
                listener.onAnalyticsEvent(eventType, attributes);
            }
        }
    }

    /**
     * Only intents with this action, sent through LocalBroadcastManager within this process, reach
     * the receiver.
     */
    private void registerReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("tv.belsario.METRICS_EVENT_NOTIFICATION"));
    }

    private VZBAnalyticsEventType toAnalyticsEventType(MetricsEvent event, JSONObject attributes) {
        VZBAnalyticsEventType type = VZBAnalyticsEventType.VZBAnalyticsEventTypeUnsupported;
        // Every event in trackedEvents has a case, so the Unsupported default is only reached for
        // an event with no case here.
        switch (event) {
            case CAST_INTRODUCTION_CARD_SHOWN:
                type = VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIntroductionCardShown;
                break;
            case SMART_INSTALL_CARD_SHOWN:
                type = VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartInstallCardShown;
                break;
            case DEVICE_SELECTION_CARD_SHOWN:
                type = resolveDeviceSelectionType(attributes);
                break;
            case DEVICE_SELECTED:
                type = VZBAnalyticsEventType.VZBAnalyticsEventTypeScreenDeviceSelected;
                break;
            case NEW_MOBILE_VIEW:
                type = VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnPhoneSelected;
                break;
            case NEW_TV_VIEW:
                type = VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnTVSelected;
                break;
            case CARD_DISMISSED:
                type = VZBAnalyticsEventType.VZBAnalyticsEventTypeCardDismissed;
                break;
            default:
                break;
        }
        return type;
    }

    private VZBAnalyticsEventType resolveDeviceSelectionType(JSONObject attributes) {
        // A missing key gives an empty string from optString, which matches neither entry-point
        // name and so ends at the cast-icon result returned at the end.
        String sdkEntryPointAsString = attributes.optString(MetricsProperties.Key.SDK_ENTRY_POINT.name());

        if (sdkEntryPointAsString == null) {
            return VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown;
        } else if (sdkEntryPointAsString.equals(EntryPoint.EntryPointType.CAST_ICON.name())) {
            return VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown;
        } else if (sdkEntryPointAsString.equals(EntryPoint.EntryPointType.SMART_PLAY.name())) {
            // optBoolean gives false when the key is missing. For example, SDK_ENTRY_POINT
            // "SMART_PLAY" with IS_FROM_SMARTNOTIFICATION true gives SmartNotification, and
            // without that flag it gives SmartPlay.
            boolean isSmartNotification = attributes.optBoolean(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION.name());
            if (isSmartNotification) {
                return VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartNotificationDeviceSelectionCardShown;
            } else {
                return VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown;
            }
        }

        return VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown;
    }

    /**
     * Works on a copy made through a string round trip, so the caller's object is untouched and
     * keys can be removed from the copy while the original's keys are iterated. For example,
     * {"EVENT":"DEVICE_SELECTED","VIDEO_ID":"v1","SDK_ENTRY_POINT":"CAST_ICON"} becomes
     * {"VIDEO_ID":"v1"}: EVENT is not a tracked property either, so it is removed too.
     */
    private JSONObject filterAttributes(JSONObject metricsEvent) throws JSONException {
        String jsonStr = metricsEvent.toString();
        JSONObject trackedEvent = new JSONObject(jsonStr);

        Iterator<String> keys = metricsEvent.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            boolean trackKey = false;
            // A linear scan over the twelve tracked keys for each attribute; a key is kept only on
            // an exact, case-sensitive name match.
            for (MetricsProperties.Key trackedAttributeKey : trackedProperties) {
                if (trackedAttributeKey.name().equals(key)) {
                    trackKey = true;
                    break;
                }
            }

            if (!trackKey) {
                trackedEvent.remove(key);
            }
        }

        return trackedEvent;
    }
}
