// A card plugin: a part of the pluggable device card that supplies its own views for each view
// type, is told when it shows and hides, and reports taps as events to the plugin manager.
package tv.belsario.api.plugin

import android.content.Context
import android.view.View
import kotlinx.coroutines.flow.SharedFlow

interface CardPlugin {
    val pluginId: String
    val eventsObservable: SharedFlow<CardPluginEvent>
    fun canShow(): Boolean
    fun onShow(activityContext: Context)
    fun onHide()
    fun hasIME(): Boolean
    fun getView(viewType: CardPluginViewType): View?
    fun getAnimatableView(viewType: CardPluginViewType): View?
}
