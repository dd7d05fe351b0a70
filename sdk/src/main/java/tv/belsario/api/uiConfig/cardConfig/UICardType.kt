// Cards whose texts the host can set through UIConfiguration.setCardConfiguration.
package tv.belsario.api.uiConfig.cardConfig

enum class UICardType {
    CAST_INTRODUCTION,
    SMART_INSTALL,
    GUIDED_SMART_INSTALL,
    MULTI_DEVICE_SMART_INSTALL
}
