package tv.belsario.api

/**
 * A null campaignId means no campaign is chosen. Equality compares campaignId only.
 */
data class SmartHandoffContext constructor(
    /**
     * Handoff campaign id to be used
     * Defaults to nil
     */
    val campaignId: String? = null
)
