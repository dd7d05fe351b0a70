package tv.belsario.model.controllers.services.sync.extensions.event

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.BelsarioEvent
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.utils.Logger

/**
 * EventRoutingExtension listens for SyncMessageEvent and converts it to BelsarioEvent
 * that is routed to the current session's BelsarioEventManager
 */
internal class EventRoutingExtension(client: BaseSyncClient?) : BaseSyncClientExtension(client) {

    companion object {
        private const val EXT_LOG_TAG = "VZBSDK_EventRoutingExtension"
    }

    /**
     * Events are routed only when a current session with an event manager exists; otherwise they
     * are dropped without notice.
     */
    override fun onReceive(message: SyncMessage) {

        if (message is SyncMessageEvent) {
            // Read here only for logging; routing below reads the session manager again.
            val sessionManager = BelsarioContext.getInstance().sessionManager
            Logger.d(
                EXT_LOG_TAG,
                "Received event message = $message when current session is ${sessionManager?.currentSession}"
            )

            val eventName = message.eventName
            val eventData = message.eventData

            /**
             * Convert to BelsarioEvent and send it to the BelsarioEventManager
             * of the current session
             */
            val belsarioEvent = BelsarioEvent(eventName, eventData)
            // route the event to the sessionManager
            BelsarioContext.getInstance().sessionManager?.currentSession?.belsarioEventManager?.onEvent(
                belsarioEvent
            )
        }
        // Runs for every message, event or not, so base extension handling always follows routing.
        super.onReceive(message)
    }
}
