// Reads the fields the SmartCast commands need from a TV's JSON reply:
// {"STATUS": {"RESULT": "SUCCESS", ...}, "ITEM": {"PAIRING_REQ_TOKEN": n | "AUTH_TOKEN": "..."}}.
package tv.belsario.model.controllers.services.smartcast;

import org.json.JSONObject;

public class SmartcastResponseParser {

    private static final String STATUS = "STATUS";
    private static final String RESULT = "RESULT";
    private static final String RESULT_SUCCESS = "SUCCESS";
    private static final String ITEM = "ITEM";
    private static final String AUTH_TOKEN = "AUTH_TOKEN";
    private static final String PAIRING_REQ_TOKEN = "PAIRING_REQ_TOKEN";

    public SmartcastResponseParser() {
    }

    /**
     * True when STATUS.RESULT is "SUCCESS" (any case). A null reply or one without it is false.
     */
    public boolean isResultSuccess(JSONObject response) {
        if (null == response) {
            return false;
        }
        JSONObject status = response.optJSONObject(STATUS);
        return (null != status) && RESULT_SUCCESS.equalsIgnoreCase(status.optString(RESULT));
    }

    /**
     * ITEM.AUTH_TOKEN of a successful reply, or null.
     */
    public String getAuthToken(JSONObject response) {
        JSONObject item = getSuccessItem(response);
        if ((null == item) || item.isNull(AUTH_TOKEN)) {
            return null;
        }
        String authToken = item.optString(AUTH_TOKEN);
        return authToken.isEmpty() ? null : authToken;
    }

    /**
     * ITEM.PAIRING_REQ_TOKEN of a successful reply, or 0 when there is none.
     */
    public int getPairingRequestToken(JSONObject response) {
        JSONObject item = getSuccessItem(response);
        return (null == item) ? 0 : item.optInt(PAIRING_REQ_TOKEN, 0);
    }

    private JSONObject getSuccessItem(JSONObject response) {
        if (!isResultSuccess(response)) {
            return null;
        }
        return response.optJSONObject(ITEM);
    }
}
