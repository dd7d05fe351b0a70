// A message of the sync protocol between the phone and the host's TV app. On the wire each
// message is one JSON object {"type": name, "header": {"ss": sender type, "senderID": id},
// "params": {...}}; the typed subclasses read and write their own params, and a message of any
// other type (the phone's commands, unknown types) keeps its params as they are.
package tv.belsario.sync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class SyncMessage {

    private static final String LOG_TAG = "SyncMessage";

    /**
     * Who sent a message: ss is the sender type ("sender" for the phone, "receiver" for the TV
     * app), senderID identifies the sender on the channel.
     */
    public static class Header {
        public String ss = "";
        public String senderID = "";
    }

    private final String mName;
    private final Header mHeader = new Header();
    private JSONObject mParams;

    public SyncMessage(@NonNull String name, @NonNull JSONObject params) {
        mName = name;
        mParams = params;
    }

    protected SyncMessage(@NonNull String name) {
        this(name, new JSONObject());
    }

    /**
     * The message type, e.g. "hello" or "videoStatus".
     */
    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public Header getHeader() {
        return mHeader;
    }

    /**
     * The params sent for this message.
     */
    protected JSONObject toParams() throws JSONException {
        return mParams;
    }

    /**
     * Takes the params of a received message.
     */
    protected void fromParams(@NonNull JSONObject params) {
        mParams = params;
    }

    @NonNull
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", mName);
            json.put("header", new JSONObject().put("ss", mHeader.ss).put("senderID", mHeader.senderID));
            json.put("params", toParams());
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Cannot write " + mName + " message", e);
        }
        return json;
    }

    /**
     * The message a received JSON object holds, or null when it is no sync message.
     */
    @Nullable
    public static SyncMessage fromJSON(@NonNull JSONObject json) {
        String type = json.optString("type", "");
        if (type.isEmpty()) {
            Logger.w(LOG_TAG, "Not a sync message: " + json);
            return null;
        }

        SyncMessage message;
        switch (type) {
            case HelloMessage.NAME:
                message = new HelloMessage();
                break;
            case VideoStatusMessage.NAME:
                message = new VideoStatusMessage();
                break;
            case SyncMessageEvent.NAME:
                message = new SyncMessageEvent();
                break;
            case SenderTestGetVideoInfoMessage.NAME:
                message = new SenderTestGetVideoInfoMessage();
                break;
            default:
                message = new SyncMessage(type);
                break;
        }

        JSONObject header = json.optJSONObject("header");
        if (null != header) {
            message.mHeader.ss = header.optString("ss", "");
            message.mHeader.senderID = header.optString("senderID", "");
        }
        JSONObject params = json.optJSONObject("params");
        message.fromParams(null != params ? params : new JSONObject());
        return message;
    }

    @Override
    public String toString() {
        return "[" + mName + "] " + toJSON().optJSONObject("params");
    }
}
