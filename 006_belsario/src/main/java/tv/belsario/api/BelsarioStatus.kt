/*
 * Wraps an integer status code in a mutable holder whose string form is a fixed readable name,
 * with the allowed codes declared as constants and checked by an IntDef annotation.
 */
package tv.belsario.api

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * <p>
 * This class captures the status code returned for all operations, and has
 * the reason why user was not shown a video on TV for this operation.
 * </p>
 *
 */
class BelsarioStatus @JvmOverloads constructor(
    // status code
    @StatusCode var statusCode: Int = GENERIC
) {

    override fun toString(): String {
        return this.statusCodeString
    }

    /**
     * Maps each known code to its name; because IntDef is only a lint check, any Int can still be
     * stored, and values outside 0 to 6, such as 7 or -1, fall through the when and also yield
     * "Generic".
     */
    private val statusCodeString: String
        get() {
            when (statusCode) {
                SDK_NOT_INITIALIZED -> return "SDKNotInitialized"
                CONFIG_FORCES_TO_PLAY_ON_PHONE -> return "ConfigForcesToPlayOnPhone"
                VIDEO_EXCLUDED_FROM_SMART_PLAY -> return "VideoExcludedFromSmartPlay"
                FAILED_TO_RESOLVE_METADATA -> return "FailedToResolveMetadata"
                USER_SELECTED_PLAY_ON_PHONE -> return "UserSelectedPlayOnPhone"
                FAILED_TO_RESOLVE_STREAM_INFO -> return "FailedToResolveStreamInfo"
                GENERIC -> return "Generic"
            }
            return "Generic"
        }

    /**
     * A new code must be added here, to the constants below and to the when above, or it will read
     * as "Generic".
     */
    @Retention(AnnotationRetention.RUNTIME)
    @IntDef(
        SDK_NOT_INITIALIZED,
        CONFIG_FORCES_TO_PLAY_ON_PHONE,
        VIDEO_EXCLUDED_FROM_SMART_PLAY,
        FAILED_TO_RESOLVE_METADATA,
        USER_SELECTED_PLAY_ON_PHONE,
        FAILED_TO_RESOLVE_STREAM_INFO,
        GENERIC
    )
    annotation class StatusCode

    companion object {
        // List of status codes
        const val SDK_NOT_INITIALIZED: Int = 0
        const val CONFIG_FORCES_TO_PLAY_ON_PHONE: Int = 1
        const val VIDEO_EXCLUDED_FROM_SMART_PLAY: Int = 2
        const val FAILED_TO_RESOLVE_METADATA: Int = 3
        const val USER_SELECTED_PLAY_ON_PHONE: Int = 4
        const val FAILED_TO_RESOLVE_STREAM_INFO: Int = 5
        const val GENERIC: Int = 6
    }
}
