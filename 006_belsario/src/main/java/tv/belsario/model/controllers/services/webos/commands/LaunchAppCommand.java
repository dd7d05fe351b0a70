/*
 * Launches an installed webOS app by ID, optionally with launch parameters, and reports a Boolean
 * result. getRequest targets system.launcher/launch with the app ID. When a parameter map was
 * given, its entries go into a params object. handleJSONResponse lets WSWebOSCommand match the
 * reply by id before it reads returnValue. The callback gets true only when returnValue is "true",
 * false for any other returnValue, and a failure for a reply with missing keys.
 */
package tv.belsario.model.controllers.services.webos.commands;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchAppCommand extends WSWebOSCommand<Boolean> {

	public static final String LOG_TAG = LaunchAppCommand.class.getSimpleName();
	
    /**
     * ID of the app to launch; it is sent as payload.id and appears in the success log.
     */
    private String mWebOSAppID;
	
	// query params support
	private HashMap<String, String> mParams;

	//////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////
	
	public LaunchAppCommand(String appid, HashMap<String, String> params, ICommandCallback<Boolean> callback) {
		super(callback);
		mWebOSAppID = appid;
		// The map is kept by reference, so changes made to it before getRequest runs show up in
		// the request.
		mParams = params;
	}

	
	/**
	 * {"type":"request","id":"2","uri":"ssap://system.launcher/launch","payload":{"id":"com.imdb.mobile","params":{"<paramname>":"<paramvalue>"}}}
	 */
    
    @Override
    public JSONObject getRequest() {
        
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        
        try {
			jo.put("type", "request");
			jo.put("uri", "ssap://system.launcher/launch");
			payload.put("id", mWebOSAppID);
			// The payload is attached before params are added, which works because JSONObject
			// keeps the object it was given, so later additions still appear in the request.
			jo.put("payload", payload);
			
			// add query params
			if (null != mParams) {
				// Each entry is copied as a string. An empty map still yields an empty params
				// object, while a null map leaves params out entirely.
				for (String key: mParams.keySet()) {
					params.put(key, mParams.get(key));
				}
				payload.put("params", params);
			}
        } catch (JSONException e) {
			// A build error is reported to the callback, and null is returned instead of a
			// request.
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
            
            // Only "response" messages are judged; any other type returns IGNORE without calling
            // the callback.
            if (jo.getString(JSON_MSG_TYPE_KEY).equalsIgnoreCase(JSON_MSG_TYPE_VALUE_RESPONSE)) {
            	if (payload.getString(JSON_MSG_PAYLOAD_RETURN_VALUE_KEY).equalsIgnoreCase("true")) {
            		Logger.v(LOG_TAG, "onWSMessage [Start App] : app = " + mWebOSAppID + " launched successfully");
            		onCommandSuccess(true, true);
            		return WSCommandResponse.SUCCESS;
                } else {
            		// A returnValue other than "true" is still a delivered result: the callback
            		// gets false and the caller gets FAILURE.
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
