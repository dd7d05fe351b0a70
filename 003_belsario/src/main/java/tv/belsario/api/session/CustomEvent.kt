package tv.belsario.api.session

import org.json.JSONObject

/**
 * Custom event with a type and JSON data.
 */
data class CustomEvent(
    val type: String,
    val data: JSONObject
)
