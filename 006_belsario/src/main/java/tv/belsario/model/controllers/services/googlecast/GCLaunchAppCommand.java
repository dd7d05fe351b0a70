/*
 * Launches a Cast receiver application by its app store ID and yields the resulting session ID as
 * the Command's String result. Before any client check, action registers the ID as the receiver
 * application on the shared CastContext. It then reads the GoogleApiClient from GoogleCastFacade,
 * and a missing or disconnected client fails the callback with GENERIC_ERROR. Otherwise it sends a
 * launch request whose LaunchOptions carry the stored compatibility flag. When the asynchronous
 * result arrives, it calls onSuccess with the session ID, or onFailure with COMMAND_FAILED and the
 * status message.
 */
package tv.belsario.model.controllers.services.googlecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastContext;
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
 * GCLaunchAppCommand handles launching an app on a cast device
 * 
 * 
 */
public class GCLaunchAppCommand extends Command<String>
{
    /*************************************************
     * Member Variables
     *************************************************/
    
    private String mAppStoreID;  
    /**
     * This value is passed to LaunchOptions as the Android receiver compatibility setting; it
     * defaults to false, but the constructor always overwrites it.
     */
    private boolean mIsAndroidReceiverCompatible = false;
      
    /*************************************************
     * Constructor
     *************************************************/  
        
    public GCLaunchAppCommand(String appStoreID, boolean isAndroidReceiverCompatible)
    { 
        mAppStoreID = appStoreID;
        mIsAndroidReceiverCompatible = isAndroidReceiverCompatible;
    }

        
    /*************************************************
     * Command Execution
     *************************************************/    
    @Override
    protected void action(final ICommandCallback callback)
    {
        Logger.i(LOG_TAG, "Launching Google Cast App with app store ID " + mAppStoreID);

        // The receiver application ID is set on CastContext whenever a shared instance exists, so
        // it changes even if the launch below is never sent because the client is null or
        // disconnected.
        if(null != CastContext.getSharedInstance()){
            CastContext.getSharedInstance().setReceiverApplicationId(mAppStoreID);
        }
        final GoogleApiClient googleApiClient = GoogleCastFacade.getInstance().getGoogleApiClient();
        if (null != googleApiClient) 
        {             
            if (googleApiClient.isConnected()) 
            {                
                String appOutput = "Launching app with appStoreID=" + mAppStoreID + "appType " + mIsAndroidReceiverCompatible;
                Logger.d(LOG_TAG, appOutput);

                // The options carry only the Android receiver compatibility flag; every other
                // launch option keeps the builder's default.
                LaunchOptions launchOptions = new LaunchOptions.Builder().setAndroidReceiverCompatible(mIsAndroidReceiverCompatible).build();

                // This call returns immediately, and onResult runs later once the receiver
                // answers, so the callback fires after action has returned.
                Cast.CastApi.launchApplication(googleApiClient, mAppStoreID, launchOptions).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>()
                {
                    @Override
                    public void onResult(Cast.ApplicationConnectionResult result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                                                      
                            ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                            String sessionId = result.getSessionId();
                            String applicationStatus = result.getApplicationStatus();
                            boolean wasLaunched = result.getWasLaunched();
                            // The metadata, application status and wasLaunched are used only for
                            // this log line; only the session ID reaches the caller.
                            Logger.d(LOG_TAG, "Received sessionID =" + sessionId + " wasLaunched=" + wasLaunched + " appStatus=" + applicationStatus + " appData=" + applicationMetadata.toString());
                            
                            if (null != callback)
                                callback.onSuccess(sessionId);
            
                        } else {
                            
                            String errorString = null != result && null != result.getStatus() ? result.getStatus().getStatusMessage() : "";
                          
                            Logger.e(LOG_TAG, "error launching app: error = " + errorString);
                            
                            if (null != callback)
                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
                        }
                    }
                });
                
            } else {
                
                Logger.w(LOG_TAG, "Trying to launch Google Cast App when GoogleApiClient is not connected!");
                
                // Here the callback is notified synchronously, before action returns, unlike the
                // success and COMMAND_FAILED paths.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
                return;
            }

        } else {
            
            Logger.w(LOG_TAG, "Trying to launch Google Cast App when GoogleApiClient is null!");
            
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is null"));
            return;
        }
    }

}
