/*
 * Builds the JSON request that starts an app by its ID and turns the reply into a Boolean for the
 * callback. getRequest() lets WSMSFCommand add the message id first, then adds the start method
 * and params. handleJSONResponse() likewise runs the parent's checks first, including the id
 * match, and only then reads the result field.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * App launch command
 */
public class LaunchAppWSCommand extends WSMSFCommand<Boolean> {
    public static final String LOG_TAG = LaunchAppWSCommand.class.getSimpleName();

    private String mSMFAppID;
    private HashMap<String, String> mParams;

    public LaunchAppWSCommand(String appURL, HashMap<String, String> params,
                              ICommandCallback<Boolean> callback) {
        super(callback);

        mSMFAppID = appURL;
        mParams = params;
    }

    /**
     * Sample request JSON
     * <p/>
     * {
     * "id":"<uniqueNumber>",
     * "method":"ms.application.start",
     * "params":
     * {
     * "id":"112233.AppName",
     * "data":
     * {
     * "id":"{\"provider\":\"appLaunchUrl\"}"
     * }
     * }
     * }
     */
    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest(); // JSONObject
        JSONObject params = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject args = new JSONObject();
        try {
            jo.put(WSMSFCommand.JSON_METHOD_KEY,
                    WSMSFCommand.JSON_METHOD_VALUE_APP_START);

            params.put("id", mSMFAppID);

            // With null params the request has no data object at all; an empty map still adds
            // data, with id set to the string {}.
            if (null != mParams) {
                for (String key : mParams.keySet()) {
                    args.put(key, mParams.get(key));
                }

                // The args travel as a JSON string inside data.id rather than as a nested object,
                // so a map {k:v} is sent as the text form of that object.
                String jsonArgs = args.toString();

                data.put("id", jsonArgs);
                params.put("data", data);
            }

            jo.put("params", params);
            Logger.v(LOG_TAG, "getRequest() - " + jo.toString());
            return jo;
        } catch (JSONException e) {
            // On a JSON error the callback gets a GENERIC_ERROR and null is returned in place of a
            // request.
            onCommandFailure(BelsarioError.newError("GENERIC_ERROR",
                    e.getLocalizedMessage()));
            return null;
        }

    }

    /**
     * Sample response JSON
     * <p/>
     * { "id":"<uniqueNumber>", "result":"true"} }
     */
    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        Logger.v(LOG_TAG, "handleJSONRequest() - " + jo.toString());
        // Only a parent SUCCESS (matching id, with id and result present) is examined further;
        // IGNORE and FAILURE pass through unchanged.
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {
                if (jo.getString(WSMSFCommand.JSON_MSG_RESULT_KEY)
                        .equalsIgnoreCase("true")) {
                    Logger.v(LOG_TAG, "Launched web app successfully = " + mSMFAppID);
                    onCommandSuccess(true, true);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else {
                    // A result other than true still goes through onCommandSuccess, with false,
                    // while the processor is told FAILURE.
                    onCommandSuccess(false, false);
                    return WSCommand.WSCommandResponse.FAILURE;
                }
            } catch (JSONException e) {
                return WSCommand.WSCommandResponse.FAILURE;
            }
        }
        return initialResponse;
    }
}
