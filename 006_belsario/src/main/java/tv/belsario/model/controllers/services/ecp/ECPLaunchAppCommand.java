/*
 * Launches an app on an ECP device by POSTing to the launch path for the app id, built from the
 * given control location. The parameters map is sent with the POST. A 2xx status is reported as
 * TRUE; any other status or a transport failure is reported as a GENERIC_ERROR.
 */
package tv.belsario.model.controllers.services.ecp;

import java.util.Map;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ECPLaunchAppCommand extends Command {
    /**
     * The location goes directly in front of launch/, so a location ending in a slash plus app id
     * 12 gives that location followed by launch/12.
     */
    private static final String LAUNCH_URL_FORMAT = "%slaunch/%s";
    private String mAppId;
    private String mLocation;
    private Map<String, String> mParams;

    public ECPLaunchAppCommand(String appId, String location, Map<String, String> params) {
        mAppId = appId;
        mLocation = location;
        mParams = params;
    }

    @Override
    protected void action(final ICommandCallback callback) {

        final String launchAppUrl = String.format(LAUNCH_URL_FORMAT, mLocation, mAppId);
        Logger.d(LOG_TAG, "launchAppUrl =" + launchAppUrl);
        AsyncHttp.getInstance().post(launchAppUrl, mParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only statuses from 200 to 299 count as launched; for example 204 succeeds and
                // 302 is reported as a failure.
                if (statusCode < 200 || statusCode >= 300) {
                    Logger.w(ECPLaunchAppCommand.this.LOG_TAG, "Failed launching app (got success but status > 300)");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ECP error launching app"));
                } else {
                    Logger.d(ECPLaunchAppCommand.this.LOG_TAG, "Success launching app");
                    callback.onSuccess(Boolean.TRUE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorBytes, Throwable error) {
                Logger.w(ECPLaunchAppCommand.this.LOG_TAG, "Failed launching app");
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ECP error launching app"));
            }
        });
    }

}
