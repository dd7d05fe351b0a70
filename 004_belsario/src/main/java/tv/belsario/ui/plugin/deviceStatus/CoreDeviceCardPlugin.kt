package tv.belsario.ui.plugin.deviceStatus

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.utils.Logger

/**
 * Device status card plugin.
 * Displays current device info and provides a disconnect control.
 *
 * The plugin owns its views directly and emits events through [eventsObservable].
 *
 * This plugin uses [tv.belsario.api.plugin.BelsarioPluginManager] to access device state and session operations:
 * - deviceStateFlow - to observe device state changes
 * - disconnectSession - to disconnect the active session
 */
class CoreDeviceCardPlugin : CardPlugin {

  companion object {
    const val CORE_DEVICE_PLUGIN_ID = "core_device_card"
    private const val LOG_TAG = "CoreDeviceCardPlugin"
  }

  override val pluginId: String
    get() = CORE_DEVICE_PLUGIN_ID

  /**
   * No replay and no buffer. emit suspends until every current collector takes the event, and an
   * event emitted with no collector is lost.
   */
  private val _eventsObservable = MutableSharedFlow<CardPluginEvent>()
  override val eventsObservable: SharedFlow<CardPluginEvent> = _eventsObservable.asSharedFlow()

  // Views owned by the plugin
  private var deviceStatusFullView: CoreDeviceCardFullView? = null
  private var deviceStatusMiniView: CoreDeviceCardMiniView? = null

  // Context - set when plugin becomes visible
  private var activityContext: Context? = null

  // Coroutine scope on the main dispatcher
  private val scope = CoroutineScope(Dispatchers.Main)

  // Device state collector started in onShow and cancelled in onHide
  private var deviceStateJob: Job? = null

  // ===== Visibility Lifecycle =====

  override fun canShow(): Boolean = true

  override fun onShow(activityContext: Context) {
    Logger.d(LOG_TAG, "onShow")
    this.activityContext = activityContext

    // Start observing device state changes via BelsarioPluginManager
    val pluginManager = BelsarioContext.getInstance().pluginManager
    deviceStateJob?.cancel()
    deviceStateJob = scope.launch {
      // Collected on Dispatchers.Main, so updateDeviceStatus touches the views on the main thread.
      pluginManager.deviceStateFlow.collect { deviceState ->
        updateDeviceStatus(deviceState)
      }
    }
  }

  override fun onHide() {
    Logger.d(LOG_TAG, "onHide")
    deviceStateJob?.cancel()
    deviceStateJob = null
    // The cached views were built with this context. Clearing them makes the next getView build
    // new views with the context from the next onShow.
    activityContext = null
    deviceStatusFullView = null
    deviceStatusMiniView = null
  }

  // ===== View Ownership =====

  override fun hasIME(): Boolean = false

  override fun getView(viewType: CardPluginViewType): View? {
    return when (viewType) {
      // FULL and FULL_MINUS_MINI share one view instance.
      CardPluginViewType.FULL, CardPluginViewType.FULL_MINUS_MINI -> getOrCreateFullView()
      CardPluginViewType.MINI -> getOrCreateMiniView()
    }
  }

  override fun getAnimatableView(viewType: CardPluginViewType): View? {
    return when (viewType) {
      // Never creates a view. This is null until getView has built that type, and it returns the
      // wrapper rather than its animatableView.
      CardPluginViewType.FULL, CardPluginViewType.FULL_MINUS_MINI -> deviceStatusFullView
      CardPluginViewType.MINI -> deviceStatusMiniView
    }
  }

  /**
   * Get or create the full device status view.
   */
  private fun getOrCreateFullView(): View? {
    // Return existing view if available
    deviceStatusFullView?.let { return it }

    // Before onShow or after onHide there is no context. Nothing is cached then, so a later call
    // can still build the view.
    val context = activityContext ?: return null

    // Create full view
    val fullView = CoreDeviceCardFullView(context)
    fullView.setOnActionButtonClickListener {
      handleDisconnectButtonClick()
    }
    // Must be stored before updateDeviceStatus, which only fills views that are non-null. The
    // other order leaves the new view empty until the next state emission.
    deviceStatusFullView = fullView
    updateDeviceStatus()

    return deviceStatusFullView
  }

  /**
   * Get or create the mini device status view.
   */
  private fun getOrCreateMiniView(): View? {
    // Return existing view if available
    deviceStatusMiniView?.let { return it }

    val context = activityContext ?: return null

    // Create mini view
    val miniView = CoreDeviceCardMiniView(context)
    miniView.setOnActionButtonClickListener {
      // Emit OnViewTapped event
      Logger.d(LOG_TAG, "Device status mini view tapped, sending event")
      // emit is a suspend call, and a click listener is not a coroutine.
      scope.launch {
        _eventsObservable.emit(CardPluginEvent.OnViewTapped(pluginId))
      }
    }
    deviceStatusMiniView = miniView
    updateDeviceStatus()
    return deviceStatusMiniView
  }

  // ===== Device Status Update =====

  /**
   * Update both views with current device state.
   * Reads from CurrentDeviceModelFactory singleton for device info.
   * If [deviceState] is provided, uses it directly; otherwise reads from the singleton.
   */
  private fun updateDeviceStatus(deviceState: CurrentDeviceModel.DeviceState? = null) {
    val selectedDevice = CurrentDeviceModelFactory.getInstance().selectedDevice
    // An explicit state wins. The device itself is always read from the singleton.
    val currentDeviceState = deviceState ?: CurrentDeviceModelFactory.getInstance().selectedDeviceState

    deviceStatusFullView?.let { view ->
      view.setDevice(selectedDevice)
      view.setState(currentDeviceState)
    }
    deviceStatusMiniView?.let { view ->
      view.setDevice(selectedDevice)
      view.setState(currentDeviceState)
    }
  }

  // ===== Event Handlers =====

  private fun handleDisconnectButtonClick() {
    val pluginManager = BelsarioContext.getInstance().pluginManager
    pluginManager.disconnectSession()
  }

}
