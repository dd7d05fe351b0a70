package tv.belsario.api.session

import org.json.JSONObject

/**
 * Data class that contains the event information
 */
data class BelsarioEvent(
    /**
     * Name of the event
     */
    val name: String,
    /**
     * Data of the event payload as JSONObject
     */
    val data: JSONObject
)
