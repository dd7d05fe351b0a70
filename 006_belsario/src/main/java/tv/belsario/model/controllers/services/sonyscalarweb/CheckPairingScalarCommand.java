/*
 * Asks the TV whether this client is already registered by posting an actRegister request without
 * credentials and reading the reply. The action method in ScalarCommand calls createHeader and
 * then createJSONMessage, posts the result, and routes the reply to onSuccessResponse or
 * onFailureResponse. A 200 reply with a Set-Cookie header stores the auth part in mAuthCookie and
 * reports true; a 200 reply without one reports false. A 401 reply whose JSON error code is 401
 * also reports false, while other error codes or bodies that are not JSON go to notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Command to check pairing with Sony TV
 */
public class CheckPairingScalarCommand extends ScalarCommand {
    private final String LOG_TAG = CheckPairingScalarCommand.class.getSimpleName();

    /**
     * Sends only the JSON content type, because the inherited header needs mAuthCookie and would
     * fail with a null-cookie error before any cookie exists.
     */
    @Override
    protected HashMap<String, String> createHeader() {
        HashMap<String, String> header;
        header = constructSonyRequestHeaderForJSON();
        return header;
    }

    @Override
    protected JSONObject createJSONMessage() {
        JSONObject requestJSON = null;
        try {
            requestJSON = super.createJSONMessage();
            // super.createJSONMessage sets mFailed if it could not add the id, and in that case
            // the params are not added.
            if (!mFailed) {
                // params holds the client object and an array of function settings
                JSONObject paramsObjectOne = new JSONObject();
                paramsObjectOne.put(ScalarCommand.CLIENT_ID, ScalarCommand.BELSARIO_CLIENT_ID);
                paramsObjectOne.put(ScalarCommand.NICKNAME, ScalarCommand.BELSARIO_NICK_NAME);
                paramsObjectOne.put(ScalarCommand.LEVEL, "private");

                JSONObject paramsObjectTwo = new JSONObject();
                paramsObjectTwo.put(ScalarCommand.FUNCTION, "WOL");
                paramsObjectTwo.put(ScalarCommand.VALUE, "no");

                JSONArray paramsArray = new JSONArray();
                // The finished params are [{clientid, nickname, level:private}, [{function:WOL,
                // value:no}]], and addToRequest adds method actRegister and version 1.0 around
                // them.
                paramsArray.put(0, paramsObjectTwo);
                JSONArray params = new JSONArray();
                params.put(0, paramsObjectOne);
                params.put(1, paramsArray);

                requestJSON = addToRequest(requestJSON, ScalarCommand.ACTION_REGISTER, params);
            }

        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            // Returning null goes with mFailed being set, and action checks mFailed before it
            // would post the message.
            return null;
        }

        return requestJSON;
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {
        super.onSuccessResponse(statusCode, headers, response);

        // The base handler sets mFailed when the status is not 200, the body is missing or is not
        // JSON, or its id differs from myID.
        if (!mFailed) {
            if ((null != headers)) {
                for (Header header : headers) {
                    Logger.v(LOG_TAG, "header name=" + header.getName() + " value=" + header.getValue());
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        // For a value like auth=abc; Path=/sony/ this stores auth=abc, the first
                        // segment that starts with auth.
                        mAuthCookie = getCookieFromHeader(header.getValue());
                        Logger.v(LOG_TAG, "onSuccess: found AuthCookie");
                        mCallback.onSuccess(true);
                        return;
                    }
                }
            }
            mCallback.onSuccess(false);
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            if ((statusCode == 401) && (null != mError)) {
                try {
                    JSONObject jo = new JSONObject(mError);
                    Logger.v(LOG_TAG, "Error =" + mError);

                    // The id in the error body is compared with myID, the same check the base
                    // handler makes on success replies.
                    if (myID != jo.getInt(ScalarCommand.ID)) {
                        Logger.v(LOG_TAG, "Not our transaction ID!");
                        notifyFailure(new Exception("Wrong ID"));
                    } else {
                        Logger.v(LOG_TAG, "Found my transaction ID!");
                    }

                    // the error code is exposed as an array .. so pull out the right field
                    final JSONArray errorArray = jo.getJSONArray("error");
                    // Only the first element of the error array, the numeric code, is read.
                    int errorInt = errorArray.getInt(0);
                    if (401 != errorInt) {
                        Logger.v(LOG_TAG, "Didn't find error code 401 but got error=" + errorInt);
                        String exceptionString = "Unkown Error Code " + errorInt;
                        notifyFailure(new Exception(exceptionString));
                    } else {
                        Logger.v(LOG_TAG, "Found error code 401!");
                    }

                    mCallback.onSuccess(false);

                } catch (JSONException je) {
                    notifyFailure(je);
                }
            }

        }
    }
}
