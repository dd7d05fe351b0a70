/*
 * Serves Smart Handoff settings and campaign data through one process-wide
 * SmartHandoffConfigManager. The manager stacks three config sources: a default source, then a
 * cloud source that wraps it, then an enriched-text source that wraps the cloud one. Every
 * SmartHandoffConfigSource member just forwards to the outermost source, and getCampaignById
 * searches its campaign list. The outermost source is held in one field, which test hooks can
 * rebuild from a given context or replace with the bare default source.
 */
package tv.belsario.ui.config

import android.content.Context

import androidx.annotation.VisibleForTesting

import tv.belsario.api.BelsarioContext
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.ui.config.smartHandoffSource.CloudSmartHandoffConfigSource
import tv.belsario.ui.config.smartHandoffSource.DefaultSmartHandoffConfigSource
import tv.belsario.ui.config.smartHandoffSource.EnrichedTextSmartHandoffConfigSource
import tv.belsario.ui.config.smartHandoffSource.SmartHandoffConfigSource

/**
 * Manager for the Belsario Smart Handoff config.
 * It decorates sources of config: the default config is wrapped by
 * the cloud config, which is wrapped by the enriched text config.
 */
class SmartHandoffConfigManager private constructor() : SmartHandoffConfigSource {
  /**
   * Outermost source of the stack; every forwarding getter reads it again on each access, so
   * inject() and reset() take effect for callers that already hold the manager.
   */
  private var configSource: SmartHandoffConfigSource

  init {
    // BelsarioContext must be initialized before the first getInstance(), because the chain is built
    // from its application context.
    val context = BelsarioContext.getInstance().applicationContext
    configSource = newSmartHandoffConfigSource(context)
  }

  /**
   * Each new source takes the previous one as its delegate, so a query enters at the enriched-text
   * layer, which wraps the cloud layer, which wraps the default layer.
   */
  private fun newSmartHandoffConfigSource(context: Context): SmartHandoffConfigSource {
    var apiConfigSource: SmartHandoffConfigSource = DefaultSmartHandoffConfigSource()
    apiConfigSource = CloudSmartHandoffConfigSource(apiConfigSource)
    apiConfigSource =  EnrichedTextSmartHandoffConfigSource(apiConfigSource, context)
    return apiConfigSource
  }

  /**
   * Linear scan over the campaigns list, fetched once for the search, comparing ids from
   * getCampaignId as resolved by the source stack; with duplicate ids the first in list order
   * wins, and no match returns null.
   */
  fun getCampaignById(campaignId: String): SmartHandoffCampaignConfig? {
    return campaigns.firstOrNull() { getCampaignId(it) == campaignId }
  }

  override val isFlowEnabled: Boolean get() {
    return configSource.isFlowEnabled
  }

  override val deviceSelectionTitle: String get() {
    return configSource.deviceSelectionTitle
  }

  override val deviceSelectionSubtitle: String get() {
    return configSource.deviceSelectionSubtitle
  }

  override val deviceSelectionNoDevicesTitle: String get() {
    return configSource.deviceSelectionNoDevicesTitle
  }

  override val deviceSelectionNoDevicesSubtitle: String get() {
    return configSource.deviceSelectionNoDevicesSubtitle
  }

  override val deviceStatusLaunchingText: String get() {
    return configSource.deviceStatusLaunchingText
  }

  override val deviceStatusLaunchedText: String get() {
    return configSource.deviceStatusLaunchedText
  }

  override val deviceStatusNowPlayingText: String get() {
    return configSource.deviceStatusNowPlayingText
  }

  override val installedStatusAutoDismissTimeoutSeconds: Int get() {
    return configSource.installedStatusAutoDismissTimeoutSeconds
  }

  override val launchedStatusAutoDismissTimeoutSeconds: Int get() {
    return configSource.launchedStatusAutoDismissTimeoutSeconds
  }

  override val deepLinkedStatusAutoDismissTimeoutSeconds: Int get() {
    return configSource.deepLinkedStatusAutoDismissTimeoutSeconds
  }

  override val appInstallSuccessTitle: String get() {
    return configSource.appInstallSuccessTitle
  }

  override val appInstallSuccessSubtitle: String get() {
    return configSource.appInstallSuccessSubtitle
  }

  /**
   * Read anew from the source stack on each access rather than cached here, so two reads may
   * differ if a source's data changes in between.
   */
  override val campaigns: List<SmartHandoffCampaignConfig> get() {
    return configSource.campaigns
  }

  /**
   * Each per-campaign accessor below hands the campaign to the source stack, so values come from
   * the same layering as the properties above.
   */
  override fun getCampaignId(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignId(campaign)
  }
  override fun getCampaignRank(campaign: SmartHandoffCampaignConfig): Int {
    return configSource.getCampaignRank(campaign)
  }

  override fun getCampaignTargetAppName(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignTargetAppName(campaign)
  }

  override fun getCampaignTargetAppId(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignTargetAppId(campaign)
  }

  override fun getCampaignTargetAppIconUrl(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignTargetAppIconUrl(campaign)
  }

  override fun getCampaignTargetAppLogoUrl(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignTargetAppLogoUrl(campaign)
  }

  override fun getCampaignCreativeImageUrl(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignCreativeImageUrl(campaign)
  }

  override fun getCampaignCreativeTitle(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignCreativeTitle(campaign)
  }

  override fun getCampaignCreativeSubtitle(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignCreativeSubtitle(campaign)
  }

  override fun getCampaignVideoDeeplink(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignVideoDeeplink(campaign)
  }

  override fun getCampaignVideoTitle(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignVideoTitle(campaign)
  }

  override fun getCampaignVideoImageUrl(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignVideoImageUrl(campaign)
  }

  override fun getCampaignStartTime(campaign: SmartHandoffCampaignConfig): Long {
    return configSource.getCampaignStartTime(campaign)
  }

  override fun getCampaignEndTime(campaign: SmartHandoffCampaignConfig): Long {
    return configSource.getCampaignEndTime(campaign)
  }

  override fun getCampaignMinimumGapInDays(campaign: SmartHandoffCampaignConfig): Int {
    return configSource.getCampaignMinimumGapInDays(campaign)
  }

  override fun getCampaignPubnubSubKey(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignPubnubSubKey(campaign)
  }

  override fun getCampaignPubnubPubKey(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignPubnubPubKey(campaign)
  }

  override fun getCampaignPubnubEncryptionKey(campaign: SmartHandoffCampaignConfig): String {
    return configSource.getCampaignPubnubEncryptionKey(campaign)
  }

  override fun getTargetedDevices(campaign: SmartHandoffCampaignConfig): List<ScreenDeviceConfig> {
    return configSource.getTargetedDevices(campaign)
  }

  /**
   * Rebuilds the full three-layer stack with the given context instead of the one from
   * BelsarioContext.
   */
  @VisibleForTesting
  fun inject(context: Context) {
    configSource = newSmartHandoffConfigSource(context)
  }

  @VisibleForTesting
  fun reset() {
    configSource = DefaultSmartHandoffConfigSource()
  }

  companion object {
    @Volatile
    private var instance: SmartHandoffConfigManager? = null

    @JvmStatic
    fun getInstance(): SmartHandoffConfigManager {
      // Double-checked locking: the unsynchronized read covers the common case, and the second
      // check inside the lock stops two threads that both saw null from building two managers.
      return instance ?: synchronized(this) {
        instance ?: SmartHandoffConfigManager().also { instance = it }
      }
    }

    @JvmStatic
    fun removeInstance() {
      instance = null
    }
  }
}
