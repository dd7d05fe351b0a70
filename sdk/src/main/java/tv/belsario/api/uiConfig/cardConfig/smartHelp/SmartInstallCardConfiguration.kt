// Texts of the smart install card, set by the host for UICardType.SMART_INSTALL.
package tv.belsario.api.uiConfig.cardConfig.smartHelp

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration

class SmartInstallCardConfiguration : CardConfiguration()
