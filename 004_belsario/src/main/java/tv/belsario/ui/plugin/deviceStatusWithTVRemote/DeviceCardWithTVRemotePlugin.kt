/*
 * Shows the selected device and its state on a full card view and a mini card view, and reacts to
 * taps on them. Views are built only when getView asks for them, and only after onShow has stored
 * an activity context. Until then getView returns null. onShow starts a main-thread collector that
 * pushes each device state from the plugin manager into whichever views exist. onHide cancels that
 * collector and drops the context and both views. A tap on the full view's action button
 * disconnects the session, while a tap on the mini view emits OnViewTapped on eventsObservable.
 */
package tv.belsario.ui.plugin.deviceStatusWithTVRemote

import android.content.Context
import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.ui.plugin.deviceStatus.CoreDeviceCardMiniView
import tv.belsario.utils.Logger

class DeviceCardWithTVRemotePlugin : CardPlugin {

    companion object {
        private const val LOG_TAG = "DeviceCardWithDPadPlugin"

        const val DEVICE_CARD_WITH_DPAD_PLUGIN_ID = "device_card_with_dpad"
    }

    override val pluginId: String = DEVICE_CARD_WITH_DPAD_PLUGIN_ID

    /**
     * With no replay or buffer, emit suspends until current subscribers take the event, and an
     * event emitted with no subscriber is lost.
     */
    private val _eventsObservable = MutableSharedFlow<CardPluginEvent>()

    override val eventsObservable = _eventsObservable.asSharedFlow()

    private var deviceStatusFullView: DeviceCardWithTVRemoteFullView? = null
    private var deviceStatusMiniView: CoreDeviceCardMiniView? = null

    private var activityContext: Context? = null
    /**
     * The Main dispatcher keeps collection and emits on the UI thread, where the view setters run.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Keeping the job lets a repeated onShow replace the collector instead of adding a second one.
     */
    private var deviceStateJob: Job? = null

    override fun canShow(): Boolean {
        //If you want to enable this plugin based on some condition,
        //you can add that condition here
        return true
    }

    override fun hasIME(): Boolean {
        return false
    }

    override fun getView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL -> getOrCreateFullView()

            CardPluginViewType.MINI -> getOrCreateMiniView()

            //Lets reuse the same view.
            CardPluginViewType.FULL_MINUS_MINI -> getOrCreateFullView()
        }
    }

    /**
     * Unlike getView, this never creates a view, so it returns null before the matching getView
     * call or after onHide.
     */
    override fun getAnimatableView(viewType: CardPluginViewType): View? {
        return when (viewType) {

            CardPluginViewType.FULL -> deviceStatusFullView

            CardPluginViewType.MINI -> deviceStatusMiniView

            //Lets reuse the same view.
            CardPluginViewType.FULL_MINUS_MINI -> deviceStatusFullView

        }
    }

    override fun onShow(activityContext: Context) {
        Logger.d(LOG_TAG, "onShow")
        this.activityContext = activityContext

        val pluginManager = BelsarioContext.getInstance().pluginManager

        //Collect device state updates and push them to the views.
        deviceStateJob?.cancel()
        deviceStateJob = scope.launch {
            // Runs until the job is cancelled, and every emitted state goes straight to the views.
            pluginManager.deviceStateFlow.collect { deviceState ->
                updateDeviceStatus(deviceState)
            }
        }
    }

    override fun onHide() {
        Logger.d(LOG_TAG, "onHide")
        //Release all resources here
        deviceStateJob?.cancel()
        deviceStateJob = null
        activityContext = null

        // Clearing the views means the next getView builds new ones with the next context instead
        // of reusing views tied to the old activity.
        deviceStatusFullView = null
        deviceStatusMiniView = null
    }

    private fun getOrCreateFullView(): View? {
        if (deviceStatusFullView != null) {
            return deviceStatusFullView
        }
        // With no context, nothing is created and the caller gets null.
        activityContext?.let { context ->
            deviceStatusFullView = DeviceCardWithTVRemoteFullView(context)
            deviceStatusFullView?.setOnActionButtonClickListener {
                handleDisconnectButtonClick()
            }
            // Fills the new view at once from the factory's current device and state instead of
            // waiting for the next flow value.
            updateDeviceStatus()
            return deviceStatusFullView
        }
        return null
    }

    private fun getOrCreateMiniView(): View? {
        if (deviceStatusMiniView != null) {
            return deviceStatusMiniView
        }
        activityContext?.let { context ->
            deviceStatusMiniView = CoreDeviceCardMiniView(context)
            deviceStatusMiniView?.setOnActionButtonClickListener {
                //View tapped, emit event
                Logger.d(LOG_TAG, "Device status mini view tapped, sending event")
                // emit suspends, so the click callback launches it in the scope.
                scope.launch {
                    _eventsObservable.emit(CardPluginEvent.OnViewTapped(pluginId))
                }
            }
            updateDeviceStatus()
            return deviceStatusMiniView
        }
        return null
    }

    // Show the selected device and its state (the given one, or the current one) on the views.
    internal fun updateDeviceStatus (deviceState: CurrentDeviceModel.DeviceState? = null) {
        val device = CurrentDeviceModelFactory.getInstance().selectedDevice
        // A null argument falls back to the stored state; view creation passes none, and the
        // collector passes each emitted state.
        val state = deviceState ?: CurrentDeviceModelFactory.getInstance().selectedDeviceState

        deviceStatusFullView?.let {
            it.setDevice(device)
            it.setState(state)
        }
        // Views that have not been created are skipped, and every existing view gets the same
        // device and state.
        deviceStatusMiniView?.let {
            it.setDevice(device)
            it.setState(state)
        }
    }

    private fun handleDisconnectButtonClick() {
        val pluginManager = BelsarioContext.getInstance().pluginManager
        pluginManager.disconnectSession()
    }
}
