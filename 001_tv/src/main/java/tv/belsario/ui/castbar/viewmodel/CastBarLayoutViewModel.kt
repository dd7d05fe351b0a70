/*
 * Tracks the cast bar's connection state and the device it should show, and exposes both as
 * LiveData. start registers this model as a session state listener, applies the current session
 * state, picks a device from DeviceCache and registers a local broadcast receiver, so each cache
 * change picks the device again; stopMonitoring undoes both registrations. getTitle and
 * getSubtitle build the bar text from AppConfig strings for a given state, filled in with device
 * details. The NOT_CONNECTED wording depends on deviceCount, which is updated only during device
 * selection. scaleTypeFromIndex turns an integer index into an ImageView.ScaleType.
 */
package tv.belsario.ui.castbar.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.config.AppConfig
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.config.api.ConfigManager
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.DeviceSessionManager
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.castbar.viewmodel.CastBarState.CONNECTED
import tv.belsario.ui.castbar.viewmodel.CastBarState.CONNECTING
import tv.belsario.ui.castbar.viewmodel.CastBarState.NOT_CONNECTED
import tv.belsario.ui.castbar.viewmodel.CastBarState.NO_DEVICE_AVAILABLE
import tv.belsario.ui.config.source.UiConfigTextEnricher
import tv.belsario.utils.Logger

class CastBarLayoutViewModel : ViewModel(), SessionStateListener {

    private val TAG = "VZBSDK_CastBarLayoutViewModel"

    /**
     * Stays null until start runs; the stop path uses a safe call, so stopping before start skips
     * the listener removal.
     */
    var sessionManager: BelsarioSessionManager? = null

    /**
     * Written only inside this model; observers see it through the read-only connectionState.
     */
    private val connectionStateData = MutableLiveData<CastBarState>()
    val connectionState: LiveData<CastBarState> = connectionStateData

    private val selectedDeviceData = MutableLiveData<DeviceInstance>()
    val selectedDevice: LiveData<DeviceInstance> = selectedDeviceData

    /**
     * Number of devices in the [DeviceCache].
     */
    var deviceCount = 0

    /**
     * A [BroadcastReceiver] to listen to updates to the [DeviceCache] instance.
     */
    private val deviceChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, which setting LiveData value
        // requires.
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "deviceChangedReceiver onReceive")
            selectDeviceToBeShown()
        }
    }

    fun start(context: Context) {
        startMonitoring(context)
    }

    /**
     * Register to monitor relevant broadcasts and callbacks
     */
    private fun startMonitoring(context: Context) {
        Logger.d(TAG, "onStart")

        // Listen for session state changes
        sessionManager = BelsarioContext.getInstance().getSessionManager()
        sessionManager?.addSessionStateListener(this)

        // With no session manager the state counts as 1, which maps to NO_DEVICE_AVAILABLE.
        onSessionStateChanged(sessionManager?.getSessionState() ?: 1)
        // Runs after the session state is applied, so an empty cache can override it with
        // NO_DEVICE_AVAILABLE; this selection never sets any other state.
        selectDeviceToBeShown()

        // Register to monitor for changes to the DeviceCache
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(deviceChangedReceiver, IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"))
    }


    /**
     * Selects the device with the lowest priority value in the cache, skipping
     * chromecast devices when the config says so. Without such a device the
     * state becomes [NO_DEVICE_AVAILABLE].
     */
    private fun selectDeviceToBeShown() {
        Logger.d(TAG, "selectDeviceToBeShownOnCastBar")
        // Updated on every selection because getTitle and getSubtitle choose between single and
        // multiple device wording from it.
        deviceCount = DeviceCache.getInstance().sortedDeviceCount
        if (deviceCount > 0) {
            val deviceList = DeviceCache.getInstance().sortedDevices
            // The lowest priority value wins, and the strict comparison keeps the earlier device
            // on ties. Example: priorities 5, none configured (0), 0 pick the second device. A
            // device whose priority is Int.MAX_VALUE is never picked.
            var bestPriority = Int.MAX_VALUE
            var bestDevice: DeviceInstance? = null
            for (deviceInstance in deviceList) {
                val screenDeviceConfig = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.deviceInfo.deviceType)

                if ((deviceInstance.deviceInfo.deviceType == "chromecast") && AppConfig.getInstance().shouldSkipChromecast()) {
                    continue
                }

                // A device type with no screen config counts as priority 0.
                val devicePriority = screenDeviceConfig?.priority ?: 0

                if (devicePriority < bestPriority) {
                    bestDevice = deviceInstance
                    bestPriority = devicePriority
                }
            }

            // On success only selectedDevice changes and the connection state is left alone. With
            // no pick, selectedDevice keeps its previous value while the state becomes
            // NO_DEVICE_AVAILABLE.
            if (null != bestDevice) {
                selectedDeviceData.value = bestDevice
                return
            }
        }

        connectionStateData.value = NO_DEVICE_AVAILABLE
    }

    /**
     * Any index outside 0 to 2, including the -1 default, gives FIT_CENTER.
     */
    fun scaleTypeFromIndex(scaleTypeIndex: Int): ImageView.ScaleType {
        return when (scaleTypeIndex) {
            0 -> ImageView.ScaleType.CENTER
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    fun stopMonitoring(context: Context) {
        Logger.d(TAG, "onStop")

        // Remove the session state listener and the device cache receiver

        sessionManager?.removeSessionStateListener(this)
        // Must be given a context that leads to the same LocalBroadcastManager used in
        // startMonitoring so the receiver is found.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceChangedReceiver)
    }

    // ------------------------------------------------------------------------
    // Session Event Handlers
    // ------------------------------------------------------------------------


    override fun onSessionStateChanged(belsarioSessionState: Int) {
        // NOTE: This only controls the state of the cast bar, NOT the concrete
        // contents like Title, Subtitle and Thumbnail URL
        Logger.d(TAG, "onSessionStateChanged")
        // Session states 1 to 4 map in order to NO_DEVICE_AVAILABLE, NOT_CONNECTED, CONNECTING and
        // CONNECTED; any other value leaves the current state unchanged.
        when (belsarioSessionState) {
            1 -> {
                connectionStateData.value = NO_DEVICE_AVAILABLE
            }

            2 -> {
                connectionStateData.value = NOT_CONNECTED
            }

            3 -> {
                connectionStateData.value = CONNECTING
            }

            4 -> {
                connectionStateData.value = CONNECTED
            }

            else -> {
            }
        }
    }

    /**
     * NOT_CONNECTED fills in the passed selectedDevice, using the single device title when
     * deviceCount is 1, the multiple device title when it is above 1, and an empty template when
     * it is 0. CONNECTING and CONNECTED ignore the parameter and use DeviceSessionManager's
     * selected device. A disabled config flag or any other state returns "".
     */
    fun getTitle(cbState: CastBarState, selectedDevice: DeviceInstance, context: Context): String {
        val configTextEnricher = UiConfigTextEnricher(context)

        when (cbState) {
            NOT_CONNECTED -> {
                if (AppConfig.getInstance().shouldShowNotConnectedCastBar()) {
                    var title = ""
                    if (deviceCount == 1) {
                        title = AppConfig.getInstance().castBarConnectedSingleDeviceTitle
                    } else if (deviceCount > 1) {
                        title = AppConfig.getInstance().castBarConnectedMultipleDeviceTitle
                    }
                    return configTextEnricher.enrichText(title, selectedDevice)
                }
            }

            CONNECTING -> {
                if (AppConfig.getInstance().shouldShowConnectingCastBar()) {
                    val connectedDevice = DeviceSessionManager.getInstance().selectedDevice
                    val title = AppConfig.getInstance().castBarConnectingTitle
                    return configTextEnricher.enrichText(title, connectedDevice)
                }
            }

            CONNECTED -> {
                if (AppConfig.getInstance().shouldShowConnectedCastBar()) {
                    val connectedDevice = DeviceSessionManager.getInstance().selectedDevice
                    val title = AppConfig.getInstance().castBarConnectedTitle
                    return configTextEnricher.enrichText(title, connectedDevice)
                }
            }

            else -> {
            }
        }
        return ""
    }

    /**
     * Follows the same state and deviceCount rules as getTitle, using the subtitle strings from
     * AppConfig.
     */
    fun getSubtitle(cbState: CastBarState, selectedDevice: DeviceInstance, context: Context): String {
        val configTextEnricher = UiConfigTextEnricher(context)

        when (cbState) {
            NOT_CONNECTED -> {
                if (AppConfig.getInstance().shouldShowNotConnectedCastBar()) {
                    var subTitle = ""
                    if (deviceCount == 1) {
                        subTitle = AppConfig.getInstance().castBarConnectedSingleDeviceSubTitle
                    } else if (deviceCount > 1) {
                        subTitle = AppConfig.getInstance().castBarConnectedMultipleDeviceSubTitle
                    }
                    return configTextEnricher.enrichText(subTitle, selectedDevice)
                }
            }

            CONNECTING -> {
                if (AppConfig.getInstance().shouldShowConnectingCastBar()) {
                    val connectedDevice = DeviceSessionManager.getInstance().selectedDevice
                    val subTitle = AppConfig.getInstance().castBarConnectingSubTitle
                    return configTextEnricher.enrichText(subTitle, connectedDevice)
                }
            }

            CONNECTED -> {
                if (AppConfig.getInstance().shouldShowConnectedCastBar()) {
                    val connectedDevice = DeviceSessionManager.getInstance().selectedDevice
                    val subTitle = AppConfig.getInstance().castBarConnectedSubTitle
                    return configTextEnricher.enrichText(subTitle, connectedDevice)
                }
            }

            else -> {
            }
        }

        return ""
    }
}
