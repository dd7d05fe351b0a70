/*
 * Turns on wake-on-LAN mode on the TV by posting setWolMode with params [{enabled:true}] under the
 * default header, which carries mAuthCookie, so setCookie must be called before the command runs.
 * After the base handler accepts a 200 reply with a matching id, an error key reports false, a
 * result key reports true, and anything else reports false. Transport failures are passed to
 * notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Command to Enable WOL with Sony TV
 */

public class EnableWOLCommand extends ScalarCommand {
    private final String LOG_TAG = EnableWOLCommand.class.getSimpleName();

    @Override
    protected JSONObject createJSONMessage() {

        JSONObject requestJSON = null;

        try {
            requestJSON = super.createJSONMessage();
            if (!mFailed) {
                JSONObject paramsObject = new JSONObject();
                paramsObject.put("enabled", true);

                JSONArray params = new JSONArray();
                params.put(0, paramsObject);

                requestJSON = addToRequest(requestJSON, ScalarCommand.SET_WOL_MODE, params);
            }

        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            return null;
        }

        return requestJSON;
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {
        super.onSuccessResponse(statusCode, headers, response);

        // A JSON error body can arrive with status 200, so the error key is checked before result.
        if (!mFailed) {
            // e.g. {"error":[403,"Forbidden"],"id":26}
            if (mResponseJSON.has("error")) {
                Logger.v(LOG_TAG, "onSuccess: Got error");
                mCallback.onSuccess(false);
                return;
            }
            // WOL mode was set
            if (mResponseJSON.has("result")) {
                mCallback.onSuccess(true);
                return;
            }

            Logger.v(LOG_TAG, "onSuccess: unknown error!");
            mCallback.onSuccess(false);
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);
        // The base failure handler only logs and keeps the body, so this is where a failed post
        // reaches the callback.
        if (!mFailed) {

            notifyFailure(e);
        }
    }

}
