/*
 * Checks whether one app id is installed on an ECP device. It sends a GET for query/apps on the
 * service's control URL and gives the XML reply to an ECPAppListParser built for that id. The
 * callback receives the parser's mFound flag on success or a GENERIC_ERROR on failure. No request
 * is made when the inputs are incomplete.
 */
package tv.belsario.model.controllers.services.ecp;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ECPQueryAppsCommand extends Command {

    private String ecpAppId;
    private SSDPServiceInstance ecpServiceInstance;

    public ECPQueryAppsCommand(SSDPServiceInstance ecpServiceInstance, String ecpAppId) {
        this.ecpServiceInstance = ecpServiceInstance;
        this.ecpAppId = ecpAppId;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        // Checks the inputs before any network work: a null app id, service or control URL fails
        // at once with BAD_ARGS, and no request is sent.
        if ((null == ecpAppId) || (null == ecpServiceInstance) || (null == ecpServiceInstance.mControlURL)) {
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "ECP service or appId is null"));
        } else {
            // Each action call creates a new parser that holds the app id to look for and passes
            // it to the XML response handler below.
            final ECPAppListParser ecpAppListParser = new ECPAppListParser(this.ecpAppId);
            final String queryAppsUrl = ecpServiceInstance.mControlURL + ECPController.CMD_QUERY_APPS;
            Logger.v(LOG_TAG, "Querying for app url " + queryAppsUrl);
            AsyncHttp.getInstance().get(queryAppsUrl, new AsyncXMLHttpResponseHandler<ECPAppListParser>(ecpAppListParser) {
                @Override
                public void onSuccess(int statusCode, Header[] headers) {
                    Logger.d(ECPQueryAppsCommand.this.LOG_TAG, "Success: app with id " + ecpAppId + " installed? " + ecpAppListParser.mFound);
                    // The parser's mFound flag becomes the result; the status code is not examined
                    // on this path.
                    callback.onSuccess(ecpAppListParser.mFound);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error) {
                    Logger.w(ECPQueryAppsCommand.this.LOG_TAG, "Failed query apps command");
                    // Every failure is reported as the same GENERIC_ERROR, whatever the status or
                    // error.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unknown ECP error check if app is available"));
                }
            });
        }
    }
}
