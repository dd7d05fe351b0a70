// Texts of the multi-device smart install card, set by the host for UICardType.MULTI_DEVICE_SMART_INSTALL.
package tv.belsario.api.uiConfig.cardConfig.smartHelp

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration

class MultiDeviceSmartInstallCardConfiguration : CardConfiguration()
