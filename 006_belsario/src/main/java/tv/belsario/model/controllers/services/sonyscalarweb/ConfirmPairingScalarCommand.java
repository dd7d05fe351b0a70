/*
 * Completes registration by posting the same actRegister request as the pairing check, but
 * authenticated with the pairing code shown on the TV. createHeader builds an HTTP Basic
 * Authorization header from an empty user name and the code, in place of the cookie header the
 * base class would require. On a 200 reply with a matching id, the auth part of a Set-Cookie
 * header is kept in mAuthCookie and true is reported; if no such header is present, false is
 * reported. A 401 reply whose JSON error code is 401 reports false, and other codes or unparsable
 * bodies call notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import android.util.Base64;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Command to confirm pairing with Sony TV
 */
public class ConfirmPairingScalarCommand extends ScalarCommand {
    private final String LOG_TAG = ConfirmPairingScalarCommand.class.getSimpleName();

    /**
     * Set by the constructor and read only when createHeader encodes it.
     */
    private String mPairingCode;

    public ConfirmPairingScalarCommand(String pairingCode) {
        mPairingCode = pairingCode;
    }

    @Override
    protected HashMap<String, String> createHeader() {
        // For pairing code 1234 the string is ":1234", which encodes to OjEyMzQ= and gives the
        // header value "Basic OjEyMzQ=".
        String code = ":" + mPairingCode;
        // NO_WRAP keeps the encoded value on one line, with no trailing line break inside the
        // header value.
        String base64pairingCode = Base64.encodeToString(code.getBytes(), Base64.NO_WRAP);
        String authHeader = "Basic " + base64pairingCode;

        Logger.v(LOG_TAG, "Created authorization header for pairing code");

        HashMap<String, String> header;

        header = new HashMap<>();
        // This map carries only Authorization, with no Content-Type entry of the kind
        // constructSonyRequestHeaderForJSON adds.
        header.put("Authorization", authHeader);

        return header;
    }

    @Override
    protected JSONObject createJSONMessage() {
        JSONObject requestJSON = null;

        try {
            requestJSON = super.createJSONMessage();
            if (!mFailed) {
                // params holds the client object and an array of function settings
                JSONObject paramsObject = new JSONObject();
                paramsObject.put(ScalarCommand.CLIENT_ID, ScalarCommand.BELSARIO_CLIENT_ID);
                paramsObject.put(ScalarCommand.NICKNAME, ScalarCommand.BELSARIO_NICK_NAME);
                paramsObject.put(ScalarCommand.LEVEL, "private");

                JSONArray paramsArray = new JSONArray();

                JSONObject paramsArrayObject = new JSONObject();
                paramsArrayObject.put(ScalarCommand.FUNCTION, "WOL");
                paramsArrayObject.put(ScalarCommand.VALUE, "no");
                paramsArray.put(0, paramsArrayObject);

                // Same params shape as the pairing check: [{clientid, nickname, level:private},
                // [{function:WOL, value:no}]].
                JSONArray params = new JSONArray();
                params.put(0, paramsObject);
                params.put(1, paramsArray);

                requestJSON = addToRequest(requestJSON, ScalarCommand.ACTION_REGISTER, params);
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

        Logger.v(LOG_TAG, "Got success response");

        // The base handler first checks for status 200 and a matching id, and sets mFailed if
        // either check fails.
        super.onSuccessResponse(statusCode, headers, response);

        if (!mFailed) {
            if ((null != headers)) {
                for (Header header : headers) {
                    Logger.v(LOG_TAG, "header name=" + header.getName() + " value=" + header.getValue());
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        // getCookieFromHeader splits the value on semicolons and keeps the segment
                        // starting with auth, or returns null if there is none.
                        mAuthCookie = getCookieFromHeader(header.getValue());
                        Logger.v(LOG_TAG, "onSuccess: found AuthCookie");
                        mCallback.onSuccess(true);
                        return;
                    }
                }
                // none of the headers was an authcookie
                mCallback.onSuccess(false);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            // Only a 401 status with a body is examined; mError holds that body as stored by the
            // base failure handler.
            if ((statusCode == 401) && (null != mError)) {
                try {
                    JSONObject jo = new JSONObject(mError);
                    Logger.v(LOG_TAG, "Error =" + mError);

                    if (myID != jo.getInt(ScalarCommand.ID)) {
                        Logger.v(LOG_TAG, "Not our transaction ID!");
                        notifyFailure(new Exception("Wrong ID"));
                    } else {
                        Logger.v(LOG_TAG, "Found my transaction ID!");
                    }

                    // the error code is exposed as an array .. so pull out the right field
                    final JSONArray errorArray = jo.getJSONArray("error");
                    int errorInt = errorArray.getInt(0);
                    // The code is read from error[0], as in a body like
                    // {"error":[403,"Forbidden"],"id":26}.
                    if (401 != errorInt) {
                        Logger.v(LOG_TAG, "Didn't find error code 401 but got error=" + errorInt);
                        String exceptionString = "Unkown Error Code " + errorInt;
                        notifyFailure(new Exception(exceptionString));
                    } else {
                        Logger.v(LOG_TAG, "Found error code 401!");
                        // A 401 code inside the body is reported to the callback as false rather
                        // than as a failure.
                        mCallback.onSuccess(false);
                    }
                } catch (JSONException je) {
                    notifyFailure(je);
                }
            }
        }
    }
}
