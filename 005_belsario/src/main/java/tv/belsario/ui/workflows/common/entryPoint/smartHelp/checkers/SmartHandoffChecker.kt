package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers

import tv.belsario.api.SmartHandoffCardVisibility
import tv.belsario.api.SmartHelpOptions
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffSupportedDeviceConfig
import tv.belsario.environment.Environment
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.stack.Card
import tv.belsario.ui.stack.CardStatManager
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Checker for the Smart Handoff sub-flow.
 * Determines whether to proceed with showing a Smart Handoff card
 * based on the provided rules.
 */
class SmartHandoffChecker : FlowCheckerCommand<Boolean?>() {

    /**
     * Rules run in order 0 to 5. The first one that fails calls onFailure and returns, so the
     * callback is called exactly once. All work is synchronous on the calling thread.
     */
    override fun shouldProceedWithFlow(callback: ICommandCallback<Boolean?>) {
        val stackManager = BelsarioUi.getStackManager()
        val cardStatManager = stackManager.cardStatManager

        // Rule 0: Check if Smart Handoff subflow is enabled via API
        if (!checkApiSubflowEnabled()) {
            Logger.v(TAG, "Rule 0 failed: Subflow not enabled via API")
            callback.onFailure(
                BelsarioError.newError(
                    "GENERIC_ERROR",
                    "Smart Handoff subflow not enabled via API"
                )
            )
            return
        }

        // Rule 1: Check config and timing (unless ForceShow)
        if (!checkGlobalConfigAndTiming(cardStatManager)) {
            // These values are read again only for the log line. The checks themselves ran inside
            // checkGlobalConfigAndTiming().
            val hoursSinceCardShown = cardStatManager.hoursSinceCardShown(Card.SMART_HANDOFF)
            val minimumGapInHours = SmartHandoffConfigManager.getInstance().flowMinimumGapInHours
            val isEnabled = SmartHandoffConfigManager.getInstance().isFlowEnabled
            Logger.v(
                TAG, "Rule 1 failed: Global config or timing check failed. " +
                        "isFlowEnabled = " + isEnabled +
                        ", minimumGapInHours = " + minimumGapInHours +
                        ", hoursSinceCardShown = " + hoursSinceCardShown
            )
            callback.onFailure(
                BelsarioError.newError(
                    "GENERIC_ERROR",
                    "Global config check failed for Smart Handoff"
                )
            )
            return
        }

        // Rule 2: Find eligible campaign based on timing
        val campaign = checkSmartHandoffContextOrPerCampaignConfigAndTiming(cardStatManager)
        if (campaign == null) {
            Logger.v(TAG, "Rule 2 failed: No eligible campaign found")
            callback.onFailure(
                BelsarioError.newError(
                    "GENERIC_ERROR",
                    "No eligible campaign found for Smart Handoff"
                )
            )
            return
        }
        Logger.v(
            TAG, "Rule 2 passed: Found eligible campaign - " +
                    campaign.getAdvertiser().getAppName().getValue() +
                    " (id: " + campaign.getId().getValue() +
                    ", rank: " + campaign.getRank().getValue() + ")"
        )

        // Set the selected rank for the eligible campaign
        val configManager = SmartHandoffConfigManager.getInstance()
        // The selected rank is stored before rules 3 to 5 run. If a later rule fails, the rank
        // from this attempt stays set anyway.
        val selectedRank: Int = configManager.getCampaignRank(campaign)
        configManager.setSelectedRank(selectedRank)
        Logger.v(TAG, "Selected campaign rank set to " + configManager.getSelectedRank())

        // Rule 3: Check network and device availability
        if (!checkNetworkAndDeviceAvailability()) {
            Logger.v(TAG, "Rule 3 failed: Network or device availability check failed")
            callback.onFailure(
                BelsarioError.newError(
                    "GENERIC_ERROR",
                    "No network connection or devices available"
                )
            )
            return
        }

        // Rule 4: Check no device selected
        if (!checkNoDeviceSelected()) {
            Logger.v(TAG, "Rule 4 failed: Device already selected or connecting")
            callback.onFailure(
                BelsarioError.newError(
                    "GENERIC_ERROR",
                    "Device already selected"
                )
            )
            return
        }

        // Rule 5: Check supported device availability
        if (!checkSupportedDeviceAvailability(campaign)) {
            Logger.v(
                TAG, "Rule 5 failed: No supported devices available for campaign " +
                        campaign.getId()
            )
            callback.onFailure(
                BelsarioError.newError(
                    "GENERIC_ERROR",
                    "No supported devices available"
                )
            )
            return
        }

        // All rules passed - proceed with Smart Handoff flow
        Logger.v(TAG, "All rules passed - proceeding with Smart Handoff flow")
        callback.onSuccess(true)
    }

    /**
     * Rule 0: Check if Smart Handoff subflow is enabled via the API.
     * Reads the enabled subflows from the SmartHelpOptions of the last created entry point.
     * Only proceed if the Smart Handoff subflow bit is set.
     */
    private fun checkApiSubflowEnabled(): Boolean {
        val entryPointManager: EntryPointManager? =
            BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager()
        if (entryPointManager == null) {
            return false
        }

        val smartHelpOptions: SmartHelpOptions? = entryPointManager.workflowState.smartHelpOptions
        if (smartHelpOptions == null) {
            // No options specified - not enabled
            return false
        }

        val enabledSubflows: Int = smartHelpOptions.enabledSubflows
        // 0x10 is the Smart Handoff subflow bit
        val enabled = (enabledSubflows and 0x10) != 0

        return enabled
    }

    /** Check if smartHandoffCardVisibility is ForceShow */
    private fun isSmartHandoffCardVisibilityForceShow(): Boolean {
        val entryPointManager: EntryPointManager? =
            BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager()
        if (entryPointManager == null) {
            return false
        }

        val smartHelpOptions: SmartHelpOptions? = entryPointManager.workflowState.smartHelpOptions
        if (smartHelpOptions == null) {
            return false
        }

        // Enum constants are singletons, so the identity comparison matches only ForceShow.
        return smartHelpOptions.smartHandoffCardVisibility ===
                SmartHandoffCardVisibility.SmartHandoffCardVisibilityForceShow
    }

    /**
     * Check campaign-specific config and timing.
     * Returns true if all the following are true:
     * <ol>
     * <li>Campaign is enabled</li>
     * <li>Minimum gap in days is exceeded (skipped if ForceShow)</li>
     * </ol>
     *
     * @param campaign     The Smart Handoff campaign configuration
     * @param cardStatManager The card statistics manager
     *
     * @return true if the campaign passes all checks, false otherwise
     */
    private fun checkCampaignConfigTiming(
        campaign: SmartHandoffCampaignConfig,
        cardStatManager: CardStatManager
    ): Boolean {
        val configManager = SmartHandoffConfigManager.getInstance()

        // Check if campaign is enabled
        if (!configManager.isCampaignEnabled(campaign)) {
            Logger.v(
                TAG, "Campaign " + campaign.getId().getValue() +
                        " (rank: " + campaign.getRank().getValue() + ") is not enabled"
            )
            return false
        }

        // If ForceShow, skip per-campaign frequency checks
        if (isSmartHandoffCardVisibilityForceShow()) {
            Logger.v(TAG, "smartHandoffCardVisibility is ForceShow, skipping per-campaign frequency checks")
            return true
        }

        // Get minimum gap for this specific campaign
        val minimumGapInDays: Int = configManager.getCampaignFrequencyMinimumGapInDays(campaign)

        // Get days since the last card for this campaign was shown
        val smartHandoffCampaign: String = configManager.getCampaignRank(campaign).toString()
        val daysSinceCampaignCardShown: Long = cardStatManager.daysSinceSmartHandoffCardShown(
            Card.SMART_HANDOFF,
            smartHandoffCampaign
        )

        Logger.v(
            TAG, "Checking campaign " + campaign.getId().getValue() +
                    " (rank: " + campaign.getRank().getValue() + "): " +
                    "minimumGapInDays = " + minimumGapInDays +
                    ", daysSinceCampaignCardShown = " + daysSinceCampaignCardShown
        )

        // Example: with minimumGapInDays = 7, a card shown 6 days ago fails and one shown 7 days
        // ago passes.
        return daysSinceCampaignCardShown >= minimumGapInDays
    }

    /**
     * Rule 2: Find the eligible campaign.
     * Uses the standard per-campaign timing check.
     *
     * @param cardStatManager The card statistics manager
     * @return The first eligible campaign, or null if none is eligible
     */
    private fun checkSmartHandoffContextOrPerCampaignConfigAndTiming(
        cardStatManager: CardStatManager
    ): SmartHandoffCampaignConfig? {
        // Each campaign should have its own frequency check.
        Logger.v(TAG, "Rule 2: Standard per-campaign timing check")
        // This only delegates to the standard per-campaign check.
        return checkStandardPerCampaignConfigAndTiming(cardStatManager)
    }

    /**
     * Rule 1: Check global Smart Handoff config and timing.
     * Returns true if all of the following are true:
     * <ol>
     * <li>isFlowEnabled is true in config</li>
     * <li>minimumGapInHours between flows is exceeded (skipped if ForceShow)</li>
     * </ol>
     *
     * @param cardStatManager The card statistics manager
     * @return true if the global config and timing checks pass, false otherwise
     */
    private fun checkGlobalConfigAndTiming(cardStatManager: CardStatManager): Boolean {
        // Check if flow is enabled in config
        if (!SmartHandoffConfigManager.getInstance().isFlowEnabled) {
            // isFlowEnabled is checked before ForceShow, so ForceShow cannot override a disabled
            // flow.
            return false
        }

        // If ForceShow, skip global frequency check
        if (isSmartHandoffCardVisibilityForceShow()) {
            Logger.v(TAG, "Rule 1: smartHandoffCardVisibility is ForceShow, skipping timing checks")
            return true
        }

        val hoursSinceCardShown: Long = cardStatManager.hoursSinceCardShown(Card.SMART_HANDOFF)
        val minimumGapInHours: Int =
            SmartHandoffConfigManager.getInstance().getFlowMinimumGapInHours()

        // Example: with minimumGapInHours = 24, a card shown 23 hours ago fails and one shown 24
        // hours ago passes.
        return hoursSinceCardShown >= minimumGapInHours
    }

    /**
     * Rule 2: Standard per-campaign timing check.
     * Returns true if all of the following are true for at least one campaign:
     * <ol>
     * <li>Campaign is enabled</li>
     * <li>Minimum gap in days is exceeded (skipped if ForceShow)</li>
     * </ol>
     *
     * This version returns the specific campaign that meets the criteria,
     * rather than just a boolean result.
     *
     * @param cardStatManager The card statistics manager
     * @return The first eligible campaign, or null if none is eligible
     */
    private fun checkStandardPerCampaignConfigAndTiming(
        cardStatManager: CardStatManager
    ): SmartHandoffCampaignConfig? {
        val configManager = SmartHandoffConfigManager.getInstance()
        // With no configured campaigns, Rule 2 always fails.
        val campaigns: List<SmartHandoffCampaignConfig> = configManager.getCampaigns()

        if (campaigns.isEmpty()) {
            Logger.w(TAG, "No Smart Handoff campaigns configured")
            return null
        }
        val sortedCampaigns: List<SmartHandoffCampaignConfig> =
            campaigns.sortedBy { it.getRank().getValueOrDefault(0) as Int }

        Logger.i(
            TAG,
            "Checking " + sortedCampaigns.size + " Smart Handoff campaigns for eligibility"
        )

        // Check campaigns in order until we find one that meets the criteria
        for (campaign in sortedCampaigns) {
            // The first campaign in rank order that passes wins. Later campaigns are not
            // evaluated.
            if (checkCampaignConfigTiming(campaign, cardStatManager)) {
                Logger.v(
                    TAG, "Campaign " + campaign.getId().getValue() +
                            " (rank: " + campaign.getRank().getValue() + ") meets timing criteria"
                )
                return campaign
            }
        }

        Logger.v(TAG, "No campaign meets the timing criteria")
        return null
    }

    /**
     * Rule 3: Check network and device availability.
     * Returns true if all of the following are true:
     * <ol>
     * <li>Connected to local network</li>
     * <li>At least one allowed device found</li>
     * </ol>
     *
     * @return true if network and device availability checks pass, false otherwise
     */
    private fun checkNetworkAndDeviceAvailability(): Boolean {
        // Check if connected to local network
        val isConnectedToLocalNetwork = Environment.getNetworkInfo().isConnectedToLocalNetwork

        // Check if there are allowed devices available
        val deviceCache: DeviceCache = DeviceCache.getInstance()
        // This counts allowed devices, while Rule 5 matches against foundDeviceList. Passing here
        // does not guarantee a match there.
        val hasAvailableDevices = deviceCache.getAllowedDeviceCount() > 0

        return isConnectedToLocalNetwork && hasAvailableDevices
    }

    /**
     * Rule 4: Check no device selected.
     * Returns true if the selected device is not connecting or connected.
     *
     * @return true if no device is currently selected, false otherwise
     */
    private fun checkNoDeviceSelected(): Boolean {
        val currentDeviceModelFactory: CurrentDeviceModelFactory = CurrentDeviceModelFactory.getInstance()
        // This passes only while the selected device is neither connecting nor connected.
        return !currentDeviceModelFactory.isSelectedDeviceConnectingOrConnected()
    }

    /**
     * Rule 5: Check supported device availability for the campaign.
     * Delegates to isAnySupportedDeviceAvailable.
     *
     * @param campaign The Smart Handoff campaign configuration
     * @return true if at least one supported device is available, false otherwise
     */
    private fun checkSupportedDeviceAvailability(campaign: SmartHandoffCampaignConfig): Boolean {
        val supportedDevices = campaign.getSupportedDevices()

        // A campaign with an empty supported-device list can never pass Rule 5.
        if (supportedDevices.isEmpty()) {
            Logger.w(TAG, "No supported devices configured for campaign ${campaign.getId()}")
            return false
        }

        return isAnySupportedDeviceAvailable(supportedDevices)
    }

    /**
     * This method will return OR condition to check if any of the device specified in config is available
     */
    private fun isAnySupportedDeviceAvailable(
        supportedDevices: List<SmartHandoffSupportedDeviceConfig>
    ): Boolean {
        val deviceCache: DeviceCache = DeviceCache.getInstance()
        val foundDevices = deviceCache.foundDeviceList

        // Check if ANY of the supported devices are available
        for (supportedDevice in supportedDevices) {
            val supportedDeviceType = supportedDevice.getType().getValueOrDefault("")

            // Check if this supported device is available
            for (foundDevice in foundDevices) {
                val deviceType = foundDevice.getDeviceType().mConfigName
                // The match is exact and case-sensitive: the configured type must equal the found
                // device type's mConfigName.
                if (supportedDeviceType == deviceType) {
                    Logger.v(TAG, "Found matching supported device: $supportedDeviceType")
                    return true
                }
            }
        }

        // No supported devices found
        return false
    }

    companion object {

        private const val TAG = "SmartHandoffChecker"
    }
}
