/*
 * Opens the webOS store's discovery app on a given app's page and reports a Boolean result.
 * getRequest launches the discovery app through system.launcher/launch, passing a query made of
 * "category/GAME_APPS/" followed by the app ID. handleJSONResponse lets WSWebOSCommand match the
 * reply by id, then reports true only when returnValue is "true". Other message types return
 * IGNORE, a false returnValue gives false with FAILURE, and missing keys end in onCommandFailure.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchAppStoreWSCommand extends WSWebOSCommand<Boolean> {

	public static final String LOG_TAG = LaunchAppStoreWSCommand.class.getSimpleName();
	
	/**
	 * App ID appended to the store query; for example, "my.app" gives "category/GAME_APPS/my.app".
	 */
	private String mWebOSAppID;

	private String mServiceID = null;
	
	//////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////
	
	public LaunchAppStoreWSCommand(String appid, ICommandCallback<Boolean> callback) {
		super(callback);
		mWebOSAppID = appid;
	}

	
	/**
	 * {"type":"request","id":"2","uri":"ssap://system.launcher/launch","payload":{"id":"com.webos.app.discovery","params":{"query":"category/GAME_APPS/<appid>"}}}
	 */
    
    @Override
    public JSONObject getRequest() {
        
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        
        try {
			jo.put("type", "request");
			jo.put("uri", "ssap://system.launcher/launch");
			payload.put("id", "com.webos.app.discovery");
			// The ID is concatenated as is, so a null ID becomes the text "null" in the query.
			params.put("query", "category/GAME_APPS/" + mWebOSAppID);
			payload.put("params", params);
			// Each nested object is attached only after it has been filled.
			jo.put("payload", payload);
        } catch (JSONException e) {
			// A build error goes to the callback, and null is returned instead of a request.
			onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
			return null;
		}
        
        return jo;
    }

    
    @Override
    public WSCommandResponse handleJSONResponse(JSONObject jo) {
        
        // Error messages, payload-less replies and replies for other ids stop here with the base
        // result.
        WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        if (initialResponse != WSCommandResponse.SUCCESS)
            return initialResponse;
        
    	JSONObject payload;
        
        try {
        	payload = jo.getJSONObject(JSON_MSG_PAYLOAD_KEY);
            
            // Messages of any type other than "response" return IGNORE and touch neither callback.
            if (jo.getString(JSON_MSG_TYPE_KEY).equalsIgnoreCase(JSON_MSG_TYPE_VALUE_RESPONSE)) {
            	if (payload.getString(JSON_MSG_PAYLOAD_RETURN_VALUE_KEY).equalsIgnoreCase("true")) {
            		Logger.v(LOG_TAG, "onWSMessage [Launch App Store] : app = " + mWebOSAppID + " launched successfully");
            		onCommandSuccess(true, true);
            		return WSCommandResponse.SUCCESS;
                } else {
            		// A returnValue other than "true" gives the callback false and the caller
            		// FAILURE.
            		onCommandSuccess(false, false);
            		return WSCommandResponse.FAILURE;
                }
            } else {
            	return WSCommandResponse.IGNORE;
            }

        } catch (JSONException e) {
        	// Missing keys return FAILURE and are reported through the callback.
        	onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
        	return WSCommandResponse.FAILURE;
        }
    }

}
