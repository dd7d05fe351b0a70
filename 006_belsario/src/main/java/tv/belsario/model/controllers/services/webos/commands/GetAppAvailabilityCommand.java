/*
 * Asks the TV's application manager for its installed apps through listApps and reports whether an
 * app with the given ID is among them. getRequest only adds a type and uri to the base request. A
 * match reports onCommandSuccess(true, true) and SUCCESS; a missing app or a returnValue other
 * than "true" reports onCommandSuccess(false, false) yet returns FAILURE. It uses the one-argument
 * base handler and passes any classification other than SUCCESS straight through.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GetAppAvailabilityCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = GetAppAvailabilityCommand.class.getSimpleName();

    /**
     * Compared case-insensitively against each listed app's "id".
     */
    private String mWebOSAppID;

    public GetAppAvailabilityCommand(String appid, ICommandCallback<Boolean> callback) {
        super(callback);
        mWebOSAppID = appid;
    }

    //
    // Request
    //
    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        try {
            jo.put("type", "request");
            jo.put("uri", "ssap://com.webos.applicationManager/listApps");
            return jo;
        } catch (JSONException e) {
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            return null;
        }
    }

    //
    // Response
    //
    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {
                JSONObject payload = jo.getJSONObject("payload");
                // Replies whose type is not "response" are ignored without a callback.
                if (jo.getString("type").equalsIgnoreCase("response")
                        ) {
                    if (payload.getString("returnValue").equalsIgnoreCase("true")) {
                        // Got the app list, check if your app exists
                        JSONArray appArray = payload.getJSONArray("apps");
                        Logger.v(LOG_TAG, "[Get App List] " + appArray.toString());

                        // Check if app exists
                        if (isAppPreset(appArray)) {
                            onCommandSuccess(true, true);
                            return WSCommand.WSCommandResponse.SUCCESS;
                        } else {
                            // An absent app is reported through onCommandSuccess(false, false),
                            // not onCommandFailure, while the method still returns FAILURE.
                            onCommandSuccess(false, false);
                            return WSCommand.WSCommandResponse.FAILURE;
                        }
                    } else {
                        // Assume App not present
                        onCommandSuccess(false, false);
                        return WSCommand.WSCommandResponse.FAILURE;
                    }
                } else {
                    return WSCommand.WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // Missing fields end in FAILURE with a failure callback.
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommand.WSCommandResponse.FAILURE;
            }
        } else {
            return initialResponse;
        }
    }

    /**
     * Scans the array in order and returns true at the first case-insensitive ID match, e.g.
     * "com.example.app" matches "COM.EXAMPLE.APP". A JSONException from a missing "id" ends the
     * scan with false, even if a later element would have matched.
     */
    private boolean isAppPreset(JSONArray appArray) {
        try {
            for (int ii = 0; ii < appArray.length(); ii ++) {
                JSONObject jo = (JSONObject)appArray.get(ii);
                if (mWebOSAppID.equalsIgnoreCase(jo.getString("id"))) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            return false;
        }
    }
}
