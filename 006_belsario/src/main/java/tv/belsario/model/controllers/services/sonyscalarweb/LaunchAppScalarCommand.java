/*
 * Starts an app on the TV by posting setActiveApp with the app URI from mAppID and the launch
 * parameters as a URL-encoded query string, under the cookie header. setAppID, setLaunchParams and
 * setCookie each return the command, so they can be chained before it runs. A 200 reply with a
 * matching id reports false for error code 41401, true when a result key is present, and false
 * otherwise. JSON errors and transport failures go to notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Command to launch an app on the Sony TV
 */
public class LaunchAppScalarCommand extends ScalarCommand {
    private final String LOG_TAG = LaunchAppScalarCommand.class.getSimpleName();
    /**
     * Optional; when it is null, data is sent as an empty string. Parameters follow the map's
     * iteration order.
     */
    private Map<String, String> mLaunchParams;

    public LaunchAppScalarCommand setLaunchParams(Map<String, String> launchParams) {
        mLaunchParams = launchParams;
        return this;
    }

    @Override
    protected JSONObject createJSONMessage() {

        JSONObject requestJSON = null;

        try {
            requestJSON = super.createJSONMessage();
            if (!mFailed) {
                JSONObject paramsObject = new JSONObject();
                // String.format with %s turns a null mAppID into the text null rather than leaving
                // the key out.
                paramsObject.put(ScalarCommand.URI, String.format("%s", mAppID));
                // The launch params go in the data field as a query string, e.g. "deviceid=abc";
                // with none it is an empty string.
                Uri.Builder data = new Uri.Builder();
                if (null != mLaunchParams) {
                    for (Map.Entry<String, String> entry : mLaunchParams.entrySet()) {
                        // appendQueryParameter encodes each key and value, so a value of "a b"
                        // under key deviceid becomes deviceid=a%20b.
                        data.appendQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
                // getEncodedQuery returns null when no parameter was appended, which is why the
                // empty-string fallback is needed.
                String query = data.build().getEncodedQuery();
                paramsObject.put(ScalarCommand.DATA, null != query ? query : "");

                JSONArray params = new JSONArray();
                params.put(0, paramsObject);

                requestJSON = addToRequest(requestJSON, ScalarCommand.SET_ACTIVE_APP, params);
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

        if (!mFailed) {
            // if error [41401 : Failed to launch.]
            // {"error":[41401,"Failed to launch."],"id":2}
            // {"result":[],"id":2}
            try {
                if (mResponseJSON.has("error")) {
                    JSONArray ja = mResponseJSON.getJSONArray("error");
                    // Only code 41401 is handled here; other error codes fall through to the
                    // result check and, with no result key, report false.
                    if (ja.getInt(0) == 41401) {

                        Logger.v(LOG_TAG, "onSuccess: Got failed to launch error (41401)");
                        mCallback.onSuccess(false);
                        return;
                    }
                }
                if (mResponseJSON.has("result")) {

                    Logger.v(LOG_TAG, "onSuccess: app launch SUCCESS!");
                    mCallback.onSuccess(true);
                    return;
                }

                Logger.v(LOG_TAG, "onSuccess: unknown error!");
                mCallback.onSuccess(false);

            } catch (JSONException e) {
                e.printStackTrace();
                notifyFailure(e);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);
        if (!mFailed) {
            // The base failure handler only logs and stores the body, so this call is what reports
            // a failed post to the callback.
            notifyFailure(e);
        }
    }
}
