/*
 * Open, mutable holder of card texts, all null until set.
 */
package tv.belsario.api.uiConfig.cardConfig

open class CardConfiguration {
    var title: String? = null
    var subtitle: String? = null
    var ctaText: String? = null // CTA button text
}
