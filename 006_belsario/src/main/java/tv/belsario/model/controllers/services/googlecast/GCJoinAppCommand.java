/*
 * Joins a Cast receiver application, identified by its app store ID, through the shared
 * GoogleApiClient held by GoogleCastFacade. It is a Command whose String result is the session ID.
 * The constructor only stores the ID. action first checks that the client exists and is connected,
 * and fails the callback with GENERIC_ERROR if not. Otherwise it sends the join request and later
 * calls onSuccess with the session ID, or onFailure with COMMAND_FAILED when the receiver rejects
 * the join.
 */
package tv.belsario.model.controllers.services.googlecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * 
 * GCJoinAppCommand handles joining an app on a cast device
 * 
 * 
 */
public class GCJoinAppCommand extends Command<String>
{
    /*************************************************
     * Member Variables
     *************************************************/
    
    private String mAppStoreID;    
      
    /*************************************************
     * Constructor
     *************************************************/  
        
    public GCJoinAppCommand(String appStoreID)
    { 
        mAppStoreID = appStoreID;
    }

        
    /*************************************************
     * Command Execution
     *************************************************/    
    @Override
    protected void action(final ICommandCallback callback)
    {
        // The client belongs to the GoogleCastFacade singleton; this command only reads it and
        // never connects it, so the caller must have connected it beforehand.
        final GoogleApiClient googleApiClient = GoogleCastFacade.getInstance().getGoogleApiClient();
        if (null != googleApiClient) 
        {
            if(googleApiClient.isConnected()) 
            {
                Logger.d(LOG_TAG, "Joining app with appStoreID=" + mAppStoreID);
                
                // The request is asynchronous: action returns at once, and the callback is invoked
                // later from onResult.
                Cast.CastApi.joinApplication(googleApiClient, mAppStoreID).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>()
                {
                    @Override
                    public void onResult(Cast.ApplicationConnectionResult result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                                                      
                            ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                            // Only the session ID is passed to the caller; the metadata,
                            // application status and launched flag are only logged.
                            String sessionId = result.getSessionId();
                            String applicationStatus = result.getApplicationStatus();
                            boolean wasLaunched = result.getWasLaunched();
                            Logger.d(LOG_TAG, "Received sessionID =" + sessionId + " wasLaunched=" + wasLaunched + " appStatus=" + applicationStatus + " appData=" + applicationMetadata.toString());
                            
                            if (null != callback)
                                callback.onSuccess(sessionId);
            
                        } else {
                            
                            // The status message becomes the error detail, and an empty string is
                            // used when no status is available.
                            String errorString = null != result && null != result.getStatus() ? result.getStatus().getStatusMessage() : "";
                          
                            Logger.e(LOG_TAG, "Error joining app: error = " + errorString);
                            
                            if (null != callback)
                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
                        }
                    }
                });
                
            } else {
                
                Logger.w(LOG_TAG, "Trying to Join Google Cast App when GoogleApiClient is not connected!");
                
                // Both client checks report GENERIC_ERROR, while a rejected join reports
                // COMMAND_FAILED, so callers can tell a local setup problem from a refusal by the
                // receiver.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
                return;
            }
        } else {
            
            Logger.w(LOG_TAG, "Trying to Join Google Cast App when GoogleApiClient is null!");
            
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is null"));
            return;
        }
    }

}
