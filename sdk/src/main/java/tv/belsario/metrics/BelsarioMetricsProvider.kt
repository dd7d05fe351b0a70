// Supplies the SDK's one metrics sink (BelsarioMetrics) to MetricsAdapter, BelsarioContext and
// BelsarioAnalyticsManager.
package tv.belsario.metrics

object BelsarioMetricsProvider {

    val belsarioMetrics: IMetrics = BelsarioMetrics()
}
