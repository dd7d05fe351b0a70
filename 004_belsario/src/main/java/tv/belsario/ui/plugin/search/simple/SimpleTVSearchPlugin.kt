package tv.belsario.ui.plugin.search.simple

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.model.controllers.services.sync.base.IUIStateChangedCallback
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.utils.Logger

/**
 * Simple TV Search Plugin
 *
 * A minimal search input interface that can be used for any search use case.
 *
 * Key Features:
 * - Simple query input with on-screen keyboard
 * - Generic query state synchronization via UI state changed callback
 *
 * Usage:
 * - Query changes are sent as UI state to the selected device
 * - Tapping the mini search view emits an OnViewTapped event
 */
class SimpleTVSearchPlugin : CardPlugin {

    companion object {
        private const val LOG_TAG = "SimpleTVSearchPlugin"
        const val SIMPLE_SEARCH_PLUGIN_ID = "simple_search"
    }

    override val pluginId: String = SIMPLE_SEARCH_PLUGIN_ID

    /**
     * With no replay or buffer, emit waits for current collectors, and a tap with no collector is
     * not kept.
     */
    private val _eventsObservable = MutableSharedFlow<CardPluginEvent>()
    override val eventsObservable: SharedFlow<CardPluginEvent> = _eventsObservable.asSharedFlow()

    private var searchFullView: SearchPluginFullView? = null
    private var searchMiniView: SearchPluginMiniView? = null
    private var activityContext: Context? = null
    private val scope = CoroutineScope(Dispatchers.Main)

    // UI State Changed Callback
    private val uiStateChangedCallback = object : IUIStateChangedCallback {
        override fun onUIStateChanged(uiState: JSONObject) {
            // optString yields an empty string when "query" is absent, so a state without a query
            // clears the field.
            val query = uiState.optString("query")

            Logger.d(LOG_TAG, "UI state changed callback received, query: $query")
            // The callback may arrive on any thread, so the view update is moved onto the main
            // dispatcher before touching the view.
            scope.launch {
                if (!isActive) return@launch
                searchFullView?.updateSearchQuery(query)
            }
        }
    }

    override fun canShow(): Boolean {
        return true
    }

    override fun hasIME(): Boolean {
        return true
    }

    /**
     * FULL and FULL_MINUS_MINI share one full-view instance. A null result means no context was
     * set by onShow.
     */
    override fun getView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL_MINUS_MINI -> {
                getOrCreateFullView()
            }
            CardPluginViewType.MINI -> {
                getOrCreateMiniView()
            }
            CardPluginViewType.FULL -> {
                getOrCreateFullView()
            }
        }
    }

    /**
     * This returns only views that already exist and never creates one. FULL always gets null.
     */
    override fun getAnimatableView(viewType: CardPluginViewType): View? {
        when (viewType) {
            CardPluginViewType.FULL_MINUS_MINI -> {
                return searchFullView
            }
            CardPluginViewType.MINI -> {
                return searchMiniView
            }
            else -> {
                return null
            }
        }
    }

    override fun onShow(activityContext: Context) {
        Logger.d(LOG_TAG, "onShow")
        this.activityContext = activityContext

        // Get current UI state and update view
        val currentUIState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceUIState()
        // optString never returns null here, so this block always runs, even with an empty query.
        // The update reaches the full view only if it exists when the coroutine runs.
        currentUIState.optString("query")?.let { query ->
            Logger.d(LOG_TAG, "Initial UI state query: $query")
            scope.launch {
                if (!isActive) return@launch
                searchFullView?.updateSearchQuery(query)
            }
        }

        // Listen for UI state changes
        CurrentDeviceModelFactory.getInstance().addUIStateChangedCallback(uiStateChangedCallback)
    }

    override fun onHide() {
        Logger.d(LOG_TAG, "onHide")
        // Unregister before the views are dropped so no late state change targets a released view.
        CurrentDeviceModelFactory.getInstance().removeUIStateChangedCallback(uiStateChangedCallback)

        searchFullView?.cleanup()
        activityContext = null
        searchFullView = null
        searchMiniView = null
    }


    private fun getOrCreateFullView(): View? {
        // If the view already exists, request focus and show the keyboard again
        if (searchFullView != null) {
            searchFullView?.post {
                Logger.d(LOG_TAG, "Full search view already exists, requesting focus and showing keyboard")
                searchFullView?.requestFocusAndShowKeyboard()
            }
        } else {
            val ctx = activityContext ?: return null
            searchFullView = SearchPluginFullView(ctx).apply {
                onSearchQueryChanged = { query ->
                    sendUpdatedQueryState(query)
                }

                // Request focus and show keyboard when view is set up
                post {
                    Logger.d(LOG_TAG, "Full search view created, requesting focus and showing keyboard")
                    requestFocusAndShowKeyboard()
                }
            }

            Logger.d(LOG_TAG, "Created new full search view: $searchFullView")
        }
        return searchFullView
    }

    private fun getOrCreateMiniView(): View? {
        // If the view already exists, hide the keyboard again
        if (searchMiniView != null) {
            searchMiniView?.post {
                searchMiniView?.hideKeyboard()
            }
            return searchMiniView
        }

        val ctx = activityContext ?: return null
        searchMiniView = SearchPluginMiniView(ctx).apply {
            onSearchQueryChanged = { query ->
                sendUpdatedQueryState(query)
            }

            // Disabling IME for mini view post creation
            post {
                hideKeyboard()
            }

            // Emit a tap event when the mini view is tapped
            setOnClickListener {
                Logger.d(LOG_TAG, "Mini search view tapped, sending event, scope: $scope, is scope active: ${scope.isActive}")
                // emit suspends, so it runs in a coroutine rather than directly in the click
                // listener.
                scope.launch {
                    _eventsObservable.emit(CardPluginEvent.OnViewTapped(pluginId))
                }
            }
        }
        return searchMiniView
    }

    private fun sendUpdatedQueryState(query: String) {
        Logger.d(LOG_TAG, "Sending updated query state: '$query'")
        // The sent state holds only "query", replacing the selected device's whole UI state.
        val uiState = JSONObject()
        uiState.put("query", query)
        CurrentDeviceModelFactory.getInstance().setSelectedDeviceUIState(uiState)
    }

}
