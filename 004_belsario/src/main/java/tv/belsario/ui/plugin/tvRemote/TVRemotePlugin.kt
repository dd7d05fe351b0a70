/*
 * Supplies a TV remote card plugin that returns a full-size or mini view depending on the
 * requested view type. Each view is built lazily from the context saved by onShow, so getView
 * returns null if onShow has not been called. onHide drops the context and both cached views, so
 * the next show builds fresh ones. A tap on the mini view emits an OnViewTapped event carrying
 * this plugin's id on the shared flow.
 */
package tv.belsario.ui.plugin.tvRemote

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.utils.Logger

class TVRemotePlugin : CardPlugin {
    
    companion object {
        private const val LOG_TAG = "TVRemotePlugin"
        const val TV_REMOTE_PLUGIN = "tv_remote_plugin"
    }
    
    override val pluginId: String = TV_REMOTE_PLUGIN
    
    /**
     * With the default settings (no replay, no buffer), an event emitted while nothing collects is
     * dropped, and emit suspends until every current collector has received it.
     */
    internal val _eventsObservable = MutableSharedFlow<CardPluginEvent>()
    override val eventsObservable: SharedFlow<CardPluginEvent> = _eventsObservable.asSharedFlow()
    
    private var fullView: TVRemotePluginFullView? = null
    private var miniView: TVRemotePluginMiniView? = null
    private var viewContext: android.content.Context? = null
    /**
     * Runs on the main dispatcher, so emits launched from click listeners start on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    
    override fun canShow(): Boolean = true
    
    override fun hasIME(): Boolean = false
    
    override fun getView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            // Both full variants share one cached view instance.
            CardPluginViewType.FULL, CardPluginViewType.FULL_MINUS_MINI -> {
                getOrCreateFullView()
            }
            CardPluginViewType.MINI -> {
                getOrCreateMiniView()
            }
        }
    }
    
    /**
     * Only returns views already cached by getView and never creates one, so it returns null
     * before the first getView or after onHide.
     */
    override fun getAnimatableView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL, CardPluginViewType.FULL_MINUS_MINI -> fullView
            CardPluginViewType.MINI -> miniView
        }
    }
    
    override fun onShow(activityContext: android.content.Context) {
        Logger.d(LOG_TAG, "onShow")
        this.viewContext = activityContext
    }
    
    override fun onHide() {
        Logger.d(LOG_TAG, "onHide")
        viewContext = null
        fullView = null
        miniView = null
    }
    
    /**
     * Reuses the cached view; otherwise returns null when there is no context, which is the case
     * before onShow or after onHide.
     */
    private fun getOrCreateFullView(): View? {
        fullView?.let { return it }
        val ctx = viewContext ?: return null
        fullView = TVRemotePluginFullView(ctx)
        return fullView
    }
    
    private fun getOrCreateMiniView(): View? {
        miniView?.let { return it }
        val ctx = viewContext ?: return null
        miniView = TVRemotePluginMiniView(ctx).apply {
            setOnClickListener {
                Logger.d(LOG_TAG, "Mini tv remote view tapped, sending event")
                scope.launch {
                    _eventsObservable.emit(CardPluginEvent.OnViewTapped(pluginId))
                }
            }
        }
        return miniView
    }
}
