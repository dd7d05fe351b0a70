// Texts of the cast introduction card, set by the host for UICardType.CAST_INTRODUCTION.
package tv.belsario.api.uiConfig.cardConfig.smartHelp

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration

class CastIntroductionCardConfiguration : CardConfiguration()
