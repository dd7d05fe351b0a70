package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Core command framework for handling calls to the Sony TV with the Scalar WebAPI
 *
 */
public class ScalarCommand extends Command<Boolean> {
    /**
     * Base for all Scalar commands. Subclasses override the header and body builders and the two
     * response handlers, and report through mCallback.
     */
    private final String LOG_TAG = ScalarCommand.class.getSimpleName();

    static final String ERROR_MSG_INCORRECT_APP_ID = "App does not exist!";

    static final String ERROR_MSG_AUTH_COOKIE_NULL = "Null auth cookie";

    static final String ERROR_MSG_UNEXPECTED_STATUS_CODE = "Unexpected success code";

    // constants for the JSON
    static final String CLIENT_ID = "clientid";

    static final String NICKNAME = "nickname";

    static final String FUNCTION = "function";

    static final String VALUE = "value";

    static final String LEVEL = "level";

    static final String METHOD = "method";

    static final String PARAMS = "params";

    static final String COOKIE = "cookie";

    static final String ID = "id";

    static final String VERSION = "version";

    static final String URI = "uri";

    static final String DATA = "data";

    static final String APPLICATION_JSON = "application/json";

    // Scalar methods
    static final String ACTION_REGISTER = "actRegister";

    static final String SET_ACTIVE_APP = "setActiveApp";

    static final String GET_SYSTEM_INFO = "getSystemInformation";

    static final String GET_NETWORK_SETTINGS = "getNetworkSettings";

    static final String SET_WOL_MODE = "setWolMode";

    static final String GET_WOL_MODE = "getWolMode";

    static final String TERMINATE_APPS = "terminateApps";

    static final String GET_PLAYING_CONTENT_INFO = "getPlayingContentInfo";

    static final String BELSARIO_CLIENT_ID = "Belsario Remote";

    static final String BELSARIO_NICK_NAME = "Belsario Remote";

    /**
     * This counter is shared by every command, so each instance takes the next value at
     * construction. The first gets 1, the next 2, and so on.
     */
    static int idCounter = 1;

    /**
     * Sent as "id" and compared with the id in the reply to match a response to its command.
     */
    int myID = idCounter++;

    String mAuthCookie; // Authorization cookie from the initial pairing

    String mAppID;

    String mRequestURL;

    ICommandCallback<Boolean> mCallback;

    /**
     * Set only by notifyFailure and never cleared. Every later step checks it and stops.
     */
    boolean mFailed;

    String mResponseString;

    JSONObject mResponseJSON;

    String mError;

    public ScalarCommand() {

    }

    /**
     * Setters return this so a command can be set up in one chained expression.
     */
    public ScalarCommand setCookie(String authCookie) {
        mAuthCookie = authCookie;
        return this;
    }

    public ScalarCommand setAppID(String appID) {
        mAppID = appID;
        return this;
    }

    public ScalarCommand setRequestURL(String url) {
        mRequestURL = url;
        return this;
    }

    /**
     * Builds the header and JSON message and posts them to the TV
     */
    @Override
    protected void action(ICommandCallback<Boolean> commandCallback) {

        // Stored before the header is built so failures during building can reach the callback.
        mCallback = commandCallback;

        HashMap<String, String> header = createHeader();
        // createHeader may already have reported a failure, for example when there is no cookie.
        // Returning here avoids posting a null header.
        if (mFailed) {
            return;
        }

        JSONObject message = createJSONMessage();
        // A failed message build has already notified the callback, and message may be null.
        if (mFailed) {
            return;
        }

        Logger.v(LOG_TAG, "Action: sending message =" + message.toString());
        // execute the post
        AsyncHttp.getInstance().postJSON(mRequestURL, header, message, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                  ScalarCommand.this.onSuccessResponse(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                ScalarCommand.this.onFailureResponse(statusCode, headers, errorResponse, e);
            }
        });
    }

    /**
     * mFailed is set before the callback runs so any step after this sees the failure. With no
     * callback stored, only the flag changes.
     */
    void notifyFailure(Throwable e) {
        mFailed = true;
        if (null != mCallback) {
            mCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
        }
    }


    protected HashMap<String, String> createHeader() {
        HashMap<String, String> header;
        header = constructSonyRequestHeaderWithAuth();
        return header;
    }


    /**
     * Create a base JSON message
     * @return Base JSON message
     */
    protected JSONObject createJSONMessage() {
        // The base body holds only the id. addToRequest adds method, params and version.
        JSONObject message = new JSONObject();

        // tag the message with this command's ID
        try {
            message.put(ID, myID);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            message = null;
        }
        return message;
    }

    /**
     * Response successful!
     */
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {

        // get the JSON response
        mResponseString = null;
        // The body is decoded with the platform default charset. A null body leaves
        // mResponseString null, which fails below.
        if (null != response) {
            mResponseString = new String(response);

            Logger.v(LOG_TAG, "onSuccess: response = " + mResponseString);
        }

        Logger.v(LOG_TAG, "onSuccess: status code = " + statusCode);
        // log the headers
        if (null != headers) {
            for (Header header : headers) {
                Logger.v(LOG_TAG, "onSuccess: header name=" + header.getName() + " value=" + header.getValue());
            }
        }

        // if success response (200) then look for our id in the payload
        // for example : {"id":18,"result":[{"bundle":"SomaFM high efficiency ","requirements":[],"title":"SomaFM high efficiency ","uri":"bmk:http://files.somafm.com/secretagent80.m3u","data":""},{"source":"bmk","title":"bmk","uri":"extInput:bmk"}]}

        // look for correct message version ID - this gives
        // us guarantee that we aren't a response to a different command
        if ((statusCode == 200) && (null != mResponseString)) {
            try {
                // wrap the JSON response
                mResponseJSON = new JSONObject(mResponseString);

                // look for id
                if (!mResponseJSON.has(ScalarCommand.ID)) {
                    Logger.v(LOG_TAG, "Did not find ID key in response!");
                    notifyFailure(new Exception("No ID"));
                } else if (myID == mResponseJSON.getInt(ScalarCommand.ID)) {
                    // the response belongs to this command
                } else {
                    Logger.v(LOG_TAG, "Did not find correct ID value in response!");
                    notifyFailure(new Exception("Wrong ID"));
                }

            } catch (JSONException je) {
                notifyFailure(je);
            }
        } else {
            notifyFailure(new Exception(String.format("%s : %d", ERROR_MSG_UNEXPECTED_STATUS_CODE, statusCode)));
        }
    }

    /**
     * Got an error; logs the status code and headers and keeps the error body in mError
     * @param statusCode Status code from failure
     * @param headers Headers from failure
     * @param errorResponse Error body from failure
     */
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

        Logger.v(LOG_TAG, "onFailure: status code = " + statusCode);

        // log the headers
        if (null != headers) {
            for (Header header : headers) {
                Logger.v(LOG_TAG,"onFailure: header name=" + header.getName() + " value=" + header.getValue());
            }
        }

        // Reset on each call so an earlier error body is never read as this one. This method never
        // calls the callback.
        mError = null;
        if (null != errorResponse) {
            mError = new String(errorResponse);
            Logger.v(LOG_TAG,"onFailure: error = " + mError);
        }
    }


    /**
     * Fails the command and returns null when no cookie was set.
     */
    protected HashMap<String, String> constructSonyRequestHeaderWithAuth() {
        if (null == mAuthCookie) {
            Logger.v(LOG_TAG, "No cookie to set in header!");
            notifyFailure(new Exception(ScalarCommand.ERROR_MSG_AUTH_COOKIE_NULL));
            return null;
        }

        HashMap<String, String> header = constructSonyRequestHeaderForJSON();

        // The cookie is sent under the header name "cookie", and HTTP header names are
        // case-insensitive.
        header.put(ScalarCommand.COOKIE, mAuthCookie);

        return header;
    }

    protected HashMap<String, String> constructSonyRequestHeaderForJSON() {

        HashMap<String, String> header = new HashMap<>();

        // set to json type
        header.put("Content-Type", ScalarCommand.APPLICATION_JSON);

        return header;
    }

    protected JSONObject addToRequest(JSONObject request, String method, JSONArray params) {
        try {
            // A null method becomes "" and null params become [], so the body always has all three
            // keys.
            if (null == method)
                method = "";

            if (null == params)
                params = new JSONArray();

            request.put(ScalarCommand.METHOD, method);
            request.put(ScalarCommand.PARAMS, params);
            request.put(ScalarCommand.VERSION, "1.0");
        } catch (JSONException e)
        {
            e.printStackTrace();
            notifyFailure(e);
        }
        // After an exception the request may be partly filled, but mFailed is set and the callback
        // has been told.
        return request;
    }

    /**
     * Take the auth cookie string and peal off the part we care about
     */
    protected String getCookieFromHeader(String header) {

        // Now, there is a string like
        // auth=<token>; Path=/sony/; HttpOnly; Max-Age=<seconds>; Expires=<date>
        String[] keyvalues = header.split(";");
        // Segments keep their leading space after the split, so only an unpadded segment, normally
        // the first, can match. For example "auth=abc; Path=/sony/" gives "auth=abc".
        for (String keyvalue: keyvalues)
        {

            if (keyvalue.startsWith("auth"))
            {
                Logger.v(LOG_TAG, "Cookie found");
                return keyvalue;
            }
        }

        // Returns null when no segment starts with "auth".
        return null;
    }
}
