// Home-OS API for the host app to start SDK flows (BelsarioContext.getHomeFlows()).
package tv.belsario.homeos.flows

abstract class HomeFlows {

    abstract fun startFlow(type: HomeFlowType, state: HomeFlowState, options: HomeFlowOptions)
}
