/*
 * Builds the request that starts a web app at a URL and passes the caller's params twice:
 * URL-encoded as a query string appended to videoURL, and as a plain args object. Response
 * handling follows the app launch: the parent's checks run first, then the result field decides
 * between true and false.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Web App launch command
 */
public class LaunchWebAppCommand extends WSMSFCommand<Boolean> {
    public static final String LOG_TAG = LaunchWebAppCommand.class.getSimpleName();

    private String mSMFAppURL;
    private HashMap<String, String> mParams;

    public LaunchWebAppCommand(String appURL, HashMap<String, String> params,
                               ICommandCallback<Boolean> callback) {
        super(callback);

        mSMFAppURL = appURL;
        mParams = params;
    }

    /**
     * Sample request JSON
     * {
     * “method”:“ms.webapplication.start”,
     * “params”:
     * {
     * “videoURL”:“<appURL>?<key>=<value>”,
     * “args”: {
     * “<key>” : “<value>”
     * }
     * }
     * }
     */
    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        JSONObject params = new JSONObject();
        JSONObject args = new JSONObject();
        try {
            jo.put(WSMSFCommand.JSON_METHOD_KEY,
                    WSMSFCommand.JSON_METHOD_VALUE_WEBAPP_START);

            // Each key and value is URL-encoded as UTF-8; the first pair is prefixed with ? and
            // the rest with &, so {a:1, b:2} gives ?a=1&b=2, in HashMap iteration order, which is
            // unspecified.
            String urlLaunchParams = "";
            if (null != mParams) {
                boolean firstParam = true;
                for (String k : mParams.keySet()) {
                    urlLaunchParams += firstParam ? "?" : "&";
                    firstParam = false;
                    // String.valueOf turns a null key or value into the text null before it is
                    // encoded.
                    urlLaunchParams += encodeParam(String.valueOf(k)) + "="
                            + encodeParam(String.valueOf(mParams.get(k)));
                }
            }

            // The query is appended as is, so mSMFAppURL is expected to carry no query string of
            // its own; otherwise the result would contain a second ?.
            params.put("videoURL", mSMFAppURL + urlLaunchParams);

            // With null params there is neither a query string nor an args entry; an empty map
            // gives no query string but an empty args object.
            if (null != mParams) {
                for (String key : mParams.keySet()) {
                    args.put(key, mParams.get(key));
                }

                params.put("args", args);
            }

            jo.put("params", params);
            return jo;
        } catch (JSONException e) {
            onCommandFailure(BelsarioError.newError("GENERIC_ERROR",
                    e.getLocalizedMessage()));
            return null;
        }

    }

    /**
     * Falls back to the raw string if UTF-8 is unsupported, which cannot happen because every Java
     * platform must support UTF-8.
     */
    private static String encodeParam(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Sample response JSON
     * <p/>
     * { "id":"<uniqueNumber>", "result":"true"} }
     */
    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        // Non-SUCCESS results from the parent, such as IGNORE for a reply with another id, are
        // returned without touching the callback.
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {
                if (jo.getString(WSMSFCommand.JSON_MSG_RESULT_KEY)
                        .equalsIgnoreCase("true")) {
                    Logger.v(LOG_TAG, "Launched web app successfully = "
                            + mSMFAppURL);
                    onCommandSuccess(true, true);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else {
                    onCommandSuccess(false, false);
                    return WSCommand.WSCommandResponse.FAILURE;
                }
            } catch (JSONException e) {
                return WSCommand.WSCommandResponse.FAILURE;
            }
        }
        return initialResponse;
    }
}
