// Command asking a Sony TV (avContent getPlayingContentInfo) whether an app rather than a TV
// input holds the screen.
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

public class CheckAnyAppIsRunningScalarCommand extends ScalarCommand {
    private final String LOG_TAG = CheckAnyAppIsRunningScalarCommand.class.getSimpleName();

    /**
     * The TV answers getPlayingContentInfo with this error code when no input or tuner content is
     * playing, which is the case while an app is in the foreground.
     */
    private static final int ERROR_ILLEGAL_STATE = 7;

    @Override
    protected JSONObject createJSONMessage() {

        JSONObject requestJSON = null;

        try {
            requestJSON = super.createJSONMessage();
            if (!mFailed) {
                JSONArray params = new JSONArray();
                params.put(0, new JSONObject());

                requestJSON = addToRequest(requestJSON, ScalarCommand.GET_PLAYING_CONTENT_INFO, params);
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
            // {"error":[7,"Illegal State"],"id":5} : an app is running
            // {"result":[{"uri":"extInput:hdmi?port=1","source":"extInput:hdmi",...}],"id":5} : an input is playing
            try {
                if (mResponseJSON.has("error")) {
                    JSONArray ja = mResponseJSON.getJSONArray("error");
                    boolean isAppRunning = (ja.getInt(0) == ERROR_ILLEGAL_STATE);
                    Logger.v(LOG_TAG, "onSuccess: error " + ja.getInt(0) + ", app running = " + isAppRunning);
                    mCallback.onSuccess(isAppRunning);
                    return;
                }

                Logger.v(LOG_TAG, "onSuccess: content is playing, no app running");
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
            notifyFailure(e);
        }
    }
}
