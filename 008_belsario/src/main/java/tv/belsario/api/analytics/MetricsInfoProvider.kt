/*
 * Builds a snapshot of analytics properties about the current session, screen devices, network and
 * requested video each time coreMetricsProperties is read. The getter swaps in a new
 * MetricsProperties object, then runs a fixed series of private append steps that each read live
 * state from singletons and write keys into that shared mProperties field. The steps must run only
 * after that reset, or they would write into the object returned by the previous read. Order
 * matters in one place: addFlowAttributes writes the entry point key a second time, this time from
 * the workflow state. No step keeps state between reads apart from mProperties itself.
 */
package tv.belsario.api.analytics

import android.os.Build
import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tv.belsario.api.SmartPlayCardVisibility
import tv.belsario.api.SmartPlayOptions
import tv.belsario.api.BelsarioContext
import tv.belsario.config.api.ConfigDBException
import tv.belsario.config.api.ConfigManager
import tv.belsario.core.VideoInfo
import tv.belsario.environment.Environment
import tv.belsario.metrics.GeoProvider
import tv.belsario.metrics.MetricsProperties
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.DeviceType
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.workflows.UiWorkflowManager
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager
import tv.belsario.ui.workflows.states.UIWorkflowState
import tv.belsario.utils.CarrierInfo
import tv.belsario.utils.JSONUtils
import tv.belsario.utils.Logger

class MetricsInfoProvider {

    private val LOG_TAG = "VZBSDK_MetricsInfoProvider"

    /**
     * Working object that the append helpers write into. It is replaced at the start of each
     * getter read, so an object already handed to a caller is not written to by later reads.
     */
    private var mProperties = MetricsProperties()

    /**
     * Nothing is cached: each read rebuilds every key from current device, network, workflow and
     * video state. The calls run in this order, and a helper run later can add to or repeat keys
     * written earlier.
     */
    val coreMetricsProperties: MetricsProperties
        get() {
            mProperties = MetricsProperties()

            appendDefaults()
            addFlowAttributes()
            appendGeoLocation()
            appendIsAllowedScreenDeviceAvailable()
            appendIsAnyScreenDeviceAvailable()
            appendAllScreenDevicesList()
            appendAllowedScreenDevicesList()
            appendSelectedScreenDevice()
            appendIsScreenDeviceSelected()
            appendIsAutoSelectedScreenDevice()
            appendRequestedVideoInfo()

            return mProperties
        }

    /**
     * Writes the keys that need no selected device: entry point, form factor, SDK and OS versions,
     * device id, carrier lists, Wi-Fi and network details, and descriptors of WAN and Wi-Fi
     * devices found in the device cache.
     */
    private fun appendDefaults() {
        val entryPoint: EntryPointManager.EntryPoint = BelsarioUi.getWorkflowManager().getLastWorkflowEntryPoint()
        mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, entryPoint.toString())

        // Without an application context the screen type stays UNKNOWN. Otherwise UiUtils decides
        // between mobile and tablet.
        var remoteDeviceScreenType = MetricsProperties.Key.UNKNOWN
        val context = BelsarioContext.getInstance().getApplicationContext()
        if (context != null) {
            remoteDeviceScreenType = if (UiUtils.isPhone(context)) MetricsProperties.Key.mobile else MetricsProperties.Key.tablet
        }
        mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE, remoteDeviceScreenType)
        mProperties.put(MetricsProperties.Key.REMOTE_SDK_VERSION, "6.9.7-dev-url-rc2")
        mProperties.put(MetricsProperties.Key.REMOTE_OS_VERSION, Build.VERSION.RELEASE)
        mProperties.put(MetricsProperties.Key.IDFV, ConfigManager.getInstance().getDeviceID())
        val carrierInfo = CarrierInfo(context)
        mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_REGISTERED_CARRIERS, carrierInfo.getRegisteredCarriers())
        mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_CURRENT_CARRIERS, carrierInfo.getCurrentCarriers())

        // The Wi-Fi values stay at their defaults (0 and empty strings) unless the device is on a
        // local network. For example, when it is off Wi-Fi, WIFI_ON_COUNT is 0 and SSID, BSSID and
        // both IP addresses are reported as "UNKNOWN".
        val networkInfo = Environment.getNetworkInfo()
        val networkSessionId: String = networkInfo.getSessionId()
        val isConnectedToWiFi = networkInfo.isConnectedToLocalNetwork
        var wifiOnCount = 0
        var ssid = ""
        var bssid = ""
        var externalIp: String? = ""
        var ipV6: String? = ""

        if (isConnectedToWiFi) {
            wifiOnCount = Environment.getNetworkManager().getWifiOnCount()
            ssid = networkInfo.getSsid()!!
            bssid = networkInfo.getBssid()!!
            // An address lookup that throws ConfigDBException falls back to an empty string. It is
            // then reported as "UNKNOWN" below instead of stopping the whole snapshot.
            try {
                externalIp = ConfigManager.getInstance().getExternalIPV4Address()
            } catch (e: ConfigDBException) {
                externalIp = ""
            }

            try {
                ipV6 = ConfigManager.getInstance().getIPv6Address()
            } catch (e: ConfigDBException) {
                ipV6 = ""
            }
        }

        mProperties.put(MetricsProperties.Key.WIFI_CONNECTED, isConnectedToWiFi)
        // TextUtils.isEmpty is true for both null and "", so either case is sent as the literal
        // "UNKNOWN".
        mProperties.put(MetricsProperties.Key.WIFI_SSID, if (TextUtils.isEmpty(ssid)) "UNKNOWN" else ssid)
        mProperties.put(MetricsProperties.Key.WIFI_BSSID, if (TextUtils.isEmpty(bssid)) "UNKNOWN" else bssid)
        mProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, wifiOnCount)
        mProperties.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS, if (TextUtils.isEmpty(externalIp)) "UNKNOWN" else externalIp)
        mProperties.put(MetricsProperties.Key.IPV6_ADDRESS, if (TextUtils.isEmpty(ipV6)) "UNKNOWN" else ipV6)
        mProperties.put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID, if (TextUtils.isEmpty(networkSessionId)) "UNKNOWN" else networkSessionId)

        // Each found device becomes one descriptor string made of its id, friendly name,
        // manufacturer, model name, model number and serial. A null field is formatted by %s as
        // the text "null".
        val wanDevices = ArrayList<String>()
        val wifiDevices = ArrayList<String>()
        val devices = DeviceCache.getInstance().getFoundDeviceList()
        for (device in devices) {
            val wifi_wan_id = String.format("id::%s--fn::%s--man::%s--modname::%s--modnum::%s--snum::%s",
                device.mBelsarioUniqueDeviceID, device.mFriendlyName, device.mManufacturer, device.mModelName, device.mModelNumber, device.mSerialNumber)

            // Devices of any type other than WAN or Wi-Fi are left out of both lists. Enum
            // constants are singletons, so the identity check is enough.
            if (device.mBelsarioDeviceType === DeviceType.WAN_DEVICE) {
                wanDevices.add(wifi_wan_id)
            } else if (device.mBelsarioDeviceType === DeviceType.WIFI_DEVICE) {
                wifiDevices.add(wifi_wan_id)
            }
        }
        mProperties.put(MetricsProperties.Key.WANS, wanDevices)
        mProperties.put(MetricsProperties.Key.WIFIS, wifiDevices)
    }

    /**
     * Works only when a last-created entry point manager exists. Otherwise the entry point written
     * by appendDefaults stands, and the smart-play keys are not written at all.
     */
    private fun addFlowAttributes() {
        val uiWorkflowManager: UiWorkflowManager = BelsarioUi.getWorkflowManager()
        val entryPointManager = uiWorkflowManager.getLastCreatedEntryPointManager()
        if (entryPointManager != null) {
            val state: UIWorkflowState = entryPointManager.getWorkflowState()
            val entryPoint = state.getEntryPoint()
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, entryPoint)
            val smartPlayOptions: SmartPlayOptions = state.getSmartPlayOptions()
            appendSmartPlayOptions(smartPlayOptions)
        }
    }

    /**
     * A null options object still produces both keys. IS_FROM_SMARTNOTIFICATION is put as null,
     * and the card visibility falls back to "ShowHideBasedOnConfiguration".
     */
    private fun appendSmartPlayOptions(smartPlayOptions: SmartPlayOptions?) {

        val isFromSmartNotification = smartPlayOptions?.isFromSmartNotification
        Logger.v(LOG_TAG, "Adding flow parameter isFromSmartNotification = $isFromSmartNotification")
        mProperties.put(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION, isFromSmartNotification)

        var smartPlayCardVisibility = "ShowHideBasedOnConfiguration"
        // Maps each enum constant to its short label. The else branch covers null and any other
        // constant, keeping the default label.
        when (smartPlayOptions?.smartPlayCardVisibility) {
            SmartPlayCardVisibility.SmartPlayCardVisibilityShowHideBasedOnConfiguration ->       smartPlayCardVisibility = "ShowHideBasedOnConfiguration"
            SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow -> smartPlayCardVisibility = "ForceShow"
            SmartPlayCardVisibility.SmartPlayCardVisibilityForceHide -> smartPlayCardVisibility = "ForceHide"
            else -> {}
        }
        mProperties.put(MetricsProperties.Key.SMART_PLAY_CARD_VISIBILITY, smartPlayCardVisibility)
    }

    /**
     * Without a context no provider is built, so both coordinates count as 0.0. Any coordinate
     * exactly equal to 0.0 is sent as "UNKNOWN"; for example, a latitude of 0.0 from the provider
     * is reported as "UNKNOWN", not "0.0".
     */
    private fun appendGeoLocation() {
        var mGeoProvider: GeoProvider? = null
        val context = BelsarioContext.getInstance().getApplicationContext()
        if (context != null) {
            mGeoProvider = GeoProvider(context)
        }
        val lat = if (mGeoProvider != null) mGeoProvider.getLatitude() else 0.0
        val lon = if (mGeoProvider != null) mGeoProvider.getLongitude() else 0.0
        val latitude = if (lat != 0.0) lat.toString() else "UNKNOWN"
        val longitude = if (lon != 0.0) lon.toString() else "UNKNOWN"

        mProperties.put(MetricsProperties.Key.GEO_LAT, latitude)
        mProperties.put(MetricsProperties.Key.GEO_LONG, longitude)
    }

    /**
     * True only when the device cache reports at least one allowed device. A count of 0 gives
     * false.
     */
    private fun appendIsAllowedScreenDeviceAvailable() {
        mProperties.put(MetricsProperties.Key.IS_ALLOWED_SCREEN_DEVICE_AVAILABLE, DeviceCache.getInstance().getAllowedDeviceCount() > 0)
    }

    /**
     * Uses the count of all found devices, allowed or not, so it can be true while the allowed
     * flag above is false.
     */
    private fun appendIsAnyScreenDeviceAvailable() {
        mProperties.put(MetricsProperties.Key.IS_ANY_SCREEN_DEVICE_AVAILABLE, DeviceCache.getInstance().getFoundDeviceCount() > 0)
    }

    /**
     * One entry per found device, in cache order. Duplicates are kept, so two devices of the same
     * type give two entries.
     */
    private fun appendAllScreenDevicesList() {
        val allDevices = DeviceCache.getInstance().getFoundDeviceList()
        val allDeviceList = JSONArray()
        for (device in allDevices) {
            allDeviceList.put(device.getDeviceType())
        }
        mProperties.put(MetricsProperties.Key.ALL_SCREEN_DEVICES_LIST, allDeviceList)
    }

    /**
     * Same shape as the full list, but limited to the devices the cache reports as allowed.
     */
    private fun appendAllowedScreenDevicesList() {
        val allowedDevices = DeviceCache.getInstance().getAllowedDeviceList()
        val deviceList = JSONArray()
        for (device in allowedDevices) {
            deviceList.put(device.getDeviceType())
        }
        mProperties.put(MetricsProperties.Key.ALLOWED_SCREEN_DEVICES_LIST, deviceList)
    }

    /**
     * The local device counts as no selection. In that case type, manufacturer and model stay
     * UNKNOWN, and the id, allow status and optional screen keys are not written.
     */
    private fun appendSelectedScreenDevice() {
        val selectedDevice = getSelectedDevice()
        var deviceType: DeviceType? = DeviceType.UNKNOWN
        var manufacturer: String? = "UNKNOWN"
        var modelName: String? = "UNKNOWN"

        if (selectedDevice != null && DeviceInstance.getLocalDevice() != selectedDevice) {
            deviceType = selectedDevice.getDeviceType()
            manufacturer = selectedDevice.mManufacturer
            modelName = selectedDevice.mModelName

            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, selectedDevice.mBelsarioUniqueDeviceID)
            mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, selectedDevice.getAllowStatus().name)

            // Each optional attribute is written only when non-null, so a missing value leaves the
            // key absent instead of storing null.
            if (selectedDevice.mIdfa != null)
                mProperties.put(MetricsProperties.Key.SCREEN_IDFA, selectedDevice.mIdfa)
            if (selectedDevice.mFriendlyName != null)
                mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, selectedDevice.mFriendlyName)
            if (selectedDevice.mSerialNumber != null)
                mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, selectedDevice.mSerialNumber)
            if (selectedDevice.mWifiSSID != null)
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, selectedDevice.mWifiSSID)
            if (selectedDevice.mWifiBSSID != null)
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, selectedDevice.mWifiBSSID)
            if (selectedDevice.mWifiMac != null)
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, selectedDevice.mWifiMac)
            if (selectedDevice.mEthMac != null)
                mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, selectedDevice.mEthMac)
            if (selectedDevice.mMacAddress != null)
                mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, selectedDevice.mMacAddress)
            if (selectedDevice.mDeviceVersion != null)
                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, selectedDevice.mDeviceVersion)
            if (selectedDevice.mModelNumber != null)
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, selectedDevice.mModelNumber)
            if (selectedDevice.getRealIP() != null)
                mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, selectedDevice.getRealIP())
        }
        // These three keys are written in every case, with real values or the UNKNOWN defaults.
        mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, deviceType)
        mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, manufacturer)
        mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, modelName)
    }

    /**
     * Uses the same test as appendSelectedScreenDevice, so this flag is true exactly when the
     * screen id and allow status were written.
     */
    private fun appendIsScreenDeviceSelected() {
        val selectedDevice = getSelectedDevice()
        var isScreenDeviceSelected = false
        if (selectedDevice != null && DeviceInstance.getLocalDevice() != selectedDevice) {
            isScreenDeviceSelected = true
        }
        mProperties.put(MetricsProperties.Key.IS_SCREEN_DEVICE_SELECTED, isScreenDeviceSelected)
    }

    /**
     * Reads the current selection from the device model singleton on every call, without caching
     * it.
     */
    private fun getSelectedDevice(): DeviceInstance? {
        return CurrentDeviceModelFactory.getInstance().selectedDevice
    }

    /**
     * True only when the workflow state holds an automatically selected device instance. It is not
     * compared with the device that is currently selected.
     */
    private fun appendIsAutoSelectedScreenDevice() {
        var isAutoSelected = false
        val entryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager()
        if (entryPointManager != null) {
            val autoSelectedDevice = entryPointManager.getWorkflowState().getAutomaticDeviceSelectionState().getAutomaticallySelectedDeviceInstance()
            if (autoSelectedDevice != null) {
                isAutoSelected = true
            }
        }
        mProperties.put(MetricsProperties.Key.AUTO_SELECTED, isAutoSelected)
    }

    /**
     * Reports the video that was requested, as tracked by CurrentVideoModel.
     */
    private fun appendRequestedVideoInfo() {
        appendVideoInfo(CurrentVideoModel.getInstance().getRequestedVideo())
    }

    /**
     * With no video, id, title and live flag are all "UNKNOWN". Otherwise the live flag is sent as
     * the text "true" or "false".
     */
    private fun appendVideoInfo(videoInfo: VideoInfo?) {
        var guid: String? = "UNKNOWN"
        var title: String? = "UNKNOWN"
        var isLive = "UNKNOWN"

        if (videoInfo != null) {
            guid = videoInfo.getGUID()
            title = videoInfo.getTitle()
            isLive = videoInfo.isLive().toString()
        }

        mProperties.put(MetricsProperties.Key.VIDEO_ID, guid)
        mProperties.put(MetricsProperties.Key.VIDEO_TITLE, title)
        mProperties.put(MetricsProperties.Key.VIDEO_IS_LIVE, isLive)

        // The custom sections follow and add their own prefixed keys on top of the fixed video
        // keys.
        appendCustomMetadata(videoInfo)
        appendCustomStreamInfo(videoInfo)
    }

    /**
     * Runs only when there is a video whose metadata holds at least one custom key. Nested custom
     * metadata is flattened into a single-level object before merging.
     */
    private fun appendCustomMetadata(videoInfo: VideoInfo?) {
        if (videoInfo != null
            && videoInfo.getMetadata() != null
            && videoInfo.getMetadata().customMetadata.length() > 0) {
            val flattenedCustomMetadata = JSONObject()
            try {
                JSONUtils.flatten(
                    null,
                    videoInfo.getMetadata().customMetadata,
                    flattenedCustomMetadata
                )
            } catch (e: JSONException) {
                Logger.e(
                    LOG_TAG,
                    "Error flattening custommetadata keys : " + e.localizedMessage
                )
            }

            // Prefix and "_" separator are passed to prefixAttributeKeysWith so these keys sit
            // apart from the fixed metric keys before combine merges them in.
            val prefix = "CUSTOM_METADATA"
            mProperties.combine(
                JSONUtils.prefixAttributeKeysWith(
                    prefix,
                    "_",
                    flattenedCustomMetadata
                )
            )
        }
    }

    /**
     * Same flatten, prefix and merge sequence as the custom metadata, applied to the stream info's
     * custom section with its own prefix.
     */
    private fun appendCustomStreamInfo(videoInfo: VideoInfo?) {
        if (videoInfo != null
            && videoInfo.getStreamInfo() != null
            && videoInfo.getStreamInfo().customStreamInfo.length() > 0) {
            val flattenedCustomStreamInfo = JSONObject()
            try {
                JSONUtils.flatten(
                    null,
                    videoInfo.getStreamInfo().customStreamInfo,
                    flattenedCustomStreamInfo
                )
            } catch (e: JSONException) {
                Logger.e(
                    LOG_TAG,
                    "Error flattening customstreaminfo keys : " + e.localizedMessage
                )
            }

            val prefix = "CUSTOM_STREAMINFO"
            mProperties.combine(
                JSONUtils.prefixAttributeKeysWith(
                    prefix,
                    "_",
                    flattenedCustomStreamInfo
                )
            )
        }
    }

}
