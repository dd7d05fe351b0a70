/*
 * Base for the web-socket commands in this package: it stamps each request with a numeric id and
 * filters replies before subclasses see them. Channel connect and ready events are ignored, and an
 * ms.error event fails the command. Otherwise, unless the id check is skipped, a reply counts as
 * SUCCESS only when it has both id and result fields and its id matches this command's. The launch
 * commands here call super in both getRequest() and handleJSONResponse() before adding their own
 * method, params and result handling.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WSMSFCommand<T> extends WSCommand<T> {
    public static final String LOG_TAG = WSMSFCommand.class.getSimpleName();

    protected final static String JSON_MSG_ID_KEY = "id";
    protected final static String JSON_MSG_EVENT_KEY = "event";
    protected final static String JSON_MSG_RESULT_KEY = "result";

    protected final static String JSON_METHOD_KEY = "method";

    protected static final String JSON_METHOD_VALUE_APP_START = "ms.application.start";
    protected static final String JSON_METHOD_VALUE_WEBAPP_START = "ms.webapplication.start";
    protected static final String JSON_METHOD_VALUE_APP_STOP = "ms.application.stop";
    protected static final String JSON_METHOD_VALUE_WEBAPP_STOP = "ms.webapplication.stop";
    protected static final String JSON_METHOD_VALUE_CONNECT = "ms.channel.connect";
    protected static final String JSON_METHOD_VALUE_READY = "ms.channel.ready";

    protected static final String JSON_MSG_EVENT_VALUE_ERROR = "ms.error";

    /**
     * Static counter shared by every instance of every subclass, so ids rise across all commands
     * in the process, starting at 1.
     */
    private static long id = 1;

    /**
     * Set by getRequest() and 0 until then, so a reply checked before any request matches only the
     * id 0.
     */
    private long myID;

    public WSMSFCommand(ICommandCallback<T> callback) {
        super(callback);
    }

    @Override
    public JSONObject getRequest() {
        try {
            JSONObject jo = super.getRequest();
            // A new id is taken on every call, so calling getRequest() twice sends a different id,
            // and a reply to the first request is then IGNOREd.
            myID = id++;
            jo.put(WSMSFCommand.JSON_MSG_ID_KEY, String.valueOf(myID));
            return jo;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sample response JSON
     * <p/>
     * {
     * “event”:“ms.application.start”,
     * “data”:
     * {
     * “id”:“123.testapp”,
     * “version”:“1.0”,
     * “host”:“203.0.113.4”
     * }
     * }
     */

    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {
        // The one-argument form always applies the id check.
        return handleJSONResponse(false, jo);
    }

    public WSCommand.WSCommandResponse handleJSONResponse(boolean ignoreIDCheck, JSONObject jo) {
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        Logger.v(LOG_TAG, "handleJSONResponse() - " + jo.toString());
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {
                // Connect and ready events are not replies to this command, so IGNORE is returned
                // without calling the callback.
                if (jo.has(JSON_MSG_EVENT_KEY) && ((jo.getString(JSON_MSG_EVENT_KEY)
                        .equalsIgnoreCase(JSON_METHOD_VALUE_CONNECT)) ||
                        (jo.getString(JSON_MSG_EVENT_KEY).equalsIgnoreCase(JSON_METHOD_VALUE_READY)))) {
                    return WSCommand.WSCommandResponse.IGNORE;
                }

                if (jo.has(JSON_MSG_EVENT_KEY) && (jo.getString(JSON_MSG_EVENT_KEY).equalsIgnoreCase(JSON_MSG_EVENT_VALUE_ERROR))) {
                    Logger.v(LOG_TAG, "handleJSONResponse : received JSON error response - " + jo.toString());
                    onCommandFailure(BelsarioError.newError("GENERIC_ERROR", "Got JSON error response"));
                    return WSCommand.WSCommandResponse.FAILURE;
                }

                // This is not a connect response or error, so should have ID and result
                if (!jo.has(JSON_MSG_ID_KEY) ||
                        !jo.has(JSON_MSG_RESULT_KEY)) {
                    Logger.v(LOG_TAG, "handleJSONResponse : received JSON error response - " + jo.toString());
                    onCommandFailure(BelsarioError.newError("GENERIC_ERROR", "ID or result not found"));
                    return WSCommand.WSCommandResponse.FAILURE;
                }

                // Skip ID checking if requested
                if (ignoreIDCheck) {
                    return WSCommand.WSCommandResponse.SUCCESS;
                }

                // A reply with another command's id gives IGNORE, not FAILURE, so replies to other
                // commands on the same socket do not fail this one.
                String id = jo.getString(JSON_MSG_ID_KEY);
                // Check if response has same ID
                if ((null != id) && (id.equalsIgnoreCase(String.valueOf(myID)))) {
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else {
                    return WSCommand.WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                return WSCommand.WSCommandResponse.FAILURE;
            }
        }
        return initialResponse;
    }
}
