/*
 * Holds at most one card configuration per card type. Setting a type again replaces its previous
 * configuration, and looking up a type that has none returns null.
 */
package tv.belsario.api.uiConfig

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration
import tv.belsario.api.uiConfig.cardConfig.UICardType

class UIConfiguration constructor() {

    private val cardConfigurations = mutableMapOf<UICardType, CardConfiguration>()

    fun setCardConfiguration(cardConfiguration: CardConfiguration, forCardType: UICardType) {
        cardConfigurations[forCardType] = cardConfiguration
    }

    fun getConfiguration(cardType: UICardType) : CardConfiguration? {
        return cardConfigurations[cardType]
    }

    /**
     * Removing a type that was never set does nothing.
     */
    fun removeCardConfiguration(cardType: UICardType) {
        if (cardConfigurations.containsKey(cardType)) {
            cardConfigurations.remove(cardType)
        }
    }
}
