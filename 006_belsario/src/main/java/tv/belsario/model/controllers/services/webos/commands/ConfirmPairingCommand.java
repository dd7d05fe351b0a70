package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ConfirmPairingCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = ConfirmPairingCommand.class.getSimpleName();

    /**
     * Passed to setWebOSPinKey as it stands, with no null check, when the registered reply
     * arrives.
     */
    private String mServiceID = null;
    /**
     * Sent unchanged as the payload's "pin" value.
     */
    private String mPin;

    public ConfirmPairingCommand(String pin, ICommandCallback<Boolean> callback) {
        super(callback);

        // Save the pin
        mPin = pin;
    }

    public void setServiceID(String serviceID) {
        mServiceID = serviceID;
    }

    //
    // Request
    //
    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        try {
            jo.put("type", "request");
            jo.put("uri", "ssap://pairing/setPin");

            // Add the payload
            payload.put("pin", mPin);
            jo.put("payload", payload);

            return jo;
        } catch (JSONException e) {
            // On a JSON error the callback gets COMMAND_FAILED and the caller receives null
            // instead of a request.
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            return null;
        }
    }

    //
    // Response
    //
    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {
        Logger.v(LOG_TAG, "In handleJSONResponse " + jo.toString());
        // Classified by the base class with flags (true, false), unlike CheckPairingCommand's
        // (false, false); IGNORE passes through untouched.
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(true, false, jo);
        if (initialResponse == WSCommand.WSCommandResponse.IGNORE) {
            return initialResponse;
        }
        if (initialResponse == WSCommand.WSCommandResponse.FAILURE) {
            try {
                // getString throws when "error" is absent, which ends in the catch below as
                // COMMAND_FAILED.
                String errorString = jo.getString("error");
                // A wrong PIN is not a command failure: it reports onCommandSuccess(false, false)
                // and returns SUCCESS.
                if (errorString != null && errorString.equalsIgnoreCase("500 Application error")) {
                    Logger.v(LOG_TAG, "Pin entry failed");
                    onCommandSuccess(false, false);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else if (errorString != null && errorString.equalsIgnoreCase("403 User denied access")) {
                    Logger.v(LOG_TAG, "Ignoring redundant message - " + errorString);
                    return WSCommand.WSCommandResponse.IGNORE;
                } else  {
                    Logger.v(LOG_TAG, "Got unknown error during confirm pairing");
                    onCommandFailure(BelsarioError.newError("COMMAND_FAILED", "Unknown error during confirm pairing"));
                    return WSCommand.WSCommandResponse.FAILURE;
                }
            } catch (JSONException e) {
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommand.WSCommandResponse.FAILURE;
            }
        }

        // Parse the JSON response
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {
                JSONObject payload = jo.getJSONObject("payload");
                if (jo.getString("type").equalsIgnoreCase("response")
                        && payload.getString("returnValue").equalsIgnoreCase("true")
                        ) {
                    Logger.v(LOG_TAG, "[Confirm Pairing] : got success response to send pin");
                    // A "true" response only acknowledges the PIN request; returning IGNORE with
                    // no callback leaves completion to the registered branch below.
                    return WSCommand.WSCommandResponse.IGNORE;
                } else if(jo.getString("type").equalsIgnoreCase("registered")) {
                    // getString throws if "client-key" is missing, so nothing is saved and the
                    // catch reports COMMAND_FAILED.
                    String clientKey = payload.getString("client-key");
                    BelsarioStorage.setWebOSPinKey(mServiceID, clientKey);
                    Logger.v(LOG_TAG, "[Confirm Pairing] : paired successfully; saving client-key"
                            + " with serviceId=" + mServiceID);
                    onCommandSuccess(true, true);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else {
                    // Other message types are ignored without a callback.
                    return WSCommand.WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // Missing fields end in FAILURE and are reported through the callback.
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommand.WSCommandResponse.FAILURE;
            }
        } else {
            // Reached only for a classification other than IGNORE, FAILURE or SUCCESS, returned
            // unchanged.
            return initialResponse;
        }
    }
}
