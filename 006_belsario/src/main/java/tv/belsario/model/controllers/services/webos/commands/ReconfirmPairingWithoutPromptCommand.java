/*
 * Re-registers with a webOS TV using a client key already held, to check whether an earlier
 * pairing still holds. clientKey must be set before getRequest; with no usable key, the request is
 * only the id-stamped base object. The register request carries a manifest with a fixed permission
 * list. handleJSONResponse keeps the id check but turns off the base failure callback, so it sorts
 * error replies itself. An in-progress registration or a shown PIN gives false, a registered
 * message gives true, a denial is ignored, and other errors fail the command.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ReconfirmPairingWithoutPromptCommand extends WSWebOSCommand<Boolean> {
	
	public static final String LOG_TAG = ReconfirmPairingWithoutPromptCommand.class.getName();

	/**
	 * Public and left unset by the constructor, so a caller assigns it before getRequest. A null
	 * key, an empty key or "NONE" in any case counts as no key.
	 */
	public String clientKey;

	//////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////
	
	public ReconfirmPairingWithoutPromptCommand(ICommandCallback<Boolean> callback) {
		super(callback);
	}

	
	/**
	 * {"id" : "6","payload": {"client-key":"defgh","manifest": {"manifestVersion": "1","permissions": ["LAUNCH",.....]}},"type": "register"}
	 */
	@Override
	public JSONObject getRequest() {
		
		JSONObject request = super.getRequest();
		
		// Without a usable key, no register type or payload is added, and the request has only
		// what the base classes put in.
		if (null == clientKey || clientKey.isEmpty() || clientKey.equalsIgnoreCase("NONE")) {
			return request;
		}
		
		try
		{
			request.put(JSON_MSG_TYPE_KEY, "register");
			
			JSONObject payload = new JSONObject();
			payload.put(JSON_MSG_PAYLOAD_CLIENT_KEY_KEY , clientKey);

			JSONObject manifest = new JSONObject();
			manifest.put("manifestVersion", "1");
		
			// The permission list is fixed, so every reconfirm sends the same ten entries.
			JSONArray permissions = new JSONArray();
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
			
			request.put(JSON_MSG_PAYLOAD_KEY, payload);
			
			Logger.i(LOG_TAG, "Check pairing request built");
			
		} catch (JSONException e) {
			String message = null != e ? e.getLocalizedMessage() : "Error while building json object";
			// A build error goes to the callback as GENERIC_ERROR, and null is returned in place
			// of a request.
			onCommandFailure(BelsarioError.newError("GENERIC_ERROR", message));
			return null;
		}
		
		return request;
	}

	
	@Override
	public WSCommandResponse handleJSONResponse(JSONObject response) {
		
		// The first false keeps the id check, and the second false suppresses the base failure
		// callback, so this method alone decides which errors reach the callback.
		WSCommandResponse initialResponse = super.handleJSONResponse(false, false, response);
		if (initialResponse == WSCommandResponse.IGNORE) {
			return initialResponse;
		}
		
		if (initialResponse == WSCommandResponse.FAILURE) {
			// Base FAILURE covers both "error" messages and payload-less replies. Only the error
			// text tells them apart, so a payload-less reply has empty text and falls to the
			// unknown case.
			String errorString = response.optString("error");
			// A registration already in progress counts as a finished check with false, and
			// SUCCESS is returned.
			if ("409 register already in progress".equals(errorString)) {
				Logger.i(LOG_TAG, "Registration already in progress!");
				onCommandSuccess(false, false);
				return WSCommandResponse.SUCCESS;
			} else if ("403 User denied access".equals(errorString)) {
				Logger.i(LOG_TAG, "Ignoring redundant message - " + errorString + "!" );
				// A denial returns IGNORE, so neither callback fires for it.
				return WSCommandResponse.IGNORE;
			}
			
			Logger.w(LOG_TAG, "Got unknown error during check pairing");
			onCommandFailure(BelsarioError.newError("COMMAND_FAILED", "Unknown error during confirm pairing"));
			return WSCommandResponse.FAILURE;
		}
		
		/*
		 * Either a response with a pin pairing type arrives, or a registered message with the client key.
		 * Anything else is ignored while waiting for the next response.
		 */
		JSONObject payload = response.optJSONObject(JSON_MSG_PAYLOAD_KEY);
		if (null != payload) {
			String msgType = response.optString(JSON_MSG_TYPE_KEY);
			String returnValue = payload.optString("returnValue");
			String pairingType = payload.optString("pairingType");
			// All three conditions must hold: type "response", returnValue "true" and pairingType
			// "PIN". A PIN on screen means pairing is not yet confirmed, so the result is false.
			if (JSON_MSG_TYPE_VALUE_RESPONSE.equalsIgnoreCase(msgType) && returnValue.equalsIgnoreCase("true")
					&& JSON_MSG_PAYLOAD_PAIRING_TYPE_VALUE_PIN.equalsIgnoreCase(pairingType)) {
				Logger.i(LOG_TAG, "Pin shown on screen");
				onCommandSuccess(false, false);
				return WSCommandResponse.SUCCESS;
			} else if (JSON_MSG_TYPE_VALUE_REGISTERED.equalsIgnoreCase(msgType)) {
				Logger.i(LOG_TAG, "Already paired");
				onCommandSuccess(true, true);
				return WSCommandResponse.SUCCESS;
			}
		}
		
		Logger.w(LOG_TAG, "Unexpected case for response = " + response);
		// Any other reply leaves both callbacks untouched.
		return WSCommandResponse.IGNORE;
	}

}
