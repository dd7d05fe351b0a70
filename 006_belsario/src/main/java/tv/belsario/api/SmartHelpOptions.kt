package tv.belsario.api

import kotlin.jvm.JvmField

/**
 * Smart Help options
 */
class SmartHelpOptions {

    /**
     * Bit flags, with all three subflows on by default: 4 or 8 or 16 = 28. Use `and inv()` to turn
     * one off.
     */
    @JvmField
    var enabledSubflows = (
            SUBFLOW_CAST_INTRODUCTION or
            SUBFLOW_SMART_INSTALL or
            SUBFLOW_SMART_HANDOFF
    )

    /**
     * Null means no handoff campaign is given.
     */
    @JvmField
    var smartHandoffContext : SmartHandoffContext? = null

    companion object {
        /**
         * Intent to discover castable featurees & introduce Belsario's casting on a screen.
         */
        const val SUBFLOW_CAST_INTRODUCTION = 1 shl 2 // 4

        /**
         * Intent to invoke smart installation flow
         */
        const val SUBFLOW_SMART_INSTALL = 1 shl 3 // 8

        /**
         * Intent to invoke handoff flow or show campaign to invite auto-login.
         */
        const val SUBFLOW_SMART_HANDOFF = 1 shl 4 // 16
    }
}
