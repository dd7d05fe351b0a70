/*
 * Sends a WebOS "hello" message and completes with the TV's whole reply once it is a hello
 * carrying a non-empty deviceOSVersion. A FAILURE from the base classification reports
 * WEB_SOCKET_ERROR with the reply's error text; other unexpected replies are logged and ignored.
 */
package tv.belsario.model.controllers.services.webos.commands;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GetDeviceInfoCommand extends WSWebOSCommand<JSONObject> {

    public GetDeviceInfoCommand(ICommandCallback<JSONObject> callback) {
        super(callback);
    }

    @Override
    public JSONObject getRequest() {
        JSONObject request = super.getRequest();
        try {
            // If put fails, the error is only logged and the request is still returned without its
            // type.
            request.put("type", "hello");

        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }
        Logger.v(LOG_TAG, "LG Hello request = " + request);
        return request;
    }


    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject response) {

        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(true, false, response);

        if (initialResponse == WSCommand.WSCommandResponse.IGNORE) {
            return initialResponse;
        }

        if (initialResponse == WSCommand.WSCommandResponse.FAILURE) {
            Logger.v(LOG_TAG, "Got unknown error during get device info");
            // optString yields "" when "error" is absent, so the reported error can carry an empty
            // message.
            String errorMessage = response.optString("error");
            BelsarioError error = BelsarioError.newError("WEB_SOCKET_ERROR",errorMessage);
            onCommandFailure(error);
            return WSCommand.WSCommandResponse.FAILURE;
        }

        String msgType = parseMessageType(response);
        String deviceOSVersion = parseDeviceOSVersion(response);

        // For example {"type":"hello","payload":{"deviceOSVersion":"5"}} passes, while a hello
        // without payload yields "" for the version and is ignored.
        if(!TextUtils.isEmpty(msgType) && !TextUtils.isEmpty(deviceOSVersion) && msgType.equalsIgnoreCase("hello")){
            // The success value is the full response object, not just the parsed fields.
            onCommandSuccess(true,response);
            return WSCommand.WSCommandResponse.SUCCESS;
        }else{
            Logger.w(LOG_TAG, "Unexpected case for response=" + response);
            return WSCommand.WSCommandResponse.IGNORE;
        }

    }

    private String parseMessageType(JSONObject response) {
        return response.optString("type");
    }

    /**
     * Returns "" both when there is no payload object and, through optString, when the version key
     * is missing.
     */
    private String parseDeviceOSVersion(JSONObject response)
    {
        JSONObject payload =response.optJSONObject("payload");

        if(null != payload){
            return payload.optString("deviceOSVersion");
        }

        return "";
    }
}
