/*
 * Begins Smartcast pairing by sending a PUT with this device's ID and name to /pairing/start, and
 * passes the pairing request token from the reply to the callback. ConfirmPairingCommand needs
 * that token in pairingRequestToken, together with the pin the user reads from the screen. A 200
 * JSON reply with a positive token yields that token. Any other JSON object reply yields 0, which
 * ConfirmPairingCommand refuses. Array or text replies and HTTP failures go to onFailure.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.model.controllers.services.smartcast.SmartcastResponseParser;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * @className: StartPairingCommand
 * 
 */
public class StartPairingCommand extends SmartcastBaseCommand<Integer> {
   
    // CONSTRUCTOR

    public StartPairingCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String smartCastPort) {
        super(screenDeviceConfig, serviceInstance, smartCastPort);
    }

    @Override
    protected void action(final ICommandCallback<Integer> commandCallback) {
        
        // No auth code is read from BelsarioStorage here, so only this argument check can stop the
        // request early.
        if (hasInvalidArgs()) {
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        Map<String,String> requestHeaders = new HashMap<>();
        // Only Accept is set; unlike AppLaunchCommand and CheckPairingCommand, no AUTH header is
        // sent.
        requestHeaders.put("Accept", "*/*");


        String pairingStartURL = getControlURLBase() + "/pairing/start";

        JSONObject jsonParams;
        try {
            JSONObject mJsonObject = new JSONObject();
            // ConfirmPairingCommand sends this same device ID again as DEVICE_ID.
            mJsonObject.put("DEVICE_ID", IDUtils.getMyDeviceID());
            mJsonObject.put("DEVICE_NAME", IDUtils.getMyDeviceName());

            jsonParams = mJsonObject;

        } catch (JSONException jsonException) {
            commandCallback.onFailure(BelsarioError.newError("JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }

        Logger.v(LOG_TAG, "Start pairing URL = " + pairingStartURL);
        Logger.v(LOG_TAG, "Start pairing JSON = " + jsonParams.toString());

        AsyncHttp.getInstance().putJSON(pairingStartURL, requestHeaders, jsonParams, new AsyncJSONHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Logger.v(StartPairingCommand.this.LOG_TAG, "Got success with statuscode = " + statusCode);
                Logger.v(StartPairingCommand.this.LOG_TAG, "Got success with json object = " + (null != jsonObject ? jsonObject.toString() : "NULL"));

                if (statusCode == 200) {
                    SmartcastResponseParser responseParser = new SmartcastResponseParser();
                    int requestToken = responseParser.getPairingRequestToken(jsonObject);
                    // A token of 0 or less counts as none. Callers must therefore treat an
                    // onSuccess value of 0 as failure.
                    if (requestToken > 0) {
                        commandCallback.onSuccess(requestToken);
                        return;
                    }
                }
                // 0 means the screen answered, but either the status was not 200 or no positive
                // token came back.
                commandCallback.onSuccess(0);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got Json array"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got string"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject jsonObject) {
                // The status code is not passed on; the caller gets the error's message, or this
                // text when there is no Throwable.
                String errorString = "SmartCast pairing start error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray jsonArray) {
                String errorString = "SmartCast pairing start error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable error) {
                String errorString = "SmartCast pairing start error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }
        }, true);

    }

}
