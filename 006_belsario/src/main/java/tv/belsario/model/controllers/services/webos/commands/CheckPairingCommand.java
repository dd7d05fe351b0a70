/*
 * Builds a WebOS "register" request for PIN pairing and interprets the TV's replies to it. The
 * request extends the base class's object with a type, a payload asking for PIN pairing, a client
 * key saved earlier for the service ID when one exists, and a manifest with a fixed permission
 * list. Each reply is first classified by the base handleJSONResponse; known error strings are
 * then mapped to success or ignore, a PIN-prompt response reports onCommandSuccess(false, false),
 * and a "registered" message stores the returned client key and reports onCommandSuccess(true,
 * true). setServiceID has to be called before getRequest for the saved key to be looked up.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CheckPairingCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = CheckPairingCommand.class.getSimpleName();

    /**
     * Stays null unless setServiceID is called; while null, no saved key is sent and the key from
     * a "registered" reply is not stored.
     */
    private String mServiceID= null;

    public CheckPairingCommand(ICommandCallback<Boolean> callback) {
        super(callback);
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
        JSONObject manifest = new JSONObject();
        JSONArray permissions = new JSONArray();
        // Every put below can throw JSONException, which ends in the catch that reports
        // GENERIC_ERROR and returns null.
        try {
            jo.put("type", "register");

            // Add the payload
            payload.put("pairingType", "PIN");

            // Add the key if exists
            if (null != mServiceID) {
                Logger.v(LOG_TAG, "Looking for saved client key for serviceID=" + mServiceID);
                String clientKey = BelsarioStorage.getWebOSPinKey(mServiceID);
                // A stored value of "NONE", compared case-insensitively, means no key is saved for
                // this service; any other value is sent as "client-key" in the payload.
                if (!clientKey.equalsIgnoreCase("NONE")) {
                    Logger.v(LOG_TAG, "Found saved client key");
                    payload.put("client-key", clientKey);
                } else {
                    Logger.v(LOG_TAG, "Did not find client key =" + clientKey);
                }
            }

            // Manifest
            manifest.put("manifestVersion", "1");
            // Each permission is appended in this order as a plain string element of the
            // manifest's "permissions" array.
            permissions.put("LAUNCH");
            permissions.put("LAUNCH_WEBAPP");
            permissions.put("APP_TO_APP");
            permissions.put("READ_INSTALLED_APPS");
            permissions.put("READ_RUNNING_APPS");
            permissions.put("CONTROL_INPUT_TEXT");
            permissions.put("CONTROL_MOUSE_AND_KEYBOARD");
            permissions.put("CONTROL_DISPLAY");
            permissions.put("CONTROL_INPUT_JOYSTICK");
            permissions.put("CONTROL_INPUT_TV");
            manifest.put("permissions", permissions);

            payload.put("manifest", manifest);
            jo.put("payload", payload);

            return jo;
        } catch (JSONException e) {
            String message = (null != e) ? e.getLocalizedMessage() : "Error while building json object";
            // The caller receives null in place of a request, and the callback has already been
            // told of the failure.
            onCommandFailure(BelsarioError.newError("GENERIC_ERROR", message));
            return null;
        }
    }


    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {
        // The base class classifies the reply first; IGNORE passes straight through, while FAILURE
        // and SUCCESS are refined below.
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(false, false, jo);
        Logger.v(LOG_TAG, "In handleJSONResponse " + jo.toString());
        if (initialResponse == WSCommand.WSCommandResponse.IGNORE) {
            return initialResponse;
        }
        if (initialResponse == WSCommand.WSCommandResponse.FAILURE) {
            try {
                // getString throws when "error" is absent, which lands in the catch below and
                // reports COMMAND_FAILED.
                String errorString = jo.getString("error");
                // A registration already in progress gets the same outcome as the PIN prompt
                // further down: onCommandSuccess(false, false) and SUCCESS.
                if (errorString != null && errorString.equalsIgnoreCase("409 register already in progress")) {
                    Logger.v(LOG_TAG, "Registration already in progress!");
                    onCommandSuccess(false, false);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else if (errorString != null && errorString.equalsIgnoreCase("403 User denied access")) {
                    Logger.v(LOG_TAG, "Ignoring redundant message = " + errorString);
                    return WSCommand.WSCommandResponse.IGNORE;
                } else  {
                    // Any other error text reports COMMAND_FAILED and FAILURE.
                    Logger.v(LOG_TAG, "Got unknown error during confirm pairing");
                    onCommandFailure(BelsarioError.newError("COMMAND_FAILED", "Unknown error during confirm pairing"));
                    return WSCommand.WSCommandResponse.FAILURE;
                }
            } catch (JSONException e) {
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommand.WSCommandResponse.FAILURE;
            }
        }
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {
                JSONObject payload = jo.getJSONObject("payload");
                // All three checks must hold; for example
                // {"type":"response","payload":{"returnValue":"true","pairingType":"PIN"}} takes
                // this branch. getString throws if any of these fields is missing, ending in the
                // catch below.
                if (jo.getString("type").equalsIgnoreCase("response")
                        && payload.getString("returnValue").equalsIgnoreCase("true")
                        && payload.getString("pairingType").equalsIgnoreCase("PIN")
                        ) {
                    Logger.v(LOG_TAG, "Got pairing response with pairingType = pin");
                    onCommandSuccess(false, false);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else if(jo.getString("type").equalsIgnoreCase("registered")) {
                    // getString throws when "client-key" is missing, so nothing is stored and the
                    // catch reports COMMAND_FAILED.
                    String clientKey = payload.getString("client-key");
                    if (null != mServiceID) {
                        BelsarioStorage.setWebOSPinKey(mServiceID, clientKey);
                    }
                    Logger.v(LOG_TAG, "Already paired; saving client-key");
                    onCommandSuccess(true, true);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else {
                    // Any other message type is ignored without a callback.
                    return WSCommand.WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // Missing fields end in FAILURE with a failure callback, like the error
                // branches above.
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommand.WSCommandResponse.FAILURE;
            }
        } else {
            // Reached only for a classification other than IGNORE, FAILURE or SUCCESS, which is
            // returned unchanged.
            return initialResponse;
        }
    }
}
