/*
 * Sends outgoing events through an optional device controller and dispatches incoming events to
 * handlers registered by event name. Each name maps to a set of handlers. registerForEvent and
 * unregisterForEvent change that set, and onEvent walks a copy of it, so a handler can change its
 * registration while it is being called.
 */
package tv.belsario.api.session

import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.model.controllers.devices.base.DeviceController
import tv.belsario.utils.Logger

class BelsarioEventManager(mDeviceController: DeviceController?) {
    companion object {
        private const val LOG_TAG = "VZBSDK_EventManager"
    }

    /**
     * Custom device Controller that sends custom events to the device receiver app
     */
    val mDeviceController: DeviceController?

    // Map of event name to their respective handlers.
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val eventNameAndHandlersMap: MutableMap<String, MutableSet<BelsarioEventHandler>?> = HashMap()

    init {
        this.mDeviceController = mDeviceController
    }

    /**
     * Does nothing when the manager was built without a device controller.
     */
    fun sendEventWithName(name: String, data: JSONObject) {
        // Call on the deviceController
        mDeviceController?.let {
            it.sendEventWithName(name, data)
        }
    }

    fun registerForEvent(eventName: String, belsarioEventHandler: BelsarioEventHandler) {
        Logger.d(LOG_TAG, "Register event handler = $belsarioEventHandler for event = $eventName")
        // Reuses the name's existing set or starts a new HashSet, so registering an equal handler
        // twice for one name keeps a single entry.
        var belsarioEventHandlers = if (eventNameAndHandlersMap.containsKey(eventName)) eventNameAndHandlersMap[eventName] else HashSet()
        belsarioEventHandlers?.add(belsarioEventHandler)
        // Remember this
        eventNameAndHandlersMap[eventName] = belsarioEventHandlers
    }

    fun unregisterForEvent(eventName: String, belsarioEventHandler: BelsarioEventHandler) {
        Logger.d(LOG_TAG, "Unregister event handler = $belsarioEventHandler for event = $eventName")
        // Unknown names are ignored, and a set emptied by removal stays in the map under its name.
        if (eventNameAndHandlersMap.containsKey(eventName)) {
            val eventHandlers = eventNameAndHandlersMap[eventName]
            eventHandlers?.remove(belsarioEventHandler)
        }
    }

    fun onEvent(event: BelsarioEvent) {
        Logger.d(LOG_TAG, "onEvent invoked with event = $event")
        // Propagate the event to all the event handlers
        val set = eventNameAndHandlersMap[event.name]?.toList()
        // Iterates a list copy, so registration changes made by a handler during dispatch do not
        // affect this loop; a name with no handlers does nothing.
        set?.forEach {
            Logger.d(LOG_TAG, "onEvent - propagating onEvent to handler = $it")
            it.onEvent(event)
        }
    }
}
