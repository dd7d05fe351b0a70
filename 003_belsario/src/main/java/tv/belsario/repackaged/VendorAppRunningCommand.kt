/*
 * Answers through an asynchronous callback whether the app with the given package name is running
 * on a casting player, by checking the first endpoint whose vendor ID matches. action finds that
 * endpoint, fetches its ApplicationBasicCluster and reads the application attribute. Only when the
 * ID matches packageName does readAppStatus read the status attribute and map it to a boolean.
 * Every failure along the way (missing endpoint or cluster, thrown exception or read error) ends
 * in false rather than an error. Read errors with code 0x7e also remove the player's fabric.
 */
package tv.belsario.repackaged

import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipDeviceControllerException
import chip.devicecontroller.ChipStructs
import com.matter.casting.core.CastingPlayer
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger

/**
 * Checks whether a specific vendor application is currently running on a [CastingPlayer].
 *
 * Searches endpoints by vendor ID, reads the application info attribute to verify the
 * package name, then reads the status attribute to determine if the app is active.
 * Statuses 1, 2 and 3 count as running.
 */
@RequiresApi(Build.VERSION_CODES.N)
class VendorAppRunningCommand(
    private val castingPlayer: CastingPlayer,
    private val packageName: String,
    private val vendorId: Int
) : Command<Boolean>() {

    /**
     * These are status values read from the cluster's status attribute. readAppStatus maps 1 to 3
     * to true, and maps 0, like any unknown code, to false.
     */
    companion object {
        private const val STATUS_STOPPED = 0
        private const val STATUS_ACTIVE = 1
        private const val STATUS_ACTIVE_HIDDEN = 2
        private const val STATUS_ACTIVE_VISIBLE_NOT_FOCUS = 3
    }

    override fun action(callback: ICommandCallback<Boolean>) {
        Logger.d(LOG_TAG, "isConnected: ${castingPlayer.isConnected}")

        // find returns the first endpoint with this vendor ID, so later endpoints with the same ID
        // are never checked. A null endpoint list also yields null and therefore false.
        val endpoint = castingPlayer.endpoints?.find { it.vendorId == vendorId }
        if (endpoint == null) {
            Logger.w(LOG_TAG, "No endpoint found with vendorId=$vendorId")
            callback.onSuccess(false)
            return
        }

        val cluster = try {
            endpoint.getCluster<ChipClusters.ApplicationBasicCluster>(ChipClusters.ApplicationBasicCluster::class.java)
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Exception getting ApplicationBasicCluster on endpoint ${endpoint.id}: ${e.message}", e)
            callback.onSuccess(false)
            return
        }

        if (cluster == null) {
            Logger.w(LOG_TAG, "ApplicationBasicCluster not found on endpoint ${endpoint.id}")
            callback.onSuccess(false)
            return
        }

        try {
            cluster.readApplicationAttribute(object : ChipClusters.ApplicationBasicCluster.ApplicationAttributeCallback {
                override fun onSuccess(application: ChipStructs.ApplicationBasicClusterApplicationStruct?) {
                    // A null struct yields a null ID, which cannot equal packageName, so it counts
                    // as a mismatch. The status is read only after this check passes, so a
                    // different app on the matching endpoint is never reported as running.
                    if (application?.applicationID != packageName) {
                        Logger.d(LOG_TAG, "App ID mismatch: ${application?.applicationID} != $packageName")
                        callback.onSuccess(false)
                        return
                    }
                    readAppStatus(cluster, callback)
                }

                override fun onError(e: Exception?) {
                    Logger.e(LOG_TAG, "Error reading application: ${e?.message}", e)
                    if (e is ChipDeviceControllerException) {
                        val errorCode = e.errorCode
                        Log.e(LOG_TAG, "Error code: $errorCode")
                        // Here fabric removal is only a side effect: unlike in the endpoint
                        // search, the result is false whatever the error code.
                        if (errorCode == 0x7e.toLong()) {
                            Log.e(LOG_TAG, "Removing fabric to recover from error 0x7e")
                            castingPlayer.removeFabric()
                        }
                    }
                    callback.onSuccess(false)
                }
            })
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Exception reading application attribute: ${e.message}", e)
            callback.onSuccess(false)
        }
    }

    /**
     * This is the second asynchronous step, called only from the application read's success
     * callback with the same cluster. For example, a status of 2 gives true, while 0 or 7 gives
     * false.
     */
    private fun readAppStatus(cluster: ChipClusters.ApplicationBasicCluster, callback: ICommandCallback<Boolean>) {
        try {
            cluster.readStatusAttribute(object : ChipClusters.IntegerAttributeCallback {
                override fun onSuccess(statusValue: Int) {
                    // Unknown codes are logged and treated as not running, so only codes 1, 2
                    // and 3 yield true.
                    val isRunning = when (statusValue) {
                        STATUS_ACTIVE, STATUS_ACTIVE_HIDDEN, STATUS_ACTIVE_VISIBLE_NOT_FOCUS -> true
                        STATUS_STOPPED -> false
                        else -> {
                            Logger.w(LOG_TAG, "Unknown status code: $statusValue")
                            false
                        }
                    }
                    Logger.i(LOG_TAG, "App status=$statusValue, isRunning=$isRunning")
                    callback.onSuccess(isRunning)
                }

                override fun onError(e: Exception?) {
                    Logger.e(LOG_TAG, "Error reading status: ${e?.message}", e)
                    if (e is ChipDeviceControllerException) {
                        val errorCode = e.errorCode
                        Log.e(LOG_TAG, "Error code: $errorCode")
                        if (errorCode == 0x7e.toLong()) {
                            Log.e(LOG_TAG, "Removing fabric to recover from error 0x7e")
                            castingPlayer.removeFabric()
                        }
                    }
                    callback.onSuccess(false)
                }
            })
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Exception reading status attribute: ${e.message}", e)
            callback.onSuccess(false)
        }
    }
}
