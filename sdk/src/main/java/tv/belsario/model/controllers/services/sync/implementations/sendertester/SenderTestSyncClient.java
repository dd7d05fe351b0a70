// Sync client of the sender tester: a DefaultSyncClient that also answers the tester's
// senderTestGetVideoInfo requests with a "senderTestVideoInfo" message {guid, videoInfo (as in
// startVideo) or error {code, message}}.
package tv.belsario.model.controllers.services.sync.implementations.sendertester;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Logger;

public class SenderTestSyncClient extends DefaultSyncClient {

    private static final String LOG_TAG = "SenderTestSyncClient";

    public void sendGetVideoInfo(@NonNull String guid, @Nullable VideoInfo videoInfo, @Nullable BelsarioError error) {
        JSONObject params = new JSONObject();
        try {
            params.put("guid", guid);
            if (null != videoInfo) {
                params.put("videoInfo", videoJSON(videoInfo));
            }
            if (null != error) {
                params.put("error", new JSONObject().put("code", error.getError()).put("message", error.getMessage()));
            }
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Cannot write senderTestVideoInfo", e);
            return;
        }
        send(new SyncMessage("senderTestVideoInfo", params), null);
    }
}
