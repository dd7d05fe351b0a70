package tv.belsario.model.controllers.services.sync.base

import org.json.JSONObject

/**
 * Callback for UI state changes.
 */
interface IUIStateChangedCallback {
    /**
     * Receives the changed UI state as a JSON object.
     */
    fun onUIStateChanged(uiState: JSONObject)
}
