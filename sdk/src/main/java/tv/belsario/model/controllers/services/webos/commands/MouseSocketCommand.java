// Asks a webOS TV for the URL of its pointer-input (mouse) socket and reports that URL.
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class MouseSocketCommand extends WSWebOSCommand<String> {

	public static final String LOG_TAG = MouseSocketCommand.class.getSimpleName();

	public MouseSocketCommand(ICommandCallback<String> callback) {
		super(callback);
	}

	/**
	 * {"type":"request","id":"5","uri":"ssap://com.webos.service.networkinput/getPointerInputSocket"}
	 */
    @Override
    public JSONObject getRequest() {

        JSONObject jo = super.getRequest();

        try {
			jo.put("type", "request");
			jo.put("uri", "ssap://com.webos.service.networkinput/getPointerInputSocket");
        } catch (JSONException e) {
			// On a JSON error the callback gets COMMAND_FAILED and null is returned in place of a
			// request, so no half-built request is used.
			onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
			return null;
		}

        return jo;
    }

    /**
     * {"type":"response","id":"5","payload":{"returnValue":true,"socketPath":"ws://<ip>:3000/resources/.../netinput.pointer.sock"}}
     */
    @Override
    public WSCommandResponse handleJSONResponse(JSONObject jo) {

        // Any result from the base check other than SUCCESS is passed back unchanged, so the
        // payload is read only for messages the base accepts.
        WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        if (initialResponse != WSCommandResponse.SUCCESS)
            return initialResponse;

        try {
        	// A message without a payload throws here and is reported as JSON_ERROR below.
        	JSONObject payload = jo.getJSONObject(JSON_MSG_PAYLOAD_KEY);

            // Messages whose type is not a response return IGNORE, and the callback is not called.
            if (jo.getString(JSON_MSG_TYPE_KEY).equalsIgnoreCase(JSON_MSG_TYPE_VALUE_RESPONSE)) {
            	String socketPath = payload.optString(JSON_MSG_PAYLOAD_SOCKETPATH_KEY);
            	// Success needs both a true returnValue and a non-empty socketPath. optString
            	// gives an empty string when the key is absent, so {"returnValue":true} alone
            	// fails with "No pointer input socket".
            	if (payload.optBoolean(JSON_MSG_PAYLOAD_RETURN_VALUE_KEY) && !socketPath.isEmpty()) {
            		Logger.v(LOG_TAG, "socketPath = " + socketPath);
            		onCommandSuccess(true, socketPath);
            		return WSCommandResponse.SUCCESS;
            	} else {
            		onCommandFailure(BelsarioError.newError("COMMAND_FAILED", "No pointer input socket"));
            		return WSCommandResponse.FAILURE;
            	}
            } else {
            	return WSCommandResponse.IGNORE;
            }

        } catch (JSONException e) {
        	// A missing type or payload ends the command as JSON_ERROR rather than COMMAND_FAILED.
        	onCommandFailure(BelsarioError.newError("JSON_ERROR", e.getLocalizedMessage()));
        	return WSCommandResponse.FAILURE;
        }
    }

}
