package tv.belsario.model.controllers.services.dial;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Command that launches a DIAL app by POSTing the launch parameters to "<location>/<app name>" and
 * turns the HTTP result into the command callback. Only a 2xx status counts as success.
 */
class DialLaunchAppCommand extends Command {

    private String mDIALAppName;
    private String mLocation;
    private Map<String, String> mLaunchParams;
    private static final String LAUNCH_URL_FORMAT = "%slaunch/%s";

    public DialLaunchAppCommand(String uniqueAppName, String location, Map<String, String> params) {

        this.mDIALAppName = uniqueAppName;
        this.mLocation = location;
        this.mLaunchParams = params;
    }

    protected void action(ICommandCallback commandCallback) {

        Uri uri = Uri.parse(mLocation).buildUpon().appendEncodedPath(mDIALAppName).build();
        String appDialUrl = uri.toString();
        Logger.v(LOG_TAG, "Launching app with DIAL URL: " + appDialUrl);

       // A null map is replaced by an empty one and stored in the field, so later runs of the same
       // command post no parameters without logging this again.
       if (null == mLaunchParams) {
           mLaunchParams = new HashMap<>();
           Logger.w(LOG_TAG, "Launch command params are empty");
       }

       for (Map.Entry<String, String> param: mLaunchParams.entrySet()) {
           Logger.v(LOG_TAG, String.format("Launching app with param: %s = %s", param.getKey(), String.valueOf(param.getValue())));
       }

        // The map is sent through postText, so its entries form the body of the POST.
        AsyncHttp.getInstance().postText(appDialUrl, mLaunchParams, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Statuses such as 3xx that reach onSuccess are turned into a generic error
                // instead of a success.
                if (statusCode >= 200 && statusCode < 300) {
                    Logger.d(DialLaunchAppCommand.this.LOG_TAG, "DIAL launch succeeded with statusCode=" + statusCode);
                    commandCallback.onSuccess(true);
                } else {
                    // Success but status code other than 2xx (eg 300)
                    // Then callback SDK client with generic error
                    Logger.w(DialLaunchAppCommand.this.LOG_TAG, "DIAL launch failed (got success but status code > 300)");
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR","Dial launch error unknown"));
                }
            }

            // Status code and throwable are only logged; the caller always gets the same generic
            // error.
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable errorResponse) {
                // IOW in case of error/fail no other handling
                Logger.w(DialLaunchAppCommand.this.LOG_TAG, "DIAL launch failed with statusCode=" + statusCode);
                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR","Dial launch error"));
            }

        });
    }
}
