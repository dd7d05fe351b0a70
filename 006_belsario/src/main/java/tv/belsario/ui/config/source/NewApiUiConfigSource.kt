/*
 * Supplies the text for four kinds of cards: cast introduction, smart install, guided smart
 * install and multi-device smart install. Each getter asks BelsarioUi for one card type's
 * configuration, casts it with as? to that card's configuration class and reads title, subtitle or
 * ctaText. If any of those steps comes up empty, it returns the matching property of the wrapped
 * source instead. That source is both kept here and handed to AbstractUiConfigSource. No value is
 * cached here between calls.
 */
package tv.belsario.ui.config.source

import tv.belsario.api.uiConfig.cardConfig.UICardType
import tv.belsario.api.uiConfig.cardConfig.smartHelp.CastIntroductionCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.GuidedSmartInstallCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.MultiDeviceSmartInstallCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.SmartInstallCardConfiguration
import tv.belsario.ui.BelsarioUi

/**
 * Reads card text from the BelsarioUi UI configuration. Every getter uses the wrapped fallback
 * source when no configuration is set for the card type, when it is not the expected configuration
 * class, or when the field is null.
 */
class NewApiUiConfigSource(
    private val fallback: UiConfigSource)
    : AbstractUiConfigSource(fallback) {

    // CastIntroduction Card
    override fun getCardCastIntroductionTitle(): String =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.CAST_INTRODUCTION)?.let { config ->
            (config as? CastIntroductionCardConfiguration)?.title ?: fallback.cardCastIntroductionTitle
        } ?: fallback.cardCastIntroductionTitle
    /**
     * Same lookup as the title. The configuration is read again on each call, so changes made
     * through BelsarioUi show up on the next read.
     */
    override fun getCardCastIntroductionSubtitle(): CharSequence =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.CAST_INTRODUCTION)?.let { config ->
            (config as? CastIntroductionCardConfiguration)?.subtitle ?: fallback.cardCastIntroductionSubtitle
        } ?: fallback.cardCastIntroductionSubtitle
    /**
     * The confirm label comes from the configuration's ctaText field. For example, a cast
     * introduction configuration whose ctaText is null yields
     * fallback.cardCastIntroductionConfirmActionLabel, the same as when no configuration exists.
     */
    override fun getCardCastIntroductionConfirmActionLabel(): String =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.CAST_INTRODUCTION)?.let { config ->
            (config as? CastIntroductionCardConfiguration)?.ctaText ?: fallback.cardCastIntroductionConfirmActionLabel
        } ?: fallback.cardCastIntroductionConfirmActionLabel

    // SmartInstall Card


    override fun getCardSmartInstallTitle(): String =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.SMART_INSTALL)?.let { config ->
            (config as? SmartInstallCardConfiguration)?.title ?: fallback.cardSmartInstallTitle
        } ?: fallback.cardSmartInstallTitle
    /**
     * If the SMART_INSTALL slot holds a configuration of another class, such as a guided one, as?
     * gives null and the fallback subtitle is returned instead of that object's text.
     */
    override fun getCardSmartInstallSubtitle(): CharSequence =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.SMART_INSTALL)?.let { config ->
            (config as? SmartInstallCardConfiguration)?.subtitle ?: fallback.cardSmartInstallSubtitle
        } ?: fallback.cardSmartInstallSubtitle
    /**
     * Same chain as the title, only wrapped differently across lines; the ctaText field feeds the
     * confirm button label.
     */
    override fun getCardSmartInstallConfirmActionLabel(): String = BelsarioUi.getUIConfiguration().getConfiguration(
        UICardType.SMART_INSTALL)?.let { config ->
        (config as? SmartInstallCardConfiguration)?.ctaText ?: fallback.cardSmartInstallConfirmActionLabel
    } ?: fallback.cardSmartInstallConfirmActionLabel

    // SmartInstall Guided Card
    override fun getCardSmartInstallGuidedTitle(): String =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.GUIDED_SMART_INSTALL)?.let { config ->
            (config as? GuidedSmartInstallCardConfiguration)?.title ?: fallback.cardSmartInstallGuidedTitle
        } ?: fallback.cardSmartInstallGuidedTitle
    /**
     * Unlike the other subtitle getters this one is typed String, so the guided configuration's
     * subtitle and the fallback value must both be usable as a String.
     */
    override fun getCardSmartInstallGuidedSubtitle(): String =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.GUIDED_SMART_INSTALL)?.let { config ->
            (config as? GuidedSmartInstallCardConfiguration)?.subtitle ?: fallback.cardSmartInstallGuidedSubtitle
        } ?: fallback.cardSmartInstallGuidedSubtitle
    override fun getCardSmartInstallGuidedConfirmActionLabel(): String =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.GUIDED_SMART_INSTALL)?.let { config ->
            (config as? GuidedSmartInstallCardConfiguration)?.ctaText ?: fallback.cardSmartInstallGuidedConfirmActionLabel
        } ?: fallback.cardSmartInstallGuidedConfirmActionLabel

    // MultiDeviceSmartInstall Card
    override fun getCardSmartInstallMultiDeviceTitle(): CharSequence =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.MULTI_DEVICE_SMART_INSTALL)?.let { config ->
            (config as? MultiDeviceSmartInstallCardConfiguration)?.title
                ?: fallback.cardSmartInstallMultiDeviceTitle
        } ?: fallback.cardSmartInstallMultiDeviceTitle
    /**
     * Reads from MultiDeviceSmartInstallCardConfiguration keyed by MULTI_DEVICE_SMART_INSTALL. The
     * type key and the cast class must name the same card, or every read falls through to the
     * fallback.
     */
    override fun getCardSmartInstallMultiDeviceSubtitle(): CharSequence =
        BelsarioUi.getUIConfiguration().getConfiguration(UICardType.MULTI_DEVICE_SMART_INSTALL)?.let { config ->
            (config as? MultiDeviceSmartInstallCardConfiguration)?.subtitle
                ?: fallback.cardSmartInstallMultiDeviceSubtitle
        } ?: fallback.cardSmartInstallMultiDeviceSubtitle

}
