/*
 * Drives a cast bar's state from two sources: session state callbacks and device-cache change
 * broadcasts. It also builds the bar's title and subtitle text. init must run first: it registers
 * this instance as a session listener and registers a local broadcast receiver, and onStop with a
 * context removes both, so the two calls must be paired. Each cache broadcast reruns device
 * selection, which publishes the allowed device with the lowest priority value or falls back to
 * NO_DEVICE_AVAILABLE. Selection also stores allowedDeviceCount, which getTitle and getSubTitle
 * later read to choose between single-device and multiple-device prompts.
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

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.config.source.UiConfigTextEnricher
import tv.belsario.utils.Logger

class CastBarLayoutViewModel : ViewModel(), SessionStateListener {
    private val LOG_TAG = "VZBSDK_CastBarLayoutViewModel"

    /**
     * Stays null until init runs, so onStop before init only unregisters the receiver.
     */
    var sessionManager: BelsarioSessionManager? = null

    /**
     * Written by both onSessionStateChanged and device selection, so whichever runs last decides
     * the state; LiveData's value setter only works on the main thread, so every writer must run
     * there.
     */
    private val _stateLiveData = MutableLiveData<CastBarState>()
    val stateLiveData: LiveData<CastBarState> = _stateLiveData

    /**
     * Only assigned when selection finds a device, so when selection finds none the previously
     * published device stays visible to observers.
     */
    private val _priorityDeviceLiveData = MutableLiveData<DeviceInstance>()
    val priorityDeviceLiveData: LiveData<DeviceInstance> = _priorityDeviceLiveData


    //Total allowed device count. Refreshed whenever the device shown on the cast bar is selected.
    var allowedDeviceCount = 0

    fun init(context: Context) {
        onStart(context)
    }

    /**
     * Indexes 0 to 3 map one-to-one; any other index, such as 7 or -1, falls back to FIT_CENTER,
     * the same as index 3.
     */
    fun getScaleType(scaleTypeIndex: Int): ImageView.ScaleType {
        return when (scaleTypeIndex) {
            0 -> ImageView.ScaleType.CENTER
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            3 -> ImageView.ScaleType.FIT_CENTER
            else -> {
                ImageView.ScaleType.FIT_CENTER
            }
        }
    }

    // Associate cast bar view with Belsario SDK
    private fun onStart(context: Context) {
        Logger.d(LOG_TAG, "onStart")

        val belsarioContext = BelsarioContext.getInstance()

        // Add self as session state listener
        sessionManager = belsarioContext.getSessionManager()
        // The listener is added before the current state is read, so the bar is seeded with the
        // present state and then follows later changes.
        sessionManager?.addSessionStateListener(this)
        // Without a session manager, treat the state as "no device available" (1)
        onSessionStateChanged(
            sessionManager?.sessionState ?: 1
        )
        // Runs after the session state is applied, so when the cache reports no allowed device its
        // NO_DEVICE_AVAILABLE replaces the state derived from the session.
        selectDeviceToBeShownOnCastBar()
        //register receiver for device cache update event
        LocalBroadcastManager.getInstance(context).registerReceiver(
            deviceChangedReceiver, IntentFilter(
                "tv.belsario.action.DEVICE_CACHE_CHANGED"
            )
        )
    }

    // Dissociate cast bar view from Belsario SDK
    fun onStop(context: Context) {
        Logger.d(LOG_TAG, "onStop")
        // Remove self as session state listener
        sessionManager?.removeSessionStateListener(this)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceChangedReceiver)
    }

    // Session state codes: 1 no device, 2 devices found, 3 connecting, 4 connected
    override fun onSessionStateChanged(newState: Int) {
        Logger.d(LOG_TAG, "onSessionStateChanged")
        // Codes outside 1 to 4 match no branch and leave the published state unchanged.
        when (newState) {
            1 -> _stateLiveData.value =
                CastBarState.NO_DEVICE_AVAILABLE

            2 -> _stateLiveData.value =
                CastBarState.NOT_CONNECTED

            3 -> _stateLiveData.value =
                CastBarState.CONNECTING

            4 -> _stateLiveData.value =
                CastBarState.CONNECTED
        }
    }

    // Broadcast receiver to receive device change notifications
    private val deviceChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(LOG_TAG, "deviceChangedReceiver onReceive")
            selectDeviceToBeShownOnCastBar()
        }
    }


    private fun selectDeviceToBeShownOnCastBar() {
        Logger.d(LOG_TAG, "selectDeviceToBeShownOnCastBar")

        val deviceCache = DeviceCache.getInstance()
        // Stored before the check so that getTitle and getSubTitle see the count from the latest
        // selection, including zero.
        allowedDeviceCount = deviceCache.allowedDeviceCount

        if (allowedDeviceCount <= 0) {
            _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
        } else {
            //Get the priority device
            var priorityDevice: DeviceInstance? = null
            // Starting at Int.MAX_VALUE with a strict comparison means ties keep the earlier
            // device: priorities 5, 2, 2 select the first device with 2.
            var priority = Int.MAX_VALUE
            //traverse allowedDevicesList and select device with the lowest priority value.
            for (device in deviceCache.allowedDeviceList) {
                val deviceConfig: ScreenDeviceConfig? =
                    ConfigManager.getInstance()
                        .getScreenDeviceConfig(device.deviceType.mConfigName)

                //Ignore chrome cast device if setting is set to ignore chrome cast device.
                if (device.deviceType.mConfigName == "chromecast"
                    && UiConfigManager.getInstance().flowCastBarShowOnlyNonChromeCastDevices
                ) {
                    continue
                }
                // A device without a screen config gets priority 0, so it outranks any device
                // configured with a positive priority, for example 0 beating 3.
                val devicePriority = deviceConfig?.priority ?: 0
                if (devicePriority < priority) {
                    priorityDevice = device
                    priority = devicePriority
                }
            }
            // Reached with no device when every allowed device was skipped, for example when all
            // are chromecast and the flag is on; the state then becomes NO_DEVICE_AVAILABLE even
            // though allowedDeviceCount stays positive.
            priorityDevice?.let {
                _priorityDeviceLiveData.value = it
            } ?: kotlin.run {
                _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
            }
        }
    }


    /**
     * Returns an empty string whenever the visibility flag for the state is off, and also for
     * NO_DEVICE_AVAILABLE and PLAYING. In NOT_CONNECTED the template is filled from the passed
     * deviceInstance, while CONNECTING and CONNECTED use the currently selected device instead.
     */
    fun getTitle(state: CastBarState, deviceInstance: DeviceInstance, context: Context): String {
        var title: String
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        when (state) {
            CastBarState.NOT_CONNECTED -> if (UiConfigManager.getInstance().flowCastBarNotConnectedVisibility) {
                title = ""
                // With allowedDeviceCount 0, neither prompt is chosen and the empty title still
                // goes through enrichText.
                if (allowedDeviceCount == 1) { //Show Single device prompt.
                    title =
                        UiConfigManager.getInstance().cardCastBarNotConnectedSingleDeviceTitle
                } else if (allowedDeviceCount > 1) { //Show multiple device prompt.
                    title =
                        UiConfigManager.getInstance().cardCastBarNotConnectedMultipleDeviceTitle
                }
                title = uiConfigTextEnricher.enrichText(title, deviceInstance)
                return title
            } else {
                return ""
            }

            CastBarState.CONNECTING -> if (UiConfigManager.getInstance().flowCastBarConnectingVisibility) {
                title =
                    UiConfigManager.getInstance().cardCastBarConnectingTitle
                // This is the device the session model reports as selected, not the priority
                // device shown in NOT_CONNECTED, and it may be null.
                var deviceToBeConnected: DeviceInstance? =
                    CurrentDeviceModelFactory.getInstance().selectedDevice
                title = uiConfigTextEnricher.enrichText(title, deviceToBeConnected)
                return title
            } else {
                return ""
            }

            CastBarState.CONNECTED -> if (UiConfigManager.getInstance().flowCastBarConnectedVisibility) {
                title =
                    UiConfigManager.getInstance().cardCastBarConnectedTitle
                var deviceToBeConnected: DeviceInstance? =
                    CurrentDeviceModelFactory.getInstance().selectedDevice
                title = uiConfigTextEnricher.enrichText(title, deviceToBeConnected)
                return title
            } else {
                return ""
            }

            else -> return ""
        }
    }

    /**
     * Follows the same state and visibility rules as getTitle, reading the subtitle keys instead.
     * In NOT_CONNECTED, a count of 1 picks the single-device subtitle, 2 or more picks the
     * multiple-device subtitle, and 0 leaves it empty.
     */
    fun getSubTitle(state: CastBarState, deviceInstance: DeviceInstance, context: Context): String {
        var subTitle: String
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        when (state) {
            CastBarState.NOT_CONNECTED -> if (UiConfigManager.getInstance().flowCastBarNotConnectedVisibility) {
                subTitle = ""
                if (allowedDeviceCount == 1) { //Show Single device prompt.
                    subTitle =
                        UiConfigManager.getInstance()
                            .cardCastBarNotConnectedSingleDeviceSubTitle
                } else if (allowedDeviceCount > 1) { //Show multiple device prompt.
                    subTitle =
                        UiConfigManager.getInstance()
                            .cardCastBarNotConnectedMultipleDeviceSubTitle
                }
                subTitle = uiConfigTextEnricher.enrichText(subTitle, deviceInstance)
                return subTitle
            } else {
                return ""
            }

            CastBarState.CONNECTING -> if (UiConfigManager.getInstance().flowCastBarConnectingVisibility) {
                // Filled from the selected device in the session model rather than the
                // deviceInstance argument, matching getTitle for this state.
                subTitle = UiConfigManager.getInstance().cardCastBarConnectingSubTitle
                subTitle = uiConfigTextEnricher.enrichText(
                    subTitle,
                    CurrentDeviceModelFactory.getInstance().selectedDevice
                )
                return subTitle
            } else {
                return ""
            }

            CastBarState.CONNECTED -> if (UiConfigManager.getInstance().flowCastBarConnectedVisibility) {
                subTitle = UiConfigManager.getInstance().cardCastBarConnectedSubTitle
                subTitle = uiConfigTextEnricher.enrichText(
                    subTitle,
                    CurrentDeviceModelFactory.getInstance().selectedDevice
                )
                return subTitle
            } else {
                return ""
            }

            else -> return ""
        }
    }
}
