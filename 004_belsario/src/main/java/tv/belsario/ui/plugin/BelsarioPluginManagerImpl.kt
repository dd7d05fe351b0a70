/*
 * Keeps a map of card plugins and feeds their events, together with device-state and route
 * broadcasts, into a CardPluginRuleEngine that chooses layout actions. Construction subscribes to
 * video sync messages and local broadcasts, loads the default rules, then registers three built-in
 * plugins. Broadcast-driven events reach the engine only while a card is shown. cardShown hands
 * the layout engine and sanitizer to the rule engine and fires the initial event, while cardHidden
 * clears that flag, calls onHide on every registered plugin and clears the engine. The session
 * helpers forward to the current session's event manager when one exists.
 */
package tv.belsario.ui.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginPosition
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.api.plugin.LayoutAction
import tv.belsario.api.plugin.LayoutRule
import tv.belsario.api.plugin.BelsarioPluginManager
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.VideoStatusHelper
import tv.belsario.api.session.BelsarioEventHandler
import tv.belsario.api.session.BelsarioSession
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.ui.plugin.deviceStatus.CoreDeviceCardPlugin
import tv.belsario.ui.plugin.search.simple.SimpleTVSearchPlugin
import tv.belsario.ui.plugin.tvRemote.TVRemotePlugin
import tv.belsario.sync.message.SyncMessage
import tv.belsario.utils.Logger

/**
 * Implementation of BelsarioPluginManager that manages plugins and their interactions.
 * This class coordinates with the layout sanitizer to handle plugin state changes,
 * layout updates, and UI adjustments based on plugin behavior.
 */
class BelsarioPluginManagerImpl(private val applicationContext: Context) : BelsarioPluginManager {

    companion object {
        // Log tag
        private const val LOG_TAG: String = "BelsarioPluginManagerImpl"
    }

    /**
     * Map of registered plugins with their IDs as keys.
     */
    private val plugins: MutableMap<String, CardPlugin> = mutableMapOf<String, CardPlugin>()

    /**
     * Internal rule engine for processing plugin events and layout rules.
     */
    internal val ruleEngine = CardPluginRuleEngine()

    /**
     * Coroutine scope for handling plugin events asynchronously.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    /**
     * List of active plugin event subscriptions.
     */
    private val subscriptions: MutableList<Job> = mutableListOf<Job>()

    // Video Status Flow
    private val _videoStatusFlow = MutableStateFlow<VideoStatus?>(null)
    /**
     * Read-only view that stays null until the first sync message merges into a status; after that
     * it only ever holds non-null values.
     */
    override val videoStatusFlow: StateFlow<VideoStatus?> = _videoStatusFlow.asStateFlow()

    // Device Status Flow
    private val _deviceStateFlow = MutableStateFlow<CurrentDeviceModel.DeviceState>(CurrentDeviceModelFactory.getInstance().selectedDeviceState)
    /**
     * Seeded with the device state as it is at construction, so collectors see the current state
     * before any broadcast arrives.
     */
    override val deviceStateFlow: StateFlow<CurrentDeviceModel.DeviceState> = _deviceStateFlow.asStateFlow()

    // Broadcast receivers for data providers
    private var deviceStateReceiver: BroadcastReceiver? = null
    /**
     * Both receivers are assigned in setupDataProviders just before registration and are non-null
     * from then on.
     */
    private var routeChangedReceiver: BroadcastReceiver? = null

    // Add a flag to track if the card is currently shown
    private var isCardShown: Boolean = false

    // Layout actions used by the default rules
    private val searchRouteCompanionLayoutActions: List<LayoutAction> = listOf<LayoutAction>(
        LayoutAction(
            "core_device_card",
            CardPluginViewType.MINI,
            CardPluginPosition.TOP
        ),
        LayoutAction(
            "simple_search",
            CardPluginViewType.FULL_MINUS_MINI,
            CardPluginPosition.BOTTOM
        )
    )

    /**
     * The device card takes the mini slot at the top and the remote fills the remaining space
     * below, mirroring the search layout with a different bottom plugin.
     */
    private val contentBrowsingRouteCompanionLayoutActions: List<LayoutAction> = listOf<LayoutAction>(
        LayoutAction(
            "core_device_card",
            CardPluginViewType.MINI,
            CardPluginPosition.TOP
        ),
        LayoutAction(
            "tv_remote_plugin",
            CardPluginViewType.FULL_MINUS_MINI,
            CardPluginPosition.BOTTOM
        )
    )

    /**
     * Used before a screen is connected, with the device card alone taking the full card.
     */
    private val defaultCompanionLayoutActions: List<LayoutAction> = listOf<LayoutAction>(
        LayoutAction(
            "core_device_card",
            CardPluginViewType.FULL,
            CardPluginPosition.TOP
        )
    )

    /**
     * Initialize the plugin manager and set up data providers
     */
    init {
        // The receivers are registered before any rules exist, but their rule events are gated on
        // isCardShown, which only cardShown sets, so nothing reaches the engine before it is
        // configured.
        setupDataProviders()
        // Configures the engine with the defaults only. A later configure call passes defaults
        // plus host rules instead.
        addDefaultRules()
        // The SDK's own plugins, which the default rules lay out; a host's plugins register beside them.
        listOf(CoreDeviceCardPlugin(), TVRemotePlugin(), SimpleTVSearchPlugin()).forEach(::register)
    }

    /**
     * Setup data providers to feed information to the StateFlows
     */
    private fun setupDataProviders() {
        // Video Status Provider
        CurrentVideoModel.getInstance().addReceiver { msg: SyncMessage ->
            val currentHostInfo: VideoStatus? = _videoStatusFlow.value
            // The last known status, or none before any has arrived, is the base that the
            // message is merged into. A null result leaves the previous value in place.
            val videoStatus: VideoStatus? = VideoStatusHelper.toVideoStatus(msg, currentHostInfo)
            if (videoStatus != null) {
                _videoStatusFlow.value = videoStatus
            }
        }

        // Device State Provider
        deviceStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The new state is read from the device model rather than from the intent, whose
                // extras are ignored.
                val deviceState: CurrentDeviceModel.DeviceState = CurrentDeviceModelFactory.getInstance().selectedDeviceState
                _deviceStateFlow.value = deviceState
                // The flow is updated for every state, but only SCREEN_CONNECTED raises a rule
                // event.
                if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
                    Logger.d(LOG_TAG, "Device connected, triggering OnScreenConnected")
                    // While no card is shown, the connection still updates deviceStateFlow above
                    // but triggers no layout change.
                    if (!isCardShown) {
                        Logger.d(LOG_TAG, "Card not shown, skipping OnScreenConnected handling")
                        return
                    }
                    ruleEngine.handleEvent(CardPluginEvent.OnScreenConnected)
                }
            }
        }
        // A LocalBroadcastManager registration only receives broadcasts sent within this process.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            deviceStateReceiver!!, IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED")
        )

        // Route Changed Provider
        routeChangedReceiver = object : BroadcastReceiver() {
            // The route is not read here; the OnRouteChanged rule conditions query the device
            // model when they are evaluated.
            override fun onReceive(context: Context, intent: Intent) {
                Logger.d(LOG_TAG, "Route changed, triggering OnRouteChanged")
                if (!isCardShown) {
                    Logger.d(LOG_TAG, "Card not shown, skipping OnRouteChanged handling")
                    return
                }
                ruleEngine.handleEvent(CardPluginEvent.OnRouteChanged)
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            routeChangedReceiver!!, IntentFilter("tv.belsario.action.SELECTED_DEVICE_ROUTE_STATE_CHANGED")
        )
    }

    private fun addDefaultRules() {
        val defaultRules: List<LayoutRule> = getDefaultRules()
        ruleEngine.configure(defaultRules)
    }

    /**
     * Get the current screen connection state.
     *
     * @return true if a screen is connected, false otherwise
     */
    private fun isScreenConnected(): Boolean {
        // Enum constants are singletons, so identity comparison behaves the same as equality here.
        return CurrentDeviceModelFactory.getInstance().selectedDeviceState === CurrentDeviceModel.DeviceState.SCREEN_CONNECTED
    }

    /**
     * Check if the current route is set to search mode.
     *
     * @return true if the current route is search, false otherwise
     */
    private fun isRouteSearch(): Boolean {
        return CurrentDeviceModelFactory.getInstance().getSelectedDeviceRoute() === CurrentDeviceModel.DeviceRoute.SEARCH
    }

    /**
     * Check if the current route is set to content browsing mode.
     *
     * @return true if the current route is content browsing, false otherwise
     */
    private fun isRouteContentBrowsing(): Boolean {
        return CurrentDeviceModelFactory.getInstance().getSelectedDeviceRoute() === CurrentDeviceModel.DeviceRoute.CONTENT_BROWSING
    }

    /**
     * Every condition ignores both lambda arguments and reads the live device model when
     * evaluated. For example, when connected on the SEARCH route, OnDeviceCardInitialRendering
     * matches both the search rule and the catch-all, so which layout wins depends on how
     * CardPluginRuleEngine orders matches. OnRouteChanged has no catch-all, so any route other
     * than search or content browsing matches no rule.
     */
    private fun getDefaultRules(): List<LayoutRule> {
        val rules: List<LayoutRule> = listOf<LayoutRule>(
            LayoutRule(
                "Device Card Initial Layout when Connected with Content Browsing",
                CardPluginEvent.OnDeviceCardInitialRendering,
                { _, _ ->
                    isScreenConnected() && isRouteContentBrowsing()
                },
                contentBrowsingRouteCompanionLayoutActions
            ),
            LayoutRule(
                "Device Card Initial Layout when Connected with Search",
                CardPluginEvent.OnDeviceCardInitialRendering,
                { _, _ ->
                    isScreenConnected() && isRouteSearch()
                }, searchRouteCompanionLayoutActions
            ),
            LayoutRule(
                "Device Card Initial Layout before Connection",
                CardPluginEvent.OnDeviceCardInitialRendering,
                { _, _ -> true },  // Default case
                defaultCompanionLayoutActions
            ),
            LayoutRule(
                "Screen Connected with Search",
                CardPluginEvent.OnScreenConnected,
                { _, _ ->
                    isRouteSearch()
                }, searchRouteCompanionLayoutActions
            ),
            LayoutRule(
                "Screen Connected with Any Other Route",
                CardPluginEvent.OnScreenConnected,
                { _, _ -> true },  // Default case
                contentBrowsingRouteCompanionLayoutActions
            ),
            LayoutRule(
                "Route Changed to Content Browsing",
                CardPluginEvent.OnRouteChanged,
                { _, _ ->
                    isRouteContentBrowsing()
                }, contentBrowsingRouteCompanionLayoutActions
            ),
            LayoutRule(
                "Route Changed to Search",
                CardPluginEvent.OnRouteChanged,
                { _, _ ->
                    isRouteSearch()
                }, searchRouteCompanionLayoutActions
            )
        )
        // A fresh list is built on each call, so configure can append to its own mutable copy
        // without touching another caller's list.
        return rules
    }

    /**
     * A plugin whose id is already present replaces the earlier map entry.
     */
    override fun register(plugin: CardPlugin) {
        plugins.put(plugin.pluginId, plugin)

        // Subscribe to the plugin's events and store the subscription.
        val subscription: Job = scope.launch {
            // Collection runs on Dispatchers.Main. Plugin events are forwarded whether or not a
            // card is shown, unlike the broadcast-driven events.
            plugin.eventsObservable
                .collect { event: CardPluginEvent ->
                    Logger.d(LOG_TAG, "Received event: $event for plugin: ${plugin.pluginId}")
                    ruleEngine.handleEvent(event)
                }
        }
        // Jobs are only accumulated here. Cancelling scope's parent Job would cancel all of them
        // together.
        subscriptions.add(subscription)
    }

    /**
     * The defaults always come first, and each call combines fresh defaults with only the rules
     * passed in, so earlier host rules are not carried over.
     */
    override fun configure(rules: List<LayoutRule>) {
        val finalRules = getDefaultRules().toMutableList()
        finalRules.addAll(rules)
        ruleEngine.configure(finalRules)
    }

    override fun cardShown(
        layoutEngine: MultiViewLayoutEngine,
        layoutSanitizer: MultiViewLayoutSanitizer,
        initialEvent: CardPluginEvent
    ) {

        Logger.d(LOG_TAG, "Card shown")

        // Set before the initial event so that broadcasts arriving during or after it are
        // forwarded.
        isCardShown = true
        layoutEngine.setPlugins(plugins)
        // The engine needs the layout components before it can apply the actions chosen for
        // initialEvent.
        ruleEngine.setLayoutComponents(layoutEngine, layoutSanitizer)
        ruleEngine.handleEvent(initialEvent)
    }


    override fun cardHiding() {
        // There is no separate hiding phase. The same teardown as cardHidden runs here.
        cardHidden()
    }

    override fun cardHidden() {
        Logger.d(LOG_TAG, "Card hidden")
        isCardShown = false
        for (plugin in plugins.values) {
            plugin.onHide()
        }
        // Runs after every plugin's onHide, leaving the engine without state until the next
        // cardShown.
        ruleEngine.clear()
    }


    // Session related methods
    override fun disconnectSession() {
        CurrentDeviceModelFactory.getInstance().deselect(false)
    }

    /**
     * With no session manager, no current session or no event manager, the event is dropped
     * without error.
     */
    override fun sendEvent(eventName: String, data: JSONObject) {
        val currentSession: BelsarioSession? =
            BelsarioContext.getInstance().getSessionManager()?.getCurrentSession();
        currentSession?.getBelsarioEventManager()?.sendEventWithName(eventName, data);
    }

    override fun registerForEvent(eventName: String, handler: BelsarioEventHandler) {
        // The session is looked up here for the log message only and is fetched again below.
        Logger.d(LOG_TAG, "Registering for event: $eventName on ${BelsarioContext.getInstance().getSessionManager()?.getCurrentSession()}")
        val currentSession: BelsarioSession? =
            BelsarioContext.getInstance().getSessionManager()?.getCurrentSession();
        // The handler goes to whichever session is current at call time. When there is none,
        // nothing is registered.
        currentSession?.getBelsarioEventManager()?.registerForEvent(eventName, handler);
    }

    override fun unregisterForEvent(eventName: String, handler: BelsarioEventHandler) {
        Logger.d(LOG_TAG, "Unregistering for event: $eventName on ${BelsarioContext.getInstance().getSessionManager()?.getCurrentSession()}")
        val currentSession: BelsarioSession? =
            BelsarioContext.getInstance().getSessionManager()?.getCurrentSession();
        // Targets the session current now, which may differ from the one the handler was
        // registered on.
        currentSession?.getBelsarioEventManager()?.unregisterForEvent(eventName, handler);
    }
}
