/*
 * Asks a webOS TV which app is in the foreground and passes that app's ID to the callback.
 * getRequest builds the request on top of the id-stamped object from WSWebOSCommand.
 * handleJSONResponse lets the base class match the reply to this command before it reads
 * payload.appId. A successful reply also stores the ID in mForegroundAppID for getForegroundAppID.
 * The field holds "NONE" until a reply succeeds, and a failed reply leaves it unchanged.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GetForegroundAppCommand extends WSWebOSCommand<String> {
	
	public static final String LOG_TAG = GetForegroundAppCommand.class.getSimpleName();
	/**
	 * Last foreground app ID from a successful reply; "NONE" is the placeholder before there is
	 * one.
	 */
	private String mForegroundAppID = "NONE";
	
	public GetForegroundAppCommand(ICommandCallback<String> callback) {
		super(callback);
	}
	
	public String getForegroundAppID() {
		return mForegroundAppID;
	}
	
	/**
	 * {"type":"request","id":"4","uri":"ssap://com.webos.applicationManager/getForegroundAppInfo"}
	 */
    
    @Override
    public JSONObject getRequest() {
        
        // The base object already carries this command's transaction id, and the reply must echo
        // that id for handleJSONResponse to accept it.
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        
        try {
			// No payload is attached; type, id and uri make up the whole request.
			jo.put("type", "request");
			jo.put("uri", "ssap://com.webos.applicationManager/getForegroundAppInfo");
        } catch (JSONException e) {
			// A build error goes to the callback, and null is returned in place of a request.
			onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
			return null;
		}
        
        return jo;
    }

    
    @Override
    public WSCommandResponse handleJSONResponse(JSONObject jo) {
        
        // The base check turns error messages, payload-less replies and replies for another id
        // into FAILURE or IGNORE, so only a matching reply gets past here.
        WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        if (initialResponse != WSCommandResponse.SUCCESS)
            return initialResponse;
        
    	String appid;
    	JSONObject payload;
        
        try {
        	payload = jo.getJSONObject(JSON_MSG_PAYLOAD_KEY);
            
            // Messages of any type other than "response" return IGNORE and reach neither callback.
            if (jo.getString(JSON_MSG_TYPE_KEY).equalsIgnoreCase(JSON_MSG_TYPE_VALUE_RESPONSE)) {
            	if (payload.getString(JSON_MSG_PAYLOAD_RETURN_VALUE_KEY).equalsIgnoreCase("true")) {
                    if(null != (appid = payload.getString(JSON_MSG_PAYLOAD_APPID_KEY))) {
                    	Logger.v(LOG_TAG, "appid = " + appid);
                    	// The ID is stored before the callback runs, so a caller that reads
                    	// getForegroundAppID inside the callback sees the new value.
                    	mForegroundAppID = appid;
                    	onCommandSuccess(true, appid);
                    	return WSCommandResponse.SUCCESS;
                    } else {
                    	onCommandSuccess(false, "NONE");
                    	return WSCommandResponse.FAILURE;
                    }
                } else {
                	// A returnValue other than "true" still reaches onCommandSuccess, with false
                	// and "NONE", while the caller gets FAILURE.
                	onCommandSuccess(false, "NONE");
                	return WSCommandResponse.FAILURE;
                }
            } else {
            	return WSCommandResponse.IGNORE;
            }

        } catch (JSONException e) {
        	// A missing payload, type, returnValue or appId ends here; FAILURE is returned and the
        	// callback gets the failure.
        	onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
        	return WSCommandResponse.FAILURE;
        }
    }

}
