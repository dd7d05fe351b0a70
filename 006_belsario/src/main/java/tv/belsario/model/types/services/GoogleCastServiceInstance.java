/*
 * Wraps a Google Cast route found through MediaRouter as a service instance, copying addressing
 * and model details from its CastDevice into the base fields. inferDeviceType classifies in a
 * fixed order. It first returns BAD_DEVICE when config enables the VIZIO_SMARTCAST or LG_WEBOS
 * filter and the service matches it. Otherwise it returns SONY_ANDROID_TV or CHROMECAST based on
 * the model name. Both filter checks read the allowed-device set and flags from ConfigManager.
 * They take their regex filters from config, with defaults built in code, and hand them to
 * AllowedDeviceFilter.
 */
package tv.belsario.model.types.services;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;

public class GoogleCastServiceInstance extends ServiceInstance {

	public static final String LOG_TAG = GoogleCastServiceInstance.class.getSimpleName();

	/**
	 * Dotted key paths into the config JSON for the two enable flags and the two filter arrays
	 * read below.
	 */
	private static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfVizioSmartcast = "data.items.discoveryModule.scanners.googleCast.shouldFilterGooglecastOfVizioSmartcast";
	private static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_vizioSmartcastFilters = "data.items.discoveryModule.scanners.googleCast.vizioSmartcastFilters";
	private static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfLGWebOS = "data.items.discoveryModule.scanners.googleCast.shouldFilterGooglecastOfLGWebOS";
	private static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_lgWebOSFilters = "data.items.discoveryModule.scanners.googleCast.lgWebOSFilters";

	/**
	 * Route and cast device are kept as the source objects. Both are null after the no-arg
	 * constructor or after rebuilding from JSON.
	 */
	public MediaRouter.RouteInfo mRouteInfo;
	public CastDevice mCastDevice;
	public int mServicePort;

	public GoogleCastServiceInstance() {
		super();
		mRouteInfo = null;
		mCastDevice = null;
		mServicePort = 0;
		mServiceType = ServiceType.GOOGLECAST;
	}

	public GoogleCastServiceInstance(MediaRouter.RouteInfo routeInfo) {
		super();

		mRouteInfo = routeInfo;
		// The CastDevice is read out of the route extras. When it is null, every field below keeps
		// its base-class default.
		mCastDevice = CastDevice.getFromBundle(routeInfo.getExtras());

		mServiceType = ServiceType.GOOGLECAST;
		if (null != mCastDevice) {

			// unique ID
			mBelsarioUniqueID = mCastDevice.getDeviceId();

			String hostAddress = mCastDevice.getInetAddress().getHostAddress();

			Logger.i(LOG_TAG, "hostAddress " + hostAddress);
			Logger.i(LOG_TAG, "isOnLocalNetwork " + mCastDevice.isOnLocalNetwork());
			Logger.i(LOG_TAG, "hasIPv4Address " + mCastDevice.hasIPv4Address());
			Logger.i(LOG_TAG, "hasIPv6Address " + mCastDevice.hasIPv6Address());

			// Extract IP-address / hostAddress
			mInternalIP = TextUtils.isEmpty(hostAddress) ? "0.0.0.0"
					: hostAddress;
			mInternalIP = mInternalIP + "-CHROMECAST";
			mDeviceMapId = mInternalIP;

			// These Booleans feed the isOnLocalNetwork and hasIPv6 filter keys checked in
			// AllowedDeviceFilter.
			mIsOnLocalNetwork = mCastDevice.isOnLocalNetwork();
			mHasIPv6 = mCastDevice.hasIPv6Address();

			mDeviceID = mCastDevice.getDeviceId();
			mDeviceVersion = mCastDevice.getDeviceVersion();
			mFriendlyName = mCastDevice.getFriendlyName();
			mModelName = mCastDevice.getModelName();

			mServicePort = mCastDevice.getServicePort();
		}
	}

	/**
	 * Takes over the other instance's route and cast device references, not copies of them, along
	 * with the base fields.
	 */
	public void update(GoogleCastServiceInstance gcsi) {
		super.update(gcsi);
		mRouteInfo = gcsi.mRouteInfo;
		mCastDevice = gcsi.mCastDevice;
		mServicePort = gcsi.mServicePort;
	}

	@Override
	protected String getComparisonKey() {
		// using superclass's key plus the cast device description
		String superKey = super.getComparisonKey();
		// A missing cast device adds an empty string, so the key is the base key followed by a
		// single space.
		String castString = null == mCastDevice ? "" : mCastDevice.toString();
		return String.format("%s %s", superKey, castString);
	}

	@Override
	public DeviceType inferDeviceType() {

		// Filter Vizio SmartCast devices
		try {

			// The VIZIO_SMARTCAST check runs only when that type is allowed in config and its
			// flag, which defaults to true, is not turned off. A ConfigDBException skips the check
			// and moves on to the LG_WEBOS check.
			Set<String> allowedDevices = ConfigManager.getInstance().getAllowedDeviceSet();
			if ((null != allowedDevices) && allowedDevices.contains(DeviceType.VIZIO_SMARTCAST.mConfigName) ) {

				Boolean shouldFilterGooglecastOfVizioSmartcast = JSONReader.getBoolean(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfVizioSmartcast, true);
				if (shouldFilterGooglecastOfVizioSmartcast && isGooglecastServiceOfVizioSmartcastDevice()) {
					return DeviceType.BAD_DEVICE;
				}
			}

		} catch (ConfigDBException e) {
			Logger.e(LOG_TAG, "Config is not active");
			Logger.wtf();
		}

		// Filter LG WebOS devices
		if (shouldFilterGooglecastOfLGWebOS()) {
            // This check runs only after the VIZIO_SMARTCAST check, so a service matching both
            // filters still returns BAD_DEVICE from the first.
            return DeviceType.BAD_DEVICE;
        }

		// Case-insensitive substring test: a model name "Bravia 55" lowercases to contain "bravia"
		// and gives SONY_ANDROID_TV; any other name gives CHROMECAST.
		if (this.mModelName.toLowerCase().contains("bravia")) {
			return DeviceType.SONY_ANDROID_TV;
		} else {
			return DeviceType.CHROMECAST;
		}
	}

	@VisibleForTesting
	public Boolean isGooglecastServiceOfVizioSmartcastDevice() {

		try {

			// default filter
			JSONObject defaultVizioSmartcastFilter = new JSONObject();
			defaultVizioSmartcastFilter.put("property", "modelName");
			// Default filter: one capital, two digits, any run of lowercase letters or digits, a
			// hyphen, a capital and a digit. Trace: M55-J1 splits into M, 55, nothing, -, J1 and
			// matches.
			defaultVizioSmartcastFilter.put("matcher", "^[A-Z][0-9][0-9]([a-z]|[0-9])*?-[A-Z][0-9]$");

			JSONArray defaultVizioSmartcastFilters = new JSONArray();
			defaultVizioSmartcastFilters.put(defaultVizioSmartcastFilter);

			// The built array is passed as the fallback for the config lookup. The
			// property/matcher objects are then turned into a property-to-regex map, and every
			// entry must match this service.
			JSONArray vizioSmartcastFilters = JSONReader.getJSONArray(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_vizioSmartcastFilters, defaultVizioSmartcastFilters);
			Map<String, String> vizioSmartCastFiltersMap = ScreenDeviceConfig.deserializeFilters(vizioSmartcastFilters);
			return AllowedDeviceFilter.doesServiceMatchFilters(this, vizioSmartCastFiltersMap);

		} catch (JSONException e) {
			// A JSONException while building or reading the filters counts as not matching.
			Logger.e(LOG_TAG, "JSON array while checking googlecast of vizio smartcast");
			Logger.wtf();
			return false;
		}
	}

	/**
	 * Three gates in order: LG_WEBOS must be in the allowed set, the config flag (default true)
	 * must not be false, and the model name must match the filters. A ConfigDBException returns
	 * false.
	 */
	private boolean shouldFilterGooglecastOfLGWebOS() {

		try {

			Set<String> allowedDevices = ConfigManager.getInstance().getAllowedDeviceSet();
			if ((null == allowedDevices) || !allowedDevices.contains(DeviceType.LG_WEBOS.mConfigName) ) {
                return false;
            }

			Boolean shouldFilterGooglecastOfLGWebOS = JSONReader.getBoolean(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfLGWebOS, true);
            if (!shouldFilterGooglecastOfLGWebOS) {
                return false;
            }

			return isGooglecastServiceOfLGWebOSDevice();

		} catch (ConfigDBException e) {
			Logger.e(LOG_TAG, "Config is not active");
			Logger.wtf();
			return false;
		}

	}

	@VisibleForTesting
	public boolean isGooglecastServiceOfLGWebOSDevice() {

		try {

		    // A null, empty or UNKNOWN model name returns false before any regex runs, so such a
		    // service is never filtered as LG_WEBOS.
		    if ( null == mModelName || mModelName.isEmpty() || mModelName.equals("UNKNOWN") ) {
		    	// No model name available
				Logger.d(LOG_TAG, "Model name is empty while checking googlecast of LG webOS");
                return false;
            }

			// default filter
			JSONObject defaultLGWebOSFilter = new JSONObject();
			defaultLGWebOSFilter.put("property", "modelName");
			// Default pattern with three alternatives: three characters then one listed letter;
			// OLED, three characters, then a listed digit or x; or NANO or QNED anywhere. Example:
			// OLED55C9X matches as OLED, 55C, 9, X.
			defaultLGWebOSFilter.put("matcher", "^(...)[ajkmnpqrtAJKMNPQRT].+$|^OLED(...)[12345789xX].+$|.*(NANO|QNED).*");

			JSONArray defaultLGWebOSFilters = new JSONArray();
			defaultLGWebOSFilters.put(defaultLGWebOSFilter);

			JSONArray lgWebOSFilters = JSONReader.getJSONArray(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_lgWebOSFilters, defaultLGWebOSFilters);
			Map<String, String> lgWebOSFiltersMap = ScreenDeviceConfig.deserializeFilters(lgWebOSFilters);
			return AllowedDeviceFilter.doesServiceMatchFilters(this, lgWebOSFiltersMap);

		} catch (JSONException e) {
			Logger.e(LOG_TAG, "JSON array while checking googlecast of LG webOS");
			Logger.wtf();
			return false;
		}
	}

	// JSON functions

	@Override
	protected void fromJSONObject(JSONObject jo) {
		super.fromJSONObject(jo);
		try {
			// Route and cast device cannot be rebuilt from JSON, so they are cleared and the port
			// is reset to 0. Only the base-class fields survive a round trip.
			mRouteInfo = null;
			mCastDevice = null;
			mServicePort = 0;
		} catch (Exception e) {
			Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
		}
	}

	@Override
	public String toLongString() {

		// Appends the cast device, the suffixed IP and the port to the base description.
		String basicInfo = super.toLongString();
		StringBuilder builder = new StringBuilder();
		builder.append(basicInfo)
				.append("\n[CastDevice     ] ")
				.append(null == mCastDevice ? "" : mCastDevice.toString())
				.append("\n[IP Address     ] ")
				.append(mInternalIP)
				.append("\n[Service Port   ] ")
				.append(mServicePort)
				.append("\n")
				.append("-----------------");

		return builder.toString();

	}


}
