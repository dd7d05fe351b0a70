package tv.belsario.api.session

/**
 * Handler for custom events.
 */
interface EventHandler {
    /**
     * Event data is a mutable JSONObject; edits change the event itself.
     */
    fun onEvent(event: CustomEvent)
}
