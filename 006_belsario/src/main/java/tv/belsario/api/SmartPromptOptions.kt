package tv.belsario.api

import kotlin.jvm.JvmField

/**
 * Smart Prompt options
 */
class SmartPromptOptions {

    /**
     * Bit flags, with all subflows on by default: 4 or 8 or 16 = 28. The values match
     * SmartHelpOptions.
     */
    @JvmField
    var enabledSubflows = (
            CAST_INTRODUCTION or
            SMART_INSTALL or
            SMART_HANDOFF
    )

    @JvmField
    var smartHandoffContext: SmartHandoffContext? = null

    /**
     * A null handoff context prints as "nil", e.g. "enabledSubflows: 28, smartHandoffContext:
     * nil".
     */
    override fun toString(): String {
        return "enabledSubflows: $enabledSubflows" +
                ", smartHandoffContext: ${smartHandoffContext ?: "nil"}"
    }

    companion object SmartPromptSubflow {

        /**
         * Intent to discover castable videos &amp; introduce Belsario's casting on a screen.
         */
        const val CAST_INTRODUCTION = 1 shl 2 // 4

        /**
         * Intent to invoke smart installation flow.
         */
        const val SMART_INSTALL = 1 shl 3 // 8

        /**
         * Intent to invoke handoff flow or show campaign to nudge auto-login.
         */
        const val SMART_HANDOFF = 1 shl 4 // 16
    }
}
