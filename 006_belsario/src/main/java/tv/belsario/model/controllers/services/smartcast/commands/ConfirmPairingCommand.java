/*
 * Completes Smartcast pairing by sending a PUT to /pairing/pair with the pin shown on the screen,
 * this device's ID and the token from StartPairingCommand. The caller must set pairingRequestToken
 * to the positive token StartPairingCommand returned before running the command; a token of 0 or a
 * null pin fails at once. On a 200 reply with an auth token, the token is saved with
 * BelsarioStorage under the service instance's mBelsarioUniqueID, where CheckPairingCommand and
 * AppLaunchCommand read it, and the callback gets true. Other JSON object replies give false,
 * while array or text replies and HTTP failures go to onFailure.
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
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * @className: ConfirmPairingCommand
 * 
 */
public class ConfirmPairingCommand extends SmartcastBaseCommand<Boolean> {
   
    // PUBLIC ACCESSORS

    public int pairingRequestToken = 0;

    // PRIVATE ACCESSORS

    private String pin;

    // CONSTRUCTOR

    public ConfirmPairingCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String smartCastPort, String pin) {
        super(screenDeviceConfig, serviceInstance, smartCastPort);
        // The pin is only checked for null in action; an empty string would be sent as it is.
        this.pin = pin;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> commandCallback) {
        
        if (hasInvalidArgs()) {
            Logger.w(LOG_TAG, "Invalid args");
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        // 0 is both the unset default and what StartPairingCommand reports when it got no token,
        // so both cases stop here before any request.
        if ((null == pin) || (pairingRequestToken == 0)) {
            Logger.w(LOG_TAG, "Invalid pin or token");
            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No pin or pairing request token"));
            return;
        }

        Map<String,String> requestHeaders = new HashMap<>();
        // No AUTH header is sent; the auth code is what this request produces.
        requestHeaders.put("Accept", "*/*");

        String confirmPairingURL = getControlURLBase() + "/pairing/pair";

        JSONObject jsonParams;
        try {
            JSONObject mJsonObject = new JSONObject();
            // The same IDUtils.getMyDeviceID value was sent as DEVICE_ID by StartPairingCommand.
            mJsonObject.put("DEVICE_ID", IDUtils.getMyDeviceID());
            // CHALLENGE_TYPE is fixed at 1, and RESPONSE_VALUE carries the pin as a string.
            mJsonObject.put("CHALLENGE_TYPE", 1);
            mJsonObject.put("RESPONSE_VALUE", pin);
            mJsonObject.put("PAIRING_REQ_TOKEN", pairingRequestToken);

            jsonParams = mJsonObject;

        } catch (JSONException jsonException) {
            commandCallback.onFailure(BelsarioError.newError("JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }

        Logger.v(LOG_TAG, "Confirm pairing URL = " + confirmPairingURL);
        // Only the keys are logged; the body carries the pairing pin
        Logger.v(LOG_TAG, "Confirm pairing JSON keys = " + jsonParams.names());

        AsyncHttp.getInstance().putJSON(confirmPairingURL, requestHeaders, jsonParams, new AsyncJSONHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Logger.v(ConfirmPairingCommand.this.LOG_TAG, "Got success with statuscode = " + statusCode);
                // Only the keys are logged; the response carries the auth token
                Logger.v(ConfirmPairingCommand.this.LOG_TAG, "Got success with json object keys = " + (null != jsonObject ? String.valueOf(jsonObject.names()) : "NULL"));

                // When SmartcastResponseParser.getAuthToken yields null, or the status is not 200,
                // nothing is stored, so any code already in BelsarioStorage stays unchanged and
                // the result is false.
                if (statusCode == 200) {
                    SmartcastResponseParser responseParser = new SmartcastResponseParser();
                    String authToken = responseParser.getAuthToken(jsonObject);
                    if (null != authToken) {
                        // The code is stored before onSuccess, so it can already be read when the
                        // callback runs. serviceInstance is non-null here because hasInvalidArgs
                        // passed.
                        BelsarioStorage.setSmartcastAuthCode(ConfirmPairingCommand.this.serviceInstance.mBelsarioUniqueID, authToken);
                        commandCallback.onSuccess(true);
                        return;
                    }
                }
                Logger.w(ConfirmPairingCommand.this.LOG_TAG, "Returning success with FALSE");
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                // Array and text replies are failures here, whereas AppLaunchCommand answers them
                // with false.
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got Json array"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got string"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject jsonObject) {
                // The status code is dropped; only the error's message, or this fixed text,
                // reaches the caller.
                String errorString = "SmartCast pairing pair error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray jsonArray) {
                String errorString = "SmartCast pairing pair error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable error) {
                String errorString = "SmartCast pairing pair error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }
        }, true);

    }

}
