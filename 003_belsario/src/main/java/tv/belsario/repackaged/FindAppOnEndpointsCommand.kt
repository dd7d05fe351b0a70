/*
 * Reports through an asynchronous callback whether any endpoint of a casting player hosts an
 * application whose ID equals the given package name. action takes the player's endpoint list and
 * hands its iterator to searchEndpoints. searchEndpoints checks one endpoint per call and moves on
 * to the next whenever the cluster is missing, a lookup or read fails, or the ID does not match.
 * All calls share the same iterator and callback, so endpoints are visited in list order. The
 * search ends with true on the first match, or with false when the iterator runs out or error 0x7e
 * triggers fabric removal.
 */
package tv.belsario.repackaged

import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipDeviceControllerException
import chip.devicecontroller.ChipStructs
import com.matter.casting.core.CastingPlayer
import com.matter.casting.core.Endpoint
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger

/**
 * Searches all endpoints of a [CastingPlayer] for a specific application.
 *
 * Checks the endpoints one after another for the ApplicationBasicCluster,
 * reading the application attribute to find a matching package ID.
 */
@RequiresApi(Build.VERSION_CODES.N)
class FindAppOnEndpointsCommand(
    private val castingPlayer: CastingPlayer,
    private val packageName: String
) : Command<Boolean>() {

    override fun action(callback: ICommandCallback<Boolean>) {
        Logger.d(LOG_TAG, "isConnected: ${castingPlayer.isConnected}")

        val endpoints = castingPlayer.endpoints
        // A null list and an empty list both resolve to false without touching any cluster.
        if (endpoints.isNullOrEmpty()) {
            Logger.w(LOG_TAG, "No endpoints available")
            callback.onSuccess(false)
            return
        }

        searchEndpoints(endpoints.iterator(), callback)
    }

    /**
     * Recursion takes the place of a loop because the attribute read answers asynchronously, so
     * the next endpoint can only be tried from inside the read's callback.
     */
    private fun searchEndpoints(iterator: Iterator<Endpoint>, callback: ICommandCallback<Boolean>) {
        // Reached once every endpoint has been tried without a match, including the case where
        // every endpoint failed.
        if (!iterator.hasNext()) {
            Logger.d(LOG_TAG, "App not found on any endpoint")
            callback.onSuccess(false)
            return
        }

        val currentEndpoint = iterator.next()
        val applicationBasicCluster = try {
            currentEndpoint.getCluster(ChipClusters.ApplicationBasicCluster::class.java)
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Exception getting ApplicationBasicCluster on endpoint ${currentEndpoint.id}: ${e.message}", e)
            searchEndpoints(iterator, callback)
            return
        }

        if (applicationBasicCluster == null) {
            Logger.v(LOG_TAG, "ApplicationBasicCluster not available on endpoint ${currentEndpoint.id}, trying next")
            searchEndpoints(iterator, callback)
            return
        }

        try {
            applicationBasicCluster.readApplicationAttribute(object : ChipClusters.ApplicationBasicCluster.ApplicationAttributeCallback {
                override fun onSuccess(application: ChipStructs.ApplicationBasicClusterApplicationStruct?) {
                    // A null struct gives a null ID, which never equals the non-null packageName,
                    // so it counts as a miss.
                    if (application?.applicationID == packageName) {
                        Logger.i(LOG_TAG, "App found on endpoint ${currentEndpoint.id}")
                        callback.onSuccess(true)
                    } else {
                        Logger.v(LOG_TAG, "App not found on endpoint ${currentEndpoint.id} (found: ${application?.applicationID}), trying next")
                        searchEndpoints(iterator, callback)
                    }
                }

                override fun onError(e: Exception?) {
                    Logger.e(LOG_TAG, "Error reading application on endpoint ${currentEndpoint.id}: ${e?.message}", e)
                    var recovered = false
                    if (e is ChipDeviceControllerException) {
                        val errorCode = e.errorCode
                        Log.e(LOG_TAG, "Error code: $errorCode")
                        // On error code 0x7e the fabric is removed and the search stops with false
                        // instead of moving on. Any other code, or an exception that is not a
                        // controller exception, skips to the next endpoint.
                        if (errorCode == 0x7e.toLong()) {
                            Log.e(LOG_TAG, "Removing fabric to recover from error 0x7e")
                            recovered = true
                            castingPlayer.removeFabric()
                            callback.onSuccess(false)
                        }
                    }
                    if (!recovered) {
                        searchEndpoints(iterator, callback)
                    }
                }
            })
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Exception reading application attribute on endpoint ${currentEndpoint.id}: ${e.message}", e)
            searchEndpoints(iterator, callback)
        }
    }
}
