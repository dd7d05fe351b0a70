package tv.belsario.repackaged

import com.matter.casting.support.DataProvider
import tv.belsario.utils.Logger

/**
 * Data provider that supplies a rotating device ID to the Matter Casting SDK.
 *
 * Returns the UTF-8 bytes of [uniqueId] as the rotating device ID.
 */
class RotatingDeviceIdDataProvider(
    private val uniqueId: String
) : DataProvider<ByteArray> {

    companion object {
        private val TAG = "RotatingDeviceIdProvider"
    }

    /**
     * Each call returns a new array with the same bytes, so the ID only changes if a different
     * uniqueId is supplied.
     */
    override fun get(): ByteArray {
        Logger.v(TAG, "Providing rotating device ID")
        return uniqueId.toByteArray(Charsets.UTF_8)
    }
}
