/*
 * Declares the contract for tracking the device a session targets. It covers an optional
 * pre-selection, the selected device and its CurrentDeviceModel.DeviceState, queries about
 * connection and reconnection, and a JSON UI state with change callbacks.
 */
package tv.belsario.model.session.device

import org.json.JSONObject
import tv.belsario.model.controllers.services.sync.base.IUIStateChangedCallback
import tv.belsario.model.types.devices.DeviceInstance

interface ICurrentDeviceModel {

    fun preSelect(device: DeviceInstance)

    fun getPreSelectedDevice(): DeviceInstance?


    fun clearPreSelect()

    fun select(device: DeviceInstance)

    fun deselect()

    fun deselect(stopVideo: Boolean)

    val selectedDevice: DeviceInstance

    val isLocalDeviceSelected: Boolean

    var selectedDeviceState: CurrentDeviceModel.DeviceState

    /**
     * Implementations return false when they reject a transition. The handoff model, for example,
     * ignores a disconnect from a device other than the selected one.
     */
    fun setStateAndDevice(state: CurrentDeviceModel.DeviceState, device: DeviceInstance?): Boolean

    fun launchAndConnect(device: DeviceInstance)

    val connectedDevice: DeviceInstance?

    val connectedScreenDevice: DeviceInstance?

    fun isSelectedDeviceConnecting(): Boolean

    fun isSelectedDeviceConnectingOrConnected(): Boolean

    fun isReconnectionInProgress(): Boolean

    val didReconnect: Boolean

    fun getSelectedDeviceRoute(): CurrentDeviceModel.DeviceRoute

    fun setSelectedDeviceUIState(uiState: JSONObject)

    fun getSelectedDeviceUIState(): JSONObject

    fun addUIStateChangedCallback(callback: IUIStateChangedCallback)

    fun removeUIStateChangedCallback(callback: IUIStateChangedCallback)
}
