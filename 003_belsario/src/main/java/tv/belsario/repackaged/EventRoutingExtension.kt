/*
 * Forwards sync messages that carry an event to the current session's event manager as a
 * BelsarioEvent built from the message's name and data. It then hands every message, event or not,
 * on through the base extension chain.
 */
package tv.belsario.repackaged

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.BelsarioEvent
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.utils.Logger

/**
 * [SyncMessageExtension] that captures incoming [SyncMessageEvent]s
 * and routes them to the active session's [BelsarioEventManager].
 *
 * Every message is then passed on to [SyncMessageExtension.onReceive].
 */
class EventRoutingExtension(
    nextExtension: ExtensionHost?,
) : SyncMessageExtension(nextExtension) {

    companion object {
        private const val TAG = "VZBSDK_EventRoutingExtension"
    }

    override fun onReceive(message: SyncMessage) {

        if (message is SyncMessageEvent) {
            val currentSession = BelsarioContext.getInstance().sessionManager?.currentSession
            Logger.d(TAG, "Received event message = $message when current session is $currentSession")
            message
                .let { BelsarioEvent(it.getEventName(), it.getEventData()) }
                .let { BelsarioContext.getInstance().sessionManager?.currentSession?.belsarioEventManager?.handleEvent(it) }
        }

        // This runs after routing, so event messages reach the session first. With no session
        // manager or current session, the event is dropped but the message still continues down
        // the chain.
        super.onReceive(message)
    }
}
