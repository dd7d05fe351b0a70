// A named custom event with a JSON payload ("event", params {name, data}), sent either way: the
// host's events, and the route / UI state events tv.belsario.route and tv.belsario.uistate.
package tv.belsario.sync.message;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncMessageEvent extends SyncMessage {

    static final String NAME = "event";

    private String mEventName = "";
    private JSONObject mEventData = new JSONObject();

    public SyncMessageEvent() {
        super(NAME);
    }

    @Override
    protected void fromParams(@NonNull JSONObject params) {
        mEventName = params.optString("name", "");
        JSONObject data = params.optJSONObject("data");
        mEventData = (null != data) ? data : new JSONObject();
    }

    @Override
    protected JSONObject toParams() throws JSONException {
        return new JSONObject().put("name", mEventName).put("data", mEventData);
    }

    @NonNull
    public String getEventName() {
        return mEventName;
    }

    public void setEventName(@NonNull String eventName) {
        mEventName = eventName;
    }

    @NonNull
    public JSONObject getEventData() {
        return mEventData;
    }

    public void setEventData(@NonNull JSONObject eventData) {
        mEventData = eventData;
    }
}
