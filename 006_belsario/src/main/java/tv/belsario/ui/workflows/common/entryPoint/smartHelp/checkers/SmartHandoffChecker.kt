/*
 * Decides whether the Smart Handoff subflow may run by checking six rules in order and reporting
 * the first failure through onFailure with a generic error. The rules require the subflow bit in
 * the API options, the global config flag, a local network with at least one cached device, and no
 * cast or handoff device connecting or connected. They also require a campaign, either named by
 * the API or the highest-ranked one that is active and past its frequency gap, plus a non-empty
 * targeted device list. On success it builds a SmartHandoffCampaign from the chosen config, stores
 * its devices and returns it as the info of a success block.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers

import tv.belsario.api.SmartHelpOptions
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.environment.Environment
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffCampaign
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.stack.Card
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.SmartHandoffDevicesUtil
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.SuccessBlock
import tv.belsario.utils.BelsarioError

/**
 * Checks if Smart Handoff should be shown based on campaign configuration and eligibility
 */
class SmartHandoffChecker : FlowCheckerCommand<SuccessBlock>() {

    override fun shouldProceedWithFlow(callback: ICommandCallback<SuccessBlock>) {
        // Rule 0: Is the subflow enabled via API?
        val enableRule0 = true
        val enabledByAPI = !enableRule0 || isFlowEnabledByAPI()
        if (!enabledByAPI) {
            Logger.v(LOG_TAG, "Rule 0 failed: Subflow not enabled via API")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Rule 0 failed: Subflow not enabled via API"))
            return
        }

        // Rule 1: Is the flow enabled or disabled via a global flag?
        val enableRule1 = true
        val enabledByConfig = !enableRule1 || SmartHandoffConfigManager.getInstance().isFlowEnabled
        if (!enabledByConfig) {
            Logger.v(LOG_TAG, "Rule 1 failed: Global config check failed")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Rule 1 failed: Global config check failed"))
            return
        }

        // Rule 2: Are we connected to a local network and are devices known to exist?
        val enableRule2 = true
        val isConnectedToLocalNetwork = Environment.getNetworkInfo().isConnectedToLocalNetwork
        // Both conditions must hold; an empty device cache fails this rule even on a local
        // network.
        val areDevicesKnownToExist = DeviceCache.getInstance().foundDeviceCount > 0
        val deviceAvailability = !enableRule2 || (isConnectedToLocalNetwork && areDevicesKnownToExist)
        if (!deviceAvailability) {
            Logger.v(LOG_TAG, "Rule 2 failed: No devices available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Rule 2 failed: No devices available"))
            return
        }

        // Rule 3: Is any cast or handoff device currently selected?
        val enableRule3 = true
        // The logic is inverted: the rule passes only when neither the cast model nor the handoff
        // model has a device connecting or connected.
        val isAnyDeviceNotSelected = !enableRule3 || !isAnyDeviceSelected()
        if (!isAnyDeviceNotSelected) {
            Logger.v(LOG_TAG, "Rule 3 failed: Device already selected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Rule 3 failed: Device already selected"))
            return
        }

        // Rule 4: Do we have an eligible & targeted campaign we can present?
        val enableRule4 = true
        // Selection runs before the flag is checked, so it runs and logs even when rule 4 is
        // disabled.
        val campaignConfig = selectCampaign()
        val eligibleTargetedCampaign = !enableRule4 || (campaignConfig != null)
        if (!eligibleTargetedCampaign) {
            Logger.v(LOG_TAG, "Rule 4 failed: No eligible campaign found")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Rule 4 failed: No eligible campaign found"))
            return
        }

        // Create SmartHandoffCampaign object from campaign config
        val campaign = campaignConfig?.let { SmartHandoffCampaign(it) }

        // Rule 5: Are there any targeted devices we can present?
        val enableRule5 = true
        val devices = campaign?.let { SmartHandoffDevicesUtil.getDevices(it) }
        // devices is null only when no campaign was built, which can happen only with rule 4
        // disabled; that case passes, and only an empty, non-null list fails.
        val targetedDevicesPresent = !enableRule5 || (devices == null || !devices.isEmpty())
        if (!targetedDevicesPresent) {
            Logger.v(LOG_TAG, "Rule 5 failed: No targeted devices available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Rule 5 failed: No targeted devices available"))
            return
        }

        // All rules passed - proceed with the flow
        Logger.v(LOG_TAG, "All rules passed - proceeding with Smart Handoff flow")
        // The filtered list is stored on the campaign before it is returned, so the manager
        // receives a campaign whose devices are already set.
        devices?.let { campaign?.devices = it }
        callback.onSuccess(SuccessBlock(true, campaign))
    }

    private fun isFlowEnabledByAPI(): Boolean {
        val smartHelpOptions = BelsarioUi.getWorkflowManager().lastCreatedEntryPointManager?.workflowState?.smartHelpOptions

        if (smartHelpOptions == null) {
            return false
        } else {
            // `and` binds tighter than `!=`, so this is a bitmask test: any enabledSubflows value
            // with the handoff bit set passes. Missing options, whether from no entry point, no
            // state or no options, disable the flow.
            return smartHelpOptions.enabledSubflows and SmartHelpOptions.SUBFLOW_SMART_HANDOFF != 0
        }
    }

    private fun isAnyDeviceSelected(): Boolean {
        val isAnyCastingDeviceSelected = CurrentDeviceModelFactory.getCastModelInstance().isSelectedDeviceConnectingOrConnected()
        val isAnyHandoffDeviceSelected = CurrentDeviceModelFactory.getHandoffModelInstance().isSelectedDeviceConnectingOrConnected()
        Logger.v(LOG_TAG, "isAnyCastingDeviceSelected = $isAnyCastingDeviceSelected, isAnyHandoffDeviceSelected = $isAnyHandoffDeviceSelected")

        return isAnyCastingDeviceSelected || isAnyHandoffDeviceSelected
    }

    private fun selectCampaign(): SmartHandoffCampaignConfig? {
        // When the API names a campaign id, ranking is skipped entirely; an id that matches no
        // config yields null and fails rule 4 instead of falling back to rank.
        val campaign = if (doesAPISpecifyCampaignId()) {
            selectCampaignBasedOnAPIOptions()
        } else {
            selectCampaignBasedOnRank()
        }

        return campaign
    }

    private fun doesAPISpecifyCampaignId(): Boolean {
        return getCampaignIdSetByAPIOptions() != null
    }

    private fun getCampaignIdSetByAPIOptions(): String? {
        val smartHelpOptions = BelsarioUi.getWorkflowManager().lastCreatedEntryPointManager?.workflowState?.smartHelpOptions

        return smartHelpOptions?.smartHandoffContext?.campaignId
    }

    private fun selectCampaignBasedOnAPIOptions(): SmartHandoffCampaignConfig? {
        val requestedCampaignId = getCampaignIdSetByAPIOptions()
        // A campaign chosen by the API is not checked against its active window or frequency gap.
        val requestedCampaignConfig = requestedCampaignId?.let {
            SmartHandoffConfigManager.getInstance().getCampaignById(it)
        }

        Logger.v(LOG_TAG, "Selected campaign ${requestedCampaignConfig?.id?.value to requestedCampaignConfig?.rank?.value} set by API request")

        return requestedCampaignConfig
    }

    private fun selectCampaignBasedOnRank(): SmartHandoffCampaignConfig? {
        val smartHandoffCampaigns = SmartHandoffConfigManager.getInstance().campaigns

        if (smartHandoffCampaigns.isEmpty()) {
            Logger.w(LOG_TAG, "No campaigns configured")
            return null
        }

        // A missing rank counts as 0. For ranks 10, none and 5 the order is 10, 5, then the
        // unranked one, and equal ranks keep their configured order because the sort is stable.
        val sortedCampaigns = smartHandoffCampaigns.sortedByDescending { it.rank.getValueOrDefault(0) }

        // The first campaign in rank order that passes targeting wins, so a higher-ranked campaign
        // that is out of its window or was shown too recently gives way to the next.
        for (campaign in sortedCampaigns) {
            if (doesCampaignMeetTargetingCriteria(campaign)) {
                Logger.v(LOG_TAG, "Selected campaign ${campaign.id.value to campaign.rank.value} by rank")

                return campaign
            }
        }

        Logger.v(LOG_TAG, "No campaign meets the targeting criteria")

        return null
    }

    private fun doesCampaignMeetTargetingCriteria(campaign: SmartHandoffCampaignConfig): Boolean {
        // Both checks are evaluated even when the first fails, so both values appear in the log.
        val isCampaignActive = isCampaignActiveNow(campaign)
        val doesCampaignMeetFrequency = doesCampaignMeetFrequency(campaign)

        Logger.v(LOG_TAG, "Targeting check for campaign ${campaign.id.value to campaign.rank.value}: isCampaignActiveNow = $isCampaignActive, doesCampaignMeetFrequency = $doesCampaignMeetFrequency")

        return isCampaignActive && doesCampaignMeetFrequency
    }

    private fun isCampaignActiveNow(campaign: SmartHandoffCampaignConfig): Boolean {
        val smartHandoffConfigManager = SmartHandoffConfigManager.getInstance()
        val startTimeMillis = smartHandoffConfigManager.getCampaignStartTime(campaign)
        val endTimeMillis = smartHandoffConfigManager.getCampaignEndTime(campaign)
        val currentTimeMillis = System.currentTimeMillis()

        Logger.v(LOG_TAG, "Time check for campaign ${campaign.id.value to campaign.rank.value}: startTimeMillis = $startTimeMillis, endTimeMillis = $endTimeMillis, currentTimeMillis = $currentTimeMillis")

        // The window is inclusive at both ends, so a campaign whose start or end time equals the
        // current millisecond is active.
        return startTimeMillis <= currentTimeMillis && currentTimeMillis <= endTimeMillis
    }

    private fun doesCampaignMeetFrequency(campaign: SmartHandoffCampaignConfig): Boolean {
        val smartHandoffConfigManager = SmartHandoffConfigManager.getInstance()
        val minimumGapInDays = smartHandoffConfigManager.getCampaignMinimumGapInDays(campaign)
        val campaignId = smartHandoffConfigManager.getCampaignId(campaign)
        val cardStatManager = BelsarioUi.getStackManager().cardStatManager
        // Looks up the days since the handoff card was last shown for this campaign's id.
        val daysSinceCampaignCardShown = cardStatManager.daysSinceCardShown(Card.SMART_HANDOFF, campaignId)

        Logger.v(LOG_TAG, "Frequency check for campaign $campaignId: minimumGapInDays = $minimumGapInDays, daysSinceCampaignCardShown = $daysSinceCampaignCardShown")

        // With a gap of 3 days, a card shown 2 days ago fails and one shown 3 days ago passes.
        return daysSinceCampaignCardShown >= minimumGapInDays
    }
}
