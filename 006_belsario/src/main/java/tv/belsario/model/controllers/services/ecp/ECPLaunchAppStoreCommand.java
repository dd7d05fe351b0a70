/*
 * Opens the channel store on an ECP device for one app by POSTing launch/11?contentID= plus the
 * app id to the control location, with no parameters. A 2xx status reports TRUE; other statuses
 * and transport failures report a GENERIC_ERROR.
 */
package tv.belsario.model.controllers.services.ecp;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ECPLaunchAppStoreCommand extends Command {
    private String mLocation;
    private String mAppId;

    public ECPLaunchAppStoreCommand(String appId, String location) {
        mAppId = appId;
        mLocation = location;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        // Built by plain concatenation with the controller's shared constant, so the location must
        // end with a separator; app id 12 gives the location followed by launch/11?contentID=12.
        String launchAppStoreUrl = mLocation + ECPController.CMD_LAUNCH_CHANNEL_STORE + mAppId;
        Logger.v(LOG_TAG, "Launching Appstore " + launchAppStoreUrl);
        AsyncHttp.getInstance().post(launchAppStoreUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Uses the same 200 to 299 window as the app launch, so a 3xx or any other status
                // delivered here still fails.
                if (statusCode < 200 || statusCode >= 300) {
                    Logger.w(ECPLaunchAppStoreCommand.this.LOG_TAG, "Failed launching appstore (got success but status > 300)");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ECP error launching app store"));
                } else {
                    Logger.d(ECPLaunchAppStoreCommand.this.LOG_TAG, "Launching Appstore success");
                    callback.onSuccess(Boolean.TRUE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                Logger.w(ECPLaunchAppStoreCommand.this.LOG_TAG, "Failed launching appstore");
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unknown ECP error launching app store"));
            }
        });
    }

}
