// Where a flow started through HomeFlows begins: the normal start, or device selection of a
// given device.
package tv.belsario.homeos.flows

enum class HomeFlowState {
    DEFAULT,
    SELECT_DEVICE
}
