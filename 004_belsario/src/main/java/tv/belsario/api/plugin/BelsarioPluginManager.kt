/*
 * Declares the contract a card host uses to register plugins, set layout rules, report when a card
 * is shown, hiding and hidden, read video and device state, and exchange named JSON events with
 * handlers.
 */
package tv.belsario.api.plugin

import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioEventHandler
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.ui.plugin.MultiViewLayoutEngine
import tv.belsario.ui.plugin.MultiViewLayoutSanitizer

interface BelsarioPluginManager {
    fun register(plugin: CardPlugin)
    fun configure(rules: List<LayoutRule>)
    fun cardShown(
        layoutEngine: MultiViewLayoutEngine,
        layoutSanitizer: MultiViewLayoutSanitizer,
        initialEvent: CardPluginEvent
    )
    fun cardHiding()
    fun cardHidden()
    /**
     * Because both are StateFlows, each always holds a current value, and the video status may be
     * null.
     */
    val videoStatusFlow: StateFlow<VideoStatus?>
    val deviceStateFlow: StateFlow<CurrentDeviceModel.DeviceState>
    fun disconnectSession()
    fun sendEvent(eventName: String, data: JSONObject)
    /**
     * unregisterForEvent takes the same name and handler pair that was passed here.
     */
    fun registerForEvent(eventName: String, handler: BelsarioEventHandler)
    fun unregisterForEvent(eventName: String, handler: BelsarioEventHandler)
}
