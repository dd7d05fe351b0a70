/*
 * Holds one campaign's configuration together with a mutable list of its handoff devices, empty by
 * default.
 */
package tv.belsario.model.types.devices.smartHandoff

import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig

data class SmartHandoffCampaign(val config: SmartHandoffCampaignConfig, var devices: ArrayList<SmartHandoffDeviceInstance> = ArrayList())
