/*
 * Turns session state callbacks and device cache broadcasts into LiveData that a cast bar
 * observes, and builds the title and subtitle text for it. Call init first: it registers this
 * object as a session listener, sets the starting state, picks a device and registers a local
 * broadcast receiver. onStop undoes both registrations and needs the same context. The text
 * getters read allowedDeviceCount, which the last device selection stored, so their output depends
 * on when that selection last ran.
 */
package tv.belsario.ui.castbar.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.ImageView.ScaleType

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.config.api.ConfigDBException
import tv.belsario.config.api.ConfigManager
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.config.source.UiConfigTextEnricher
import tv.belsario.utils.Logger

class CastBarLayoutViewModel : ViewModel(), SessionStateListener {
    private val LOG_TAG: String = "VZBSDK_CastBarLayoutViewModel"
    /**
     * Set in onStart; stays null until init runs.
     */
    var sessionManager: BelsarioSessionManager? = null
    private val _stateLiveData = MutableLiveData<CastBarState>()
    val stateLiveData: LiveData<CastBarState> = _stateLiveData
    private val _priorityDeviceLiveData = MutableLiveData<DeviceInstance>()
    val priorityDeviceLiveData: LiveData<DeviceInstance> = _priorityDeviceLiveData
    /**
     * Copied from DeviceCache on each device selection and used by the text getters to choose
     * single or multiple device text. It is 0 before the first selection, and then the
     * NOT_CONNECTED text is built from an empty template.
     */
    var allowedDeviceCount = 0

    /**
     * Initialize this instance
     */
    fun init(context: Context) {
        onStart(context)
    }

    /**
     * Indices 0 to 3 map to four scale types, and any other value, including negatives, falls back
     * to FIT_CENTER. So index 3 and index 9 give the same result.
     */
    fun getScaleType(scaleTypeIndex: Int): ScaleType {
        val scaleType = when(scaleTypeIndex){
            0 -> {
                ScaleType.CENTER
            }
            1 -> {
                ScaleType.CENTER_CROP
            }
            2 -> {
                ScaleType.CENTER_INSIDE
            }
            3 -> {
                ScaleType.FIT_CENTER
            }
            else -> {
                ScaleType.FIT_CENTER
            }
        }
        return scaleType
    }

      /**
       * Reruns device selection on each DEVICE_CACHE_CHANGED broadcast. onStart registers this
       * same instance and onStop unregisters it.
       */
      private val deviceChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(LOG_TAG, "deviceChangedReceiver onReceive")


            // select device to be shown
            selectDeviceToBeShownOnCastBar()
        }
    }


    private fun onStart(context: Context) {
        Logger.d(LOG_TAG, "onStart")
        sessionManager = BelsarioContext.getInstance().sessionManager
        sessionManager?.addSessionStateListener(this)
        // The listener is added before the current state is read, so a change that lands between
        // the two still reaches onSessionStateChanged. With no session manager, 1 is used, which
        // yields NO_DEVICE_AVAILABLE.
        onSessionStateChanged(sessionManager?.getSessionState() ?: 1)

        // select device to be shown
        selectDeviceToBeShownOnCastBar()

        // Registration comes after the first selection, so the initial device is chosen once here
        // rather than in response to a broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            deviceChangedReceiver, IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED")
        )
    }

    fun onStop(context: Context) {
        Logger.d(LOG_TAG, "onStop")
        sessionManager?.removeSessionStateListener(this)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceChangedReceiver)
    }

    // session state changed
    override fun onSessionStateChanged(newState: Int) {
        Logger.d(LOG_TAG, "onSessionStateChanged")
        // Only codes 1 to 4 set a state; any other code leaves the current state as it is.
        when(newState){
            1 -> {
                _stateLiveData.value = (CastBarState.NO_DEVICE_AVAILABLE)
            }
            2 -> {
                _stateLiveData.value = (CastBarState.NOT_CONNECTED)
            }
            3 -> {
                _stateLiveData.value = (CastBarState.CONNECTING)
            }
            4 -> {
                _stateLiveData.value = (CastBarState.CONNECTED)
            }
            else -> {

            }
        }
    }

    // find allowed devices and selects one device to be shown
    // Strategy is to pick the highest priority device based on config priority
    // and in case of tie, pick the first device
    private fun selectDeviceToBeShownOnCastBar() {
        Logger.d(LOG_TAG, "selectDeviceToBeShownOnCastBar")
        // This method and session callbacks both write _stateLiveData, so whichever runs last
        // decides the state. A device change can replace a connected state with
        // NO_DEVICE_AVAILABLE.
        allowedDeviceCount = DeviceCache.getInstance().allowedDeviceCount
        if (allowedDeviceCount <= 0) {
            _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
        } else {
            var selectedDevice: DeviceInstance? = null

            // The lowest number wins, and starting at Int.MAX_VALUE lets the first eligible device
            // always qualify. For priorities 5, 2, 2 the second device is picked, because the
            // strict less-than keeps the earlier device on a tie. A null config counts as priority
            // 0.
            var selectedDevicePriority = Int.MAX_VALUE

            val allowedDevices = DeviceCache.getInstance().allowedDeviceList
            for (device in allowedDevices) {
                try {
                    // The config is fetched before the chromecast check. A skipped device can
                    // therefore still throw here, which only logs an error.
                    val deviceConfig = ConfigManager.getInstance().getScreenDeviceConfig(
                        device.deviceType.mConfigName
                    )

                    if (device.deviceType.mConfigName == "chromecast" && UiConfigManager.getInstance()
                            .getFlowCastBarShowOnlyNonChromeCastDevices()
                    ) continue

                    val priority = deviceConfig?.priority ?: 0
                    if (priority < selectedDevicePriority) {
                        selectedDevice = device
                        selectedDevicePriority = priority
                    }
                } catch (e: ConfigDBException) {
                    Logger.e(LOG_TAG, "Config not fetched yet? $e")
                }
            }

            // If every allowed device was skipped or failed, the state becomes NO_DEVICE_AVAILABLE
            // even though the count was positive. In that case _priorityDeviceLiveData keeps its
            // previous value.
            if (selectedDevice != null) {
                _priorityDeviceLiveData.value = (selectedDevice)
            } else {
                _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
            }
        }
    }

    /**
     * NOT_CONNECTED enriches text with the passed device and the stored count. CONNECTING and
     * CONNECTED ignore the parameter and use the device selected in CurrentDeviceModelFactory.
     * Each state returns an empty string when its visibility flag is off, and NO_DEVICE_AVAILABLE
     * always returns an empty string.
     */
    fun getTitle(state: CastBarState, deviceInstance: DeviceInstance, context: Context): String {
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        when(state){
            CastBarState.NOT_CONNECTED -> {
                if(UiConfigManager.getInstance().getFlowCastBarNotConnectedVisibility()){
                    var title = ""
                    // A count of 0 or less picks neither template, so an empty string is enriched.
                    if (allowedDeviceCount == 1) {
                        title =
                            UiConfigManager.getInstance().getCardCastBarNotConnectedSingleDeviceTitle()
                    } else if (allowedDeviceCount > 1) {
                        title = UiConfigManager.getInstance().getCardCastBarNotConnectedMultipleDeviceTitle()
                    }
                    title = uiConfigTextEnricher.enrichText(title, deviceInstance)
                    return title
                }

                return ""
            }
            CastBarState.CONNECTING -> {
                if(UiConfigManager.getInstance().getFlowCastBarConnectingVisibility()){
                    // This local shadows the deviceInstance parameter, so the text describes the
                    // device being connected rather than the one passed in.
                    val deviceInstance = CurrentDeviceModelFactory.getInstance().selectedDevice
                    var title = UiConfigManager.getInstance().getCardCastBarConnectingTitle()
                    title = uiConfigTextEnricher.enrichText(title, deviceInstance)
                    return title
                }

                return ""
            }
            CastBarState.CONNECTED -> {
                if(UiConfigManager.getInstance().getFlowCastBarConnectedVisibility()) {
                    // This also shadows the parameter, so the connected title names the current
                    // session device.
                    val deviceInstance = CurrentDeviceModelFactory.getInstance().selectedDevice
                    var title = UiConfigManager.getInstance().getCardCastBarConnectedTitle()
                    title = uiConfigTextEnricher.enrichText(title, deviceInstance)
                    return title
                }

                return ""
            }
            else -> {
                return ""
            }
        }
    }

    /**
     * Mirrors getTitle branch for branch with the subtitle templates, including the shadowed
     * device in the connecting and connected cases and the dependence on allowedDeviceCount.
     */
    fun getSubTitle(state: CastBarState, deviceInstance: DeviceInstance, context: Context): String {
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        when(state){
            CastBarState.NOT_CONNECTED -> {
                if(UiConfigManager.getInstance().getFlowCastBarNotConnectedVisibility()){
                    var subTitle = ""
                    // As in getTitle, a count of 0 leaves the subtitle empty before enrichment.
                    if (allowedDeviceCount == 1) {
                        subTitle =
                            UiConfigManager.getInstance().getCardCastBarNotConnectedSingleDeviceSubTitle()
                    } else if (allowedDeviceCount > 1) {
                        subTitle = UiConfigManager.getInstance()
                            .getCardCastBarNotConnectedMultipleDeviceSubTitle()
                    }
                    subTitle = uiConfigTextEnricher.enrichText(subTitle, deviceInstance)
                    return subTitle
                }

                return ""
            }
            CastBarState.CONNECTING -> {
                if(UiConfigManager.getInstance().getFlowCastBarConnectingVisibility()) {
                    // Uses the selected session device, not the parameter.
                    val deviceInstance = CurrentDeviceModelFactory.getInstance().selectedDevice
                    var subTitle = UiConfigManager.getInstance().getCardCastBarConnectingSubTitle()
                    subTitle = uiConfigTextEnricher.enrichText(subTitle, deviceInstance)
                    return subTitle
                }

                return ""
            }
            CastBarState.CONNECTED -> {
                if(UiConfigManager.getInstance().getFlowCastBarConnectedVisibility()) {
                    // Uses the selected session device, not the parameter.
                    val deviceInstance = CurrentDeviceModelFactory.getInstance().selectedDevice
                    var subTitle = UiConfigManager.getInstance().getCardCastBarConnectedSubTitle()
                    subTitle = uiConfigTextEnricher.enrichText(subTitle, deviceInstance)
                    return subTitle
                }

                return ""
            }
            else -> {
                return ""
            }
        }
    }
}
