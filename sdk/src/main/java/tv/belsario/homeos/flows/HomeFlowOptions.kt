// Options of HomeFlows.startFlow: the context to start from (an Activity for the cast flow) and,
// for SELECT_DEVICE, the device to select.
package tv.belsario.homeos.flows

import android.content.Context
import tv.belsario.homeos.discovery.HomeDevice

class HomeFlowOptions(
    val context: Context?,
    val device: HomeDevice?
)
