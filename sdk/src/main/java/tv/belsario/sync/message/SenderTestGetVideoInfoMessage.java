// A sender tester's request ("senderTestGetVideoInfo", params {param: GUID}) to resolve a video
// through the host's ISmartPlayAdapter and send back the result.
package tv.belsario.sync.message;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class SenderTestGetVideoInfoMessage extends SyncMessage {

    static final String NAME = "senderTestGetVideoInfo";

    private String mParam = "";

    SenderTestGetVideoInfoMessage() {
        super(NAME);
    }

    @Override
    protected void fromParams(@NonNull JSONObject params) {
        mParam = params.optString("param", "");
    }

    @Override
    protected JSONObject toParams() throws JSONException {
        return new JSONObject().put("param", mParam);
    }

    /**
     * The GUID of the video to resolve.
     */
    public String getParam() {
        return mParam;
    }
}
