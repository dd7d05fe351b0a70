// Kind of flow the host app can start through HomeFlows.
package tv.belsario.homeos.flows

enum class HomeFlowType {
    CAST
}
