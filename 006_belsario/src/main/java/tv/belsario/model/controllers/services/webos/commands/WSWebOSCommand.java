/*
 * Base for webOS socket commands: it stamps each request with a per-instance transaction id and
 * screens replies before subclasses read them. The id is taken from a static counter at
 * construction, so each command built later gets the next number. handleJSONResponse first defers
 * to WSCommand, then turns "error" messages and payload-less replies into FAILURE and optionally
 * calls onCommandFailure. Last, it returns SUCCESS when the reply's id text equals this command's
 * number, and IGNORE otherwise. Subclasses add type, uri and payload to the request, and read the
 * payload only after this screening returns SUCCESS.
 */
package tv.belsario.model.controllers.services.webos.commands;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WSWebOSCommand<T> extends WSCommand<T> {
	
	public static final String LOG_TAG = WSWebOSCommand.class.getSimpleName();

	// register with payload specifies other json keys required for pairing
	
    public static final String JSON_MSG_TYPE_KEY = "type";
    public static final String JSON_MSG_TYPE_VALUE_ERROR = "error";
    public static final String JSON_MSG_TYPE_VALUE_RESPONSE = "response";
    public static final String JSON_MSG_TYPE_VALUE_REGISTERED = "registered";
    public static final String JSON_MSG_TYPE_HELLO_KEY = "hello";
	public static final String JSON_MSG_ID_KEY = "id";
	public static final String JSON_MSG_PAYLOAD_KEY = "payload";
	public static final String JSON_MSG_PAYLOAD_PAIRING_TYPE_KEY = "pairingType";
	public static final String JSON_MSG_PAYLOAD_APPID_KEY = "appId";
	public static final String JSON_MSG_PAYLOAD_APPS_KEY = "apps";
	public static final String JSON_MSG_PAYLOAD_SOCKETPATH_KEY = "socketPath";
    public static final String JSON_MSG_PAYLOAD_PAIRING_TYPE_VALUE_PIN = "PIN";
    public static final String JSON_MSG_PAYLOAD_DEVICE_OS_VERSION = "deviceOSVersion";
    public static final String JSON_MSG_PAYLOAD_RETURN_VALUE_KEY = "returnValue";
    public static final String JSON_MSG_PAYLOAD_CLIENT_KEY_KEY = "client-key";
    
    /**
     * Shared by all instances; it starts at 1 and is only ever incremented.
     */
    private static long tx = 1;
	
	// Local messages transcation ID
	private long myID;

	/**
	 * Constructor
	 */
	public WSWebOSCommand(ICommandCallback<T> callback) {
		super(callback);
		// Post-increment gives the first command 1, the next 2, and so on.
		myID = tx++;
	}
	
	@Override
	public JSONObject getRequest() {
		
        JSONObject jo = super.getRequest();
        
        try {
			// Sent as a string, for example "7", to match the string comparison in
			// handleJSONResponse.
			jo.put(JSON_MSG_ID_KEY, String.valueOf(myID));
		} catch (JSONException e) {
			// If the put fails, the error is only logged and the request is returned without an
			// id.
			Logger.e(LOG_TAG, e.getLocalizedMessage());
		}
        
        return jo;
	}
	
	@Override
	public WSCommandResponse handleJSONResponse(JSONObject response) {
		// Default behaviour: the id check is on, and an error or missing payload triggers the
		// failure callback.
		return handleJSONResponse(false, true, response);
	} 
	
	/**
	 * This method handles response with option to ignore ID check.
	 * 
	 * @param ignoreIDCheck -- ignores ID check if set to true
	 * @param doCommandFailureOnError -- indicates whether command failure to be signalled or not
	 * @param response -- received response object
	 */
	public WSCommandResponse handleJSONResponse(boolean ignoreIDCheck, boolean doCommandFailureOnError, JSONObject response) {
		
        // Any non-SUCCESS result from WSCommand passes straight through, before the webOS checks
        // run.
        WSCommandResponse initialResponse = super.handleJSONResponse(response);
        Logger.v(LOG_TAG, "Received response " + response);
        if (initialResponse != WSCommandResponse.SUCCESS) {
            return initialResponse;
        } else {
	        String msgType = response.optString(JSON_MSG_TYPE_KEY);
	        // The type match ignores case; the message text comes from the "error" field and is
	        // empty if that field is absent.
	        if(!TextUtils.isEmpty(msgType) && msgType.equalsIgnoreCase(JSON_MSG_TYPE_VALUE_ERROR)) {
	        	String errorMessage = response.optString("error");
	        	BelsarioError error = BelsarioError.newError("WEB_SOCKET_ERROR", errorMessage);
	        	// With the flag false, the caller still gets FAILURE but has to report the error
	        	// itself.
	        	if (doCommandFailureOnError) {
	        		onCommandFailure(error);
	        	}
	        	return WSCommandResponse.FAILURE;
	        }
	        
	        JSONObject msgPayload = response.optJSONObject(JSON_MSG_PAYLOAD_KEY);
	        // A reply without a payload object fails even when its id matches, so code past this
	        // point can count on a payload.
	        if (null == msgPayload) {
	        	BelsarioError error = BelsarioError.newError("WEB_SOCKET_ERROR", "Payload not found");
	        	if (doCommandFailureOnError) {
	        		onCommandFailure(error);
	        	}
	        	return WSCommandResponse.FAILURE;
	        }
	        
	        // check message id
	        String msgID = response.optString(JSON_MSG_ID_KEY);
	        // This check runs only after the error and payload tests, so skipping the id never
	        // lets an error reply through as SUCCESS.
	        if (ignoreIDCheck) {
	        	// skip msgID check
	        	return WSCommandResponse.SUCCESS;
	        }
	        // An empty or different id gives IGNORE, for example a reply with id "3" arriving at
	        // command 4, so one command's reply is not taken by another.
	        if (!TextUtils.isEmpty(msgID) && msgID.equalsIgnoreCase(String.valueOf(myID))) {
	        	Logger.v(LOG_TAG, String.format(Locale.US, "Msg ID = %s myID = %s", msgID, String.valueOf(myID)));
	        	return WSCommandResponse.SUCCESS;
	        } else {
	        	return WSCommandResponse.IGNORE;
	        }
        }
	}

}
