/*
 * Decides whether a discovered service or device satisfies regex filters keyed by property name.
 * isServiceOfDeviceType chooses which filters to use. If config allows the device type, it uses
 * the config's mutually exclusive filter groups or its single filter map; otherwise it uses the
 * caller's defaults. Entries in a filter map are ANDed, maps in a list are ANDed, and groups are
 * ORed, so a service passes when every map in at least one group matches. All matching goes
 * through String.matches, so a pattern must cover the whole text.
 */
package tv.belsario.model.types.devices;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Logger;

public class AllowedDeviceFilter {
    private static final String LOG_TAG = "AllowedDeviceFilter";

    /**
     * Filter keys as they appear in filter maps; any key not listed in a switch below is ignored
     * and counts as passing.
     */
    private static final String MANUFACTURER = "manufacturer";
    private static final String FRIENDLY_NAME = "friendlyName";
    private static final String MODEL_NAME = "modelName";
    private static final String MODEL_NUMBER = "modelNumber";
    private static final String INTERNAL_IP = "internalIP";
    private static final String IS_ON_LOCAL_NETWORK = "isOnLocalNetwork";
    private static final String HAS_IPV6 = "hasIPv6";

    //----------------------------------------------
    // Checks to determine isAllowedDevice
    //----------------------------------------------

    public static boolean isServiceOfDeviceType(
            @NonNull ServiceInstance serviceInstance,
            @NonNull DeviceType deviceType,
            @NonNull Map<String, String> defaultInferDeviceFilters) {

        Logger.v(LOG_TAG, "isServiceOfDeviceType " + deviceType + " with default inferDeviceFilters " + defaultInferDeviceFilters);
        // The defaults stay in effect unless config supplies a non-empty plain filter map. An
        // exception anywhere in the config lookup also falls through to the defaults.
        Map<String, String> filters = defaultInferDeviceFilters;

        try {

            Set<String> allowedDeviceSet = ConfigManager.getInstance().getAllowedDeviceSet();
            // Config filters are used only when the allowed-device set contains this type's config
            // name; a null set is treated as not allowed.
            if ( (null != allowedDeviceSet) && (allowedDeviceSet.contains(deviceType.mConfigName))) {

                ScreenDeviceConfig screenDeviceConfig = deviceType.getDeviceConfig();
                if (null != screenDeviceConfig) {

                    ArrayList<ArrayList<ConcurrentHashMap<String, String>>> configInferDeviceMutuallyExclusiveFilters = screenDeviceConfig.mMutuallyExclusiveFilters;
                    // Mutually exclusive groups take priority and return at once, so the plain
                    // config map is never consulted when at least one group exists.
                    if (null != configInferDeviceMutuallyExclusiveFilters && configInferDeviceMutuallyExclusiveFilters.size() > 0) {

                        Logger.v(LOG_TAG, "Use config inferDeviceFilters " + configInferDeviceMutuallyExclusiveFilters);
                        return doesServiceMatchMutuallyExclusiveFilters(serviceInstance, configInferDeviceMutuallyExclusiveFilters);

                    } else {

                        ConcurrentHashMap<String, String> configInferDeviceFilters = screenDeviceConfig.mFilters;
                        if (null != configInferDeviceFilters && configInferDeviceFilters.size() > 0) {

                            Logger.v(LOG_TAG, "Use config inferDeviceFilters " + configInferDeviceFilters);
                            filters = configInferDeviceFilters;

                        }

                    }
                }
            }

        } catch (Exception e) {
            Logger.w(LOG_TAG, "EXCEPTION in fetching allowedDeviceSet/screenDeviceConfig from config");
        }

        return doesServiceMatchFilters(serviceInstance, filters);
    }

    /**
     * Returns true as soon as one whole group matches, and false for an empty outer list. Example:
     * with groups [[{modelName: A.*}], [{friendlyName: B.*}]], a service with model name A1 and
     * friendly name C matches through the first group.
     */
    public static boolean doesServiceMatchMutuallyExclusiveFilters(@NonNull ServiceInstance serviceInstance, ArrayList<ArrayList<ConcurrentHashMap<String, String>>> mutuallyExclusiveFilters) {

        for (ArrayList<ConcurrentHashMap<String, String>> filters : mutuallyExclusiveFilters) {

            if ( doesServiceMatchFilters(serviceInstance, filters) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every map in the list must match, and an empty list matches.
     */
    private static boolean doesServiceMatchFilters(@NonNull ServiceInstance serviceInstance, ArrayList<ConcurrentHashMap<String, String>> filters) {

        for (Map<String, String> filter : filters) {

            if (!doesServiceMatchFilters(serviceInstance, filter))
                return false;

        }

        return true;
    }

    /**
     * Each entry's key selects a service field, and its value is a regex that must match that
     * entire field. The first failing entry returns false, and an empty map returns true.
     */
    public static boolean doesServiceMatchFilters(@NonNull ServiceInstance service, @NonNull Map<String, String> filters) {

        for (Map.Entry<String, String> entry : filters.entrySet()) {

            String property = entry.getKey();
            String matcher = entry.getValue();

            try {

                switch (property) {

                    case MANUFACTURER:
                        if (!isMatching(service.mManufacturer, matcher))
                            return false;
                        break;

                    case FRIENDLY_NAME:
                        if (!isMatching(service.mFriendlyName, matcher))
                            return false;
                        break;

                    case MODEL_NAME:
                        if (!isMatching(service.mModelName, matcher))
                            return false;
                        break;

                    case MODEL_NUMBER:
                        if (!isMatching(service.mModelNumber, matcher))
                            return false;
                        break;

                    case INTERNAL_IP:
                        if (!isMatching(service.getRealIP(), matcher))
                            return false;
                        break;

                    case IS_ON_LOCAL_NETWORK:
                        // The Boolean is turned into "true" or "false", so a matcher of true
                        // selects services on the local network.
                        if (!isMatching("" + service.mIsOnLocalNetwork.toString(), matcher))
                            return false;
                        break;

                    case HAS_IPV6:
                        if (!isMatching("" + service.mHasIPv6.toString(), matcher))
                            return false;
                        break;
                }

            } catch (Exception e) {
                // An exception here, such as an invalid regex, is only logged. The entry is then
                // treated as passing and the loop continues.
                Logger.e(LOG_TAG, "EXCEPTION while checking service filter");
            }
        }

        return true;
    }

    /**
     * Device-level counterpart that checks only friendly name, model name and model number. A null
     * map allows every device, and an exception on one entry is logged and that entry is passed
     * over.
     */
    public static boolean isAllowed(@NonNull Map<String, String> filters, @NonNull DeviceInstance device) {

        if (null != filters) {

            for (Map.Entry<String, String> entry : filters.entrySet()) {

                String property = entry.getKey();
                String matcher = entry.getValue();

                try {
                    switch (property) {

                        case FRIENDLY_NAME:
                            if ( !device.mFriendlyName.matches(matcher))
                                return false;
                            break;

                        case MODEL_NAME:
                            if ( !device.mModelName.matches(matcher))
                                return false;
                            break;

                        case MODEL_NUMBER:
                            if ( !device.mModelNumber.matches(matcher))
                                return false;
                            break;

                    }

                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Error checking device filter");
                }

            }}


        return true;
    }

    //--------------------------------------------------
    // Utils
    //--------------------------------------------------

    @VisibleForTesting
    public static boolean isMatching(@NonNull String text, @NonNull String matcher) {

        // A null field or matcher yields false rather than an exception, so a service missing that
        // field fails any filter on it.
        if (null == text || null == matcher) {
            Logger.w(LOG_TAG, "FOUND NULL text or matcher while matching regex");
            return false;
        }

        // Matching is anchored at both ends: text "TV 55" fails matcher "TV" but passes "TV.*".
        return text.matches(matcher);
    }

}
