/*
 * Serves Smart Handoff campaign settings to UI code through one process-wide instance that sends
 * every query to a layered SmartHandoffConfigSource. That source is an
 * EnrichedTextSmartHandoffConfigSource wrapping a CloudSmartHandoffConfigSource, which wraps a
 * DefaultSmartHandoffConfigSource. It is built when the instance is created and can be replaced by
 * inject() or reset(). Lookups by id or rank scan the list the source returns, and the app-named
 * methods are aliases onto the campaign-named ones. A mutable selectedRank picks one campaign,
 * which every getSelected* method resolves again on each call, so set selectedRank before reading
 * them.
 */
package tv.belsario.ui.config

import android.content.Context
import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.api.BelsarioContext
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.ui.config.smartHandoffSource.CloudSmartHandoffConfigSource
import tv.belsario.ui.config.smartHandoffSource.DefaultSmartHandoffConfigSource
import tv.belsario.ui.config.smartHandoffSource.EnrichedTextSmartHandoffConfigSource
import tv.belsario.ui.config.smartHandoffSource.SmartHandoffConfigSource

/**
 * Implements SmartHandoffConfigSource itself, so the singleton can stand wherever a source is
 * expected, and the private constructor forces creation through getInstance().
 */
class SmartHandoffConfigManager private constructor() : SmartHandoffConfigSource {
    companion object {
        /**
         * Lets the unlocked first read in getInstance() see an instance published by another
         * thread.
         */
        @Volatile
        private var instance: SmartHandoffConfigManager? = null

        /**
         * Double-checked locking: the fast path returns without locking, and inside the lock the
         * field is checked again so two racing threads build only one manager.
         */
        fun getInstance(): SmartHandoffConfigManager = instance ?: synchronized(this) {
            instance ?: SmartHandoffConfigManager().also { instance = it }
        }

        /**
         * Clears the cached instance without locking. The next getInstance() builds a new manager
         * and a new source chain, while holders of the old reference keep using the old one.
         */
        fun removeInstance() {
            instance = null
        }
    }

    /**
     * Built once, when the instance is constructed, so the first getInstance() calls
     * BelsarioContext.getInstance().getApplicationContext() right away.
     */
    private var configSource: SmartHandoffConfigSource = newSmartHandoffConfigSource(
        ConfigManager.getInstance(),
        BelsarioContext.getInstance().getApplicationContext()
    )

    /**
     * Linear first-match search over a fresh getCampaigns() result. With duplicate ids the
     * earliest in list order wins, and no match or an empty list returns null.
     */
    fun getCampaignById(campaignId: String): SmartHandoffCampaignConfig? {
        return getCampaigns().firstOrNull { getCampaignId(it) == campaignId }
    }

    /**
     * Same scan keyed on getCampaignRank. For example, campaigns ranked [2, 1, 2] searched for
     * rank 2 return the first of them.
     */
    fun getCampaignByRank(rank: Int): SmartHandoffCampaignConfig? {
        return getCampaigns().firstOrNull { getCampaignRank(it) == rank }
    }

    /**
     * App-named lookup aliases delegate to the campaign lookups and share their first-match and
     * null rules.
     */
    fun getAppByConfigName(configName: String): SmartHandoffCampaignConfig? {
        return getCampaignById(configName)
    }

    fun getAppByRank(rank: Int): SmartHandoffCampaignConfig? {
        return getCampaignByRank(rank)
    }

    /**
     * The overrides from here on pass straight to the current configSource, so their results
     * follow whatever inject() or reset() last installed.
     */
    override fun isFlowEnabled(): Boolean {
        return configSource.isFlowEnabled()
    }

    override fun getFlowMinimumGapInHours(): Int {
        return configSource.getFlowMinimumGapInHours()
    }

    override fun getCampaigns(): List<SmartHandoffCampaignConfig> {
        return configSource.getCampaigns()
    }

    /**
     * Count and index access come from the source separately from getCampaigns(), so
     * getCampaign(index) does not go through the list that the id and rank scans use.
     */
    override fun getCampaignCount(): Int {
        return configSource.getCampaignCount()
    }

    override fun getCampaign(index: Int): SmartHandoffCampaignConfig? {
        return configSource.getCampaign(index)
    }

    /**
     * List-level aliases return exactly what the campaign methods return.
     */
    override fun getApps(): List<SmartHandoffCampaignConfig> {
        return getCampaigns()
    }

    override fun getAppCount(): Int {
        return getCampaignCount()
    }

    override fun getApp(index: Int): SmartHandoffCampaignConfig? {
        return getCampaign(index)
    }

    override fun getCampaignId(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignId(campaign)
    }

    override fun getCampaignRank(campaign: SmartHandoffCampaignConfig): Int {
        return configSource.getCampaignRank(campaign)
    }

    override fun getCampaignAdvertiserAppName(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignAdvertiserAppName(campaign)
    }

    override fun getCampaignAdvertiserAppId(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignAdvertiserAppId(campaign)
    }

    override fun getCampaignDeeplink(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignDeeplink(campaign)
    }

    override fun getCampaignCreativeLogoUrl(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignCreativeLogoUrl(campaign)
    }

    override fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignCreativeTitle(campaign)
    }

    override fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignCreativeSubtitle(campaign)
    }

    override fun getCampaignCreativeImageUrl(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignCreativeImageUrl(campaign)
    }

    override fun getCampaignCreativeDeviceSelectionTitle(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignCreativeDeviceSelectionTitle(campaign)
    }

    override fun getCampaignCreativeDeviceSelectionSubtitle(campaign: SmartHandoffCampaignConfig): String {
        return configSource.getCampaignCreativeDeviceSelectionSubtitle(campaign)
    }

    override fun getCampaignFrequencyMinimumGapInDays(campaign: SmartHandoffCampaignConfig): Int {
        return configSource.getCampaignFrequencyMinimumGapInDays(campaign)
    }

    override fun isCampaignEnabled(campaign: SmartHandoffCampaignConfig): Boolean {
        return configSource.isCampaignEnabled(campaign)
    }

    override fun isCampaignWithinTimeWindow(campaign: SmartHandoffCampaignConfig): Boolean {
        return configSource.isCampaignWithinTimeWindow(campaign)
    }

    /**
     * App-named accessors map onto campaign fields by delegation, so any change to a campaign
     * accessor also changes its alias.
     */
    override fun getAppConfigName(app: SmartHandoffCampaignConfig): String {
        return getCampaignId(app)
    }

    override fun getAppRank(app: SmartHandoffCampaignConfig): Int {
        return getCampaignRank(app)
    }

    override fun getAppAppName(app: SmartHandoffCampaignConfig): String {
        return getCampaignAdvertiserAppName(app)
    }

    override fun getAppCardImageCardLogoUrl(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeLogoUrl(app)
    }

    /**
     * The pairing is not by name: the card-image-card title and subtitle read the device-selection
     * texts, while getAppCardTitle and getAppCardSubtitle read the creative title and subtitle.
     */
    override fun getAppCardImageCardTitle(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeDeviceSelectionTitle(app)
    }

    override fun getAppCardImageCardSubtitle(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeDeviceSelectionSubtitle(app)
    }

    override fun getAppCardImageUrl(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeImageUrl(app)
    }

    override fun getAppCardTitle(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeTitle(app)
    }

    override fun getAppCardSubtitle(app: SmartHandoffCampaignConfig): String {
        return getCampaignCreativeSubtitle(app)
    }

    override fun getAppFlowMinimumGapInDays(app: SmartHandoffCampaignConfig): Int {
        return getCampaignFrequencyMinimumGapInDays(app)
    }

    override fun isAppFlowEnabled(app: SmartHandoffCampaignConfig): Boolean {
        return isCampaignEnabled(app)
    }

    /**
     * Shared selection state read by every getSelected* method. It is neither volatile nor
     * synchronized, and nothing in this class clears it, so it lasts until set again or the
     * instance is removed.
     */
    var selectedRank: Int? = null

    /**
     * Resolves the rank on every call. A null rank, or one that matches no campaign, yields a
     * campaign built from an empty JSONObject, so the getSelected* methods never get null and
     * report whatever the source gives for that empty campaign.
     */
    private fun getSelectedCampaign(): SmartHandoffCampaignConfig {
        return selectedRank?.let { getCampaignByRank(it) } ?: SmartHandoffCampaignConfig(JSONObject())
    }

    /**
     * Each getSelected* call resolves the selection anew, so changing selectedRank between two
     * calls makes them describe different campaigns.
     */
    fun getSelectedCampaignId(): String {
        return getCampaignId(getSelectedCampaign())
    }

    /**
     * Returns the rank read from the resolved campaign, not selectedRank itself. With selectedRank
     * = 7 and no campaign ranked 7, the result is the source's rank for the empty campaign.
     */
    fun getSelectedCampaignRank(): Int {
        return getCampaignRank(getSelectedCampaign())
    }

    fun getSelectedCampaignAdvertiserAppName(): String {
        return getCampaignAdvertiserAppName(getSelectedCampaign())
    }

    fun getSelectedCampaignAdvertiserAppId(): String {
        return getCampaignAdvertiserAppId(getSelectedCampaign())
    }

    fun getSelectedCampaignDeeplink(): String {
        return getCampaignDeeplink(getSelectedCampaign())
    }

    fun getSelectedCampaignCreativeLogoUrl(): String {
        return getCampaignCreativeLogoUrl(getSelectedCampaign())
    }

    fun getSelectedCampaignCreativeTitle(): String {
        return getCampaignCreativeTitle(getSelectedCampaign())
    }

    fun getSelectedCampaignCreativeSubtitle(): String {
        return getCampaignCreativeSubtitle(getSelectedCampaign())
    }

    fun getSelectedCampaignCreativeImageUrl(): String {
        return getCampaignCreativeImageUrl(getSelectedCampaign())
    }

    fun getSelectedCampaignCreativeDeviceSelectionTitle(): String {
        return getCampaignCreativeDeviceSelectionTitle(getSelectedCampaign())
    }

    fun getSelectedCampaignCreativeDeviceSelectionSubtitle(): String {
        return getCampaignCreativeDeviceSelectionSubtitle(getSelectedCampaign())
    }

    fun getSelectedCampaignFrequencyMinimumGapInDays(): Int {
        return getCampaignFrequencyMinimumGapInDays(getSelectedCampaign())
    }

    fun isSelectedCampaignEnabled(): Boolean {
        return isCampaignEnabled(getSelectedCampaign())
    }

    fun isSelectedCampaignWithinTimeWindow(): Boolean {
        return isCampaignWithinTimeWindow(getSelectedCampaign())
    }

    /**
     * The device list is answered by the source per campaign, through getSupportedDevices.
     */
    fun getSelectedCampaignSupportedDevices(): List<ScreenDeviceConfig> {
        return getSupportedDevices(getSelectedCampaign())
    }

    // Selected app methods
    fun getSelectedAppConfigName(): String {
        return getSelectedCampaignId()
    }

    fun getSelectedAppRank(): Int {
        return getSelectedCampaignRank()
    }

    fun getSelectedAppAppName(): String {
        return getSelectedCampaignAdvertiserAppName()
    }

    fun getSelectedAppCardImageCardLogoUrl(): String {
        return getSelectedCampaignCreativeLogoUrl()
    }

    /**
     * As with the unselected aliases, the card image card title and subtitle read the selected
     * campaign's device-selection texts, not its creative title and subtitle.
     */
    fun getSelectedAppCardImageCardTitle(): String {
        return getSelectedCampaignCreativeDeviceSelectionTitle()
    }

    fun getSelectedAppCardImageCardSubtitle(): String {
        return getSelectedCampaignCreativeDeviceSelectionSubtitle()
    }

    fun getSelectedAppCardImageUrl(): String {
        return getSelectedCampaignCreativeImageUrl()
    }

    fun getSelectedAppCardTitle(): String {
        return getSelectedCampaignCreativeTitle()
    }

    fun getSelectedAppCardSubtitle(): String {
        return getSelectedCampaignCreativeSubtitle()
    }

    fun getSelectedAppFlowMinimumGapInDays(): Int {
        return getSelectedCampaignFrequencyMinimumGapInDays()
    }

    fun isSelectedAppFlowEnabled(): Boolean {
        return isSelectedCampaignEnabled()
    }

    /**
     * Same list as getSelectedCampaignSupportedDevices, resolved through the current selection.
     */
    fun getSelectedAppHandoffScreenDevices(): List<ScreenDeviceConfig> {
        return getSelectedCampaignSupportedDevices()
    }

    override fun getSupportedDevices(campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
        return configSource.getSupportedDevices(campaign)
    }

    override fun getSupportedDeviceCount(campaign: SmartHandoffCampaignConfig): Int {
        return configSource.getSupportedDeviceCount(campaign)
    }

    /**
     * Takes a campaign and returns its supported devices, while the count and index methods below
     * ask the source with no campaign. Nothing here keeps the two describing the same list.
     */
    override fun getHandoffScreenDevices(app: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
        return getSupportedDevices(app)
    }

    override fun getHandoffScreenDeviceCount(): Int {
        return configSource.getHandoffScreenDeviceCount()
    }

    override fun getHandoffScreenDevice(index: Int): ScreenDeviceConfig? {
        return configSource.getHandoffScreenDevice(index)
    }

    /**
     * Rebuilds the whole source chain around the given context, replacing it for every holder of
     * the singleton and not just the test.
     */
    @VisibleForTesting
    fun inject(
        configManager: ConfigManager,
        context: Context
    ) {
        configSource = newSmartHandoffConfigSource(configManager, context)
    }

    /**
     * Leaves only the DefaultSmartHandoffConfigSource, dropping the Cloud and EnrichedText layers
     * until inject() or a new instance rebuilds them.
     */
    @VisibleForTesting
    fun reset() {
        configSource = DefaultSmartHandoffConfigSource()
    }

    /**
     * Nests the sources so each call reaches the EnrichedText layer first, which holds the Cloud
     * layer, which in turn holds the Default layer. The context is passed only to the outer layer.
     */
    private fun newSmartHandoffConfigSource(
        configManager: ConfigManager,
        context: Context
    ) : SmartHandoffConfigSource {
        return EnrichedTextSmartHandoffConfigSource(
            CloudSmartHandoffConfigSource(
                DefaultSmartHandoffConfigSource()
            ),
            context
        )
    }
}
