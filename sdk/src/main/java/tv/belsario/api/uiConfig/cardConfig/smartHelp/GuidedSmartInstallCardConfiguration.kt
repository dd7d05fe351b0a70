// Texts of the guided smart install card, set by the host for UICardType.GUIDED_SMART_INSTALL.
package tv.belsario.api.uiConfig.cardConfig.smartHelp

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration

class GuidedSmartInstallCardConfiguration : CardConfiguration()
