// The TV app's hello ("hello"), its answer to the phone's hello("req") and its greeting when it
// joins a channel. Besides the status params of a VideoStatusMessage it carries reqOrRsp ("req" or
// "rsp"), videoInProgress, currentRoute and uiState; the header names the TV app.
package tv.belsario.sync.message;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class HelloMessage extends VideoStatusMessage implements ISyncVideoHello {

    static final String NAME = "hello";

    private String mReqOrRsp = "";
    private boolean mVideoInProgress;
    private String mCurrentRoute;
    private JSONObject mCurrentUIState;

    public HelloMessage() {
        super(NAME);
    }

    @Override
    protected void fromParams(@NonNull JSONObject params) {
        super.fromParams(params);
        mReqOrRsp = params.optString("reqOrRsp", "");
        mVideoInProgress = params.optBoolean("videoInProgress", false);
        mCurrentRoute = params.has("currentRoute") ? params.optString("currentRoute") : null;
        mCurrentUIState = params.optJSONObject("uiState");
    }

    @Override
    protected JSONObject toParams() throws JSONException {
        return super.toParams()
                .put("reqOrRsp", mReqOrRsp)
                .put("videoInProgress", mVideoInProgress)
                .putOpt("currentRoute", mCurrentRoute)
                .putOpt("uiState", mCurrentUIState);
    }

    @Override
    public String getSenderType() {
        return getHeader().ss;
    }

    @Override
    public String getSenderID() {
        return getHeader().senderID;
    }

    @Override
    public boolean isVideoInProgress() {
        return mVideoInProgress;
    }

    /**
     * The TV app's route, null when the hello names none.
     */
    @Override
    public String getCurrentRoute() {
        return mCurrentRoute;
    }

    /**
     * The TV app's UI state, null when the hello carries none.
     */
    @Override
    public JSONObject getCurrentUIState() {
        return mCurrentUIState;
    }

    public void setCurrentUIState(JSONObject uiState) {
        mCurrentUIState = uiState;
    }
}
