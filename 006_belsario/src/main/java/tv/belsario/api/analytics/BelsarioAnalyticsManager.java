/*
 * Turns in-process metrics broadcasts into analytics callbacks for registered listeners. The
 * constructor builds two allow-lists, one of metric event names and one of attribute keys, and
 * then registers a receiver on LocalBroadcastManager. Each received intent goes through
 * onMetricsEvent, which drops events not on the list, maps the rest to a VZBAnalyticsEventType,
 * strips attributes whose keys are not allowed and passes the result to every non-null listener.
 * enable and disable act only on the shared metrics instance from BelsarioMetricsProvider, not on
 * the listener set.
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
import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.Logger;

/**
 * Analytics events manager
 */
public class BelsarioAnalyticsManager {

    // ************************************************************************************************
    // Public types
    // ************************************************************************************************

    public enum VZBAnalyticsEventType {
        /**
         * Public event types; several metric events can map to one of these, and device-selection
         * cards split into three of them according to the entry point.
         */
        VZBAnalyticsEventTypeCastIntroductionCardShown,
        VZBAnalyticsEventTypeSmartInstallCardShown,
        VZBAnalyticsEventTypeSmartHandoffCardShown,
        VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown,
        VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown,
        VZBAnalyticsEventTypeSmartNotificationDeviceSelectionCardShown,
        VZBAnalyticsEventTypeScreenDeviceSelected,
        VZBAnalyticsEventTypePlayOnPhoneSelected,
        VZBAnalyticsEventTypePlayOnTVSelected,
        VZBAnalyticsEventTypeCardDismissed,
        /**
         * Default result of getAllowedAnalyticsEventType when no case matches; an event mapped to
         * it is never delivered to listeners.
         */
        VZBAnalyticsEventTypeUnsupported
    }

    // ************************************************************************************************
    // Private constants
    // ************************************************************************************************

    private static final String LOG_TAG = BelsarioAnalyticsManager.class.getSimpleName();

    // ************************************************************************************************
    // Member variables
    // ************************************************************************************************

    private Context mContext;

    /**
     * Public for tests. CopyOnWriteArraySet ignores a second add of an equal listener, and
     * iteration runs over a snapshot, so a listener can add or remove listeners inside
     * onAnalyticsEvent without disturbing the loop in notifyAnalyticsEvent.
     */
    @VisibleForTesting
    public CopyOnWriteArraySet<BelsarioAnalyticsListener> mAnalyticsEventListeners;

    /**
     * Filled once in the constructor and only read afterwards; an incoming event whose name is not
     * here is dropped in onMetricsEvent.
     */
    private List<MetricsEvent> allowedMetricsEventTypes;

    /**
     * Keys kept by getAllowedAnalyticsAttributes; any other key in an incoming event is removed
     * before listeners see it.
     */
    private List<MetricsProperties.Key> allowedMetricsAttributes;

    // ************************************************************************************************
    // Constructor
    // ************************************************************************************************

    public BelsarioAnalyticsManager(Context context) {
        // Both lists must exist before the receiver is registered, because onMetricsEvent iterates
        // them. mEventReceiver is already set at this point, since field initializers run before
        // the constructor body.
        mAnalyticsEventListeners = new CopyOnWriteArraySet<>();
        addAllowedMetricsEventTypes();
        addAllowedMetricsAttributes();
        registerBroadcastReceiver(context);
    }

    private void addAllowedMetricsEventTypes() {
        allowedMetricsEventTypes = new ArrayList<>();
        // Nine names, and each one has a case in getAllowedAnalyticsEventType, so none of them
        // currently resolves to Unsupported.
        allowedMetricsEventTypes.add(MetricsEvent.CAST_INTRODUCTION_CARD_SHOWN);
        allowedMetricsEventTypes.add(MetricsEvent.SMART_INSTALL_CARD_SHOWN);
        allowedMetricsEventTypes.add(MetricsEvent.MULTI_DEVICE_SMART_INSTALL_CARD_SHOWN);
        allowedMetricsEventTypes.add(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN);
        allowedMetricsEventTypes.add(MetricsEvent.SMART_HANDOFF_CARD_SHOWN);
        allowedMetricsEventTypes.add(MetricsEvent.DEVICE_SELECTED);
        allowedMetricsEventTypes.add(MetricsEvent.NEW_MOBILE_VIEW);
        allowedMetricsEventTypes.add(MetricsEvent.NEW_TV_VIEW);
        allowedMetricsEventTypes.add(MetricsEvent.CARD_DISMISSED);
    }

    private void addAllowedMetricsAttributes() {
        allowedMetricsAttributes = new ArrayList<>();
        // Fifteen keys, matched by exact enum name including case. SDK_ENTRY_POINT is not among
        // them: it is read to choose the device-selection type but then stripped from the
        // attributes.
        allowedMetricsAttributes.add(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_DEVICE_TYPE);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_DEVICE_ID);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_FRIENDLY_NAME);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_MODEL_NAME);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_MODEL_NUMBER);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_MANUFACTURER);
        allowedMetricsAttributes.add(MetricsProperties.Key.INSTALLABLE_SCREEN_DEVICES_LIST);
        allowedMetricsAttributes.add(MetricsProperties.Key.VIDEO_ID);
        allowedMetricsAttributes.add(MetricsProperties.Key.VIDEO_TITLE);
        allowedMetricsAttributes.add(MetricsProperties.Key.VIDEO_IS_LIVE);
        allowedMetricsAttributes.add(MetricsProperties.Key.CARD_NAME);
        allowedMetricsAttributes.add(MetricsProperties.Key.USER_ACTION);
        allowedMetricsAttributes.add(MetricsProperties.Key.CAMPAIGN_ID);
        allowedMetricsAttributes.add(MetricsProperties.Key.TARGET_APP_ID);
    }

    // ************************************************************************************************
    // Methods
    // ************************************************************************************************

    public void disable() {
        Logger.i(LOG_TAG, "Disable all events");
        // Acts on the shared metrics instance only; listeners stay registered and the receiver
        // stays active.
        BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().disable();
    }

    public void enable() {
        Logger.i(LOG_TAG, "Enable all events");
        BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().enable();
    }


    public void addAnalyticsListener(BelsarioAnalyticsListener listener) {
        mAnalyticsEventListeners.add(listener);
    }

    public void removeAnalyticsListener(BelsarioAnalyticsListener listener) {
        mAnalyticsEventListeners.remove(listener);
    }

    private void notifyAnalyticsEvent(VZBAnalyticsEventType eventType, JSONObject attributes) {
        // Iterates a snapshot of the set. The null check skips a null listener, which
        // CopyOnWriteArraySet accepts in add.
        for (BelsarioAnalyticsListener listener : mAnalyticsEventListeners) {
            if (null != listener) {
                {
                    // The ternary keeps this log line from throwing if attributes is null.
                    Logger.i(LOG_TAG, "Notifying listener = " + listener + " with eventType = " + eventType + "\n Attrributes = " + (null == attributes ? "" : attributes.toString()));
                    listener.onAnalyticsEvent(eventType, attributes);
                }
            }
        }
    }

    private void registerBroadcastReceiver(Context context) {
        // Only broadcasts sent in-process through LocalBroadcastManager with exactly this action
        // reach mEventReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(mEventReceiver,
                new IntentFilter("tv.belsario.METRICS_EVENT_NOTIFICATION"));
    }

    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent initialIntent) {
            onMetricsEvent((initialIntent));
        }
    };

    /**
     * Expects the extra "tv.belsario.EXTRA.METRICS_EVENT" as a JSON string, with "EVENT" holding a
     * MetricsEvent name and the attributes as keys at the same level. If the intent, its extras or
     * that extra is missing, the call is silently ignored. Malformed JSON is logged and dropped.
     */
    @VisibleForTesting
    public void onMetricsEvent(Intent initialIntent) {
        if (initialIntent != null && initialIntent.getExtras() != null) {
            if (initialIntent.getExtras().containsKey("tv.belsario.EXTRA.METRICS_EVENT")) {
                try {
                    String eventWithAttributesString = initialIntent.getExtras().getString("tv.belsario.EXTRA.METRICS_EVENT");
                    // getString returns null when the extra holds a non-String value, and the
                    // event is then skipped like a missing one.
                    if (null != eventWithAttributesString) {
                        JSONObject eventWithAttributes = new JSONObject(eventWithAttributesString);
                        // optString yields an empty string when EVENT is absent. That matches no
                        // allowed name, so the event ends in the verbose "Ignore" log.
                        String event = eventWithAttributes.optString("EVENT");
                        Logger.i(LOG_TAG, "Received event = " + event);
                        boolean bNotifyEvent = false;
                        MetricsEvent matchingAllowedMetricsEventType = null;
                        // Linear search by exact enum name; the first match supplies the
                        // MetricsEvent used for mapping.
                        for (MetricsEvent allowedMetricsEventType : allowedMetricsEventTypes) {
                            if (allowedMetricsEventType.name().equals(event)) {
                                bNotifyEvent = true;
                                matchingAllowedMetricsEventType = allowedMetricsEventType;
                                break;
                            }
                        }
                        if (bNotifyEvent) {
                            VZBAnalyticsEventType allowedAnalyticsEventType = getAllowedAnalyticsEventType(matchingAllowedMetricsEventType, eventWithAttributes);
                            // An event that passed the allow-list but maps to Unsupported is
                            // dropped without the verbose log that the else branch writes.
                            if (allowedAnalyticsEventType != VZBAnalyticsEventType.VZBAnalyticsEventTypeUnsupported) {
                                // Filters the same object that holds EVENT; EVENT is not an
                                // allowed key, so it is stripped too.
                                JSONObject allowedAttributes = getAllowedAnalyticsAttributes(eventWithAttributes);
                                notifyAnalyticsEvent(allowedAnalyticsEventType, allowedAttributes);
                            }
                        } else {
                            Logger.v(LOG_TAG, "Ignore notifying event=" + event);
                        }
                    }
                } catch (JSONException exception) {
                    // A JSON error while parsing or while copying the attributes ends processing
                    // of this one event, and listeners get nothing for it.
                    Logger.e(LOG_TAG, "ERROR when notifying metrics event : ", exception);
                }
            }
        }
    }

    private VZBAnalyticsEventType getAllowedAnalyticsEventType(MetricsEvent metricsEvent, JSONObject metricsAttributes) {
        VZBAnalyticsEventType analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeUnsupported;
        // metricsEvent is non-null here because onMetricsEvent calls this only after a match;
        // switching on a null enum would throw.
        switch (metricsEvent) {
            case CAST_INTRODUCTION_CARD_SHOWN: {
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIntroductionCardShown;
                break;
            }
            // Single-device and multi-device install cards are reported as the same public type.
            case SMART_INSTALL_CARD_SHOWN:
            case MULTI_DEVICE_SMART_INSTALL_CARD_SHOWN: {
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartInstallCardShown;
                break;
            }
            case SMART_HANDOFF_CARD_SHOWN: {
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartHandoffCardShown;
                break;
            }
            // Device-selection cards are told apart by the entry point carried in the attributes.
            case DEVICE_SELECTION_CARD_SHOWN: {
                analyticsEventType = getAnalyticsEventTypeForDeviceSelection(metricsAttributes);
                break;
            }
            case DEVICE_SELECTED: {
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeScreenDeviceSelected;
                break;
            }
            case NEW_MOBILE_VIEW: {
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnPhoneSelected;
                break;
            }
            case NEW_TV_VIEW: {
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnTVSelected;
                break;
            }
            case CARD_DISMISSED: {
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeCardDismissed;
                break;
            }
        }
        return analyticsEventType;
    }

    private VZBAnalyticsEventType getAnalyticsEventTypeForDeviceSelection(JSONObject metricsAttributes) {
        // optString returns an empty string for a missing key, so the null check below always
        // passes and a missing entry point reaches the fallback return.
        String sdkEntryPoint = metricsAttributes.optString(MetricsProperties.Key.SDK_ENTRY_POINT.name());
        if (null != sdkEntryPoint) {
            if (sdkEntryPoint.equals(EntryPointManager.EntryPoint.CAST_ICON.name())) {
                return VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown;
            } else if (sdkEntryPoint.equals(EntryPointManager.EntryPoint.SMART_PLAY.name())) {
                // optBoolean gives false when the key is missing. Example: SDK_ENTRY_POINT
                // "SMART_PLAY" with IS_FROM_SMARTNOTIFICATION true gives
                // SmartNotificationDeviceSelectionCardShown; without that flag the result is
                // SmartPlayDeviceSelectionCardShown.
                boolean isFromSmartNotification = metricsAttributes.optBoolean(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION.name());
                if (isFromSmartNotification) {
                    return VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartNotificationDeviceSelectionCardShown;
                } else {
                    return VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown;
                }
            }
        }
        // Any other or missing entry point is reported as a cast-icon device-selection card.
        return VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown;
    }

    private JSONObject getAllowedAnalyticsAttributes(JSONObject metricsAttributes) throws JSONException {
        // Create a copy of the metricsAttributes
        String attributesInText = metricsAttributes.toString();
        // Round-tripping through text gives an independent copy, so removing keys from it never
        // modifies the object whose key iterator is in use.
        JSONObject filteredAttributes = new JSONObject(attributesInText);
        // Iterate and remove the ones not needed
        Iterator<String> attributeKeysIterator = metricsAttributes.keys();
        // Each key is compared against all fifteen allowed names, so the work is the number of
        // keys times fifteen.
        while (attributeKeysIterator.hasNext()) {
            String key = attributeKeysIterator.next();
            boolean bAllowed = false;
            for (MetricsProperties.Key allowedMetricsAttribute : allowedMetricsAttributes) {
                if (allowedMetricsAttribute.name().equals(key)) {
                    bAllowed = true;
                    break;
                }
            }
            if (!bAllowed) {
                // Example:
                // {"EVENT":"DEVICE_SELECTED","SDK_ENTRY_POINT":"CAST_ICON","VIDEO_ID":"v1"} comes
                // out as {"VIDEO_ID":"v1"}, because only VIDEO_ID is on the allowed list.
                filteredAttributes.remove(key);
            }
        }
        return filteredAttributes;
    }
}
