/*
 * Talks to an app service whose base URL comes from an MSFServiceInstance. It derives HTTP status
 * URLs and a WebSocket channel URI from that base. App state comes from an HTTP GET handled in
 * getAppState, whose AppState result the availability and running checks turn into booleans. The
 * app store is launched with an HTTP PUT wrapped in a retrying command, and apps are launched
 * through commands that use the shared WSProcessor. Install polling goes to a
 * PollAppInstallDelegate built around this controller.
 */
package tv.belsario.model.controllers.services.samsungmsf;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.samsungmsf.commands.LaunchAppCommand;
import tv.belsario.model.controllers.services.samsungmsf.commands.LaunchWebAppCommand;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class MSFController implements IPollAppInstallDelegator {

    public static final String LOG_TAG = MSFController.class.getSimpleName();
    
    private MSFServiceInstance mMSFServiceInstance = null;
    private String mMSFAppID = null;
    private WSProcessor mWSProcessor = null;
    private PollAppInstallDelegate mDelegate;

    public MSFController(String appID, MSFServiceInstance ssap) {
        mMSFAppID = appID;
        mMSFServiceInstance = ssap;
        
        // Both WSProcessor arguments are the same channel URI. getWSConnectURI reads
        // mMSFServiceInstance, so the assignment above must come first, and a null service
        // instance throws a NullPointerException here.
        mWSProcessor = new WSProcessor(getWSConnectURI(), getWSConnectURI());
        
        // The delegate receives this controller as its IPollAppInstallDelegator, so
        // cmdIsAppAvailable and getAppID below are the interface methods it can call.
        mDelegate = new PollAppInstallDelegate(this);
    }

    public void cmdLaunchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "In cmdLaunchAppStore. URL = " + getApplicationStatusURL(mMSFAppID));
        LaunchAppStoreCommand cmd = new LaunchAppStoreCommand(getApplicationStatusURL(mMSFAppID));
        // setRetries returns the command, so execute can be chained straight after setting three
        // retries.
        cmd.setRetries(3).execute(callback);
    }

    
    /**
     * An inner class, so each instance sends its PUT to the URL fixed when it was built.
     */
    private class LaunchAppStoreCommand extends Command<Boolean> {

        String mLaunchAppStoreURL = "";
        
        LaunchAppStoreCommand(String launchAppStoreURL) {
            mLaunchAppStoreURL = launchAppStoreURL;
        }

        @Override
        protected void action(final ICommandCallback<Boolean> callback) {
            AsyncHttp.getInstance().put(mLaunchAppStoreURL, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String rsp = new String(response);

                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG,
                            "Got response for PUT on URL = " + mLaunchAppStoreURL + " response = "
                                    + rsp);

                    JSONObject jsonResponse = null;

                    try {
                        // If the body is not a JSON object, jsonResponse stays null and the
                        // plain-text branch below decides the result.
                        jsonResponse = new JSONObject(rsp);
                    } catch (JSONException e) {
                        Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Unable to coerce response to JSONObject");
                    }

                    try {
                        // The response is sometimes a plain boolean and other times a JSON object
                        if (null == jsonResponse) {
                            // This is a substring test that ignores case. "TRUE" or "was true"
                            // gives true, while "false" or an empty body gives false.
                            Boolean status = rsp.toLowerCase().contains("true");
                            Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: " + status);
                            callback.onSuccess(status);
                        } else if (jsonResponse.has("ok")){
                            Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Found key=ok in response");
                            // The "ok" value is compared as a string ignoring case, so "True"
                            // counts as success.
                            if (jsonResponse.getString("ok").equalsIgnoreCase("true")) {
                                Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: ok=true in response");
                                callback.onSuccess(true);
                            } else {
                                Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: ok=false in response");
                                callback.onSuccess(false);
                            }
                        } else {
                            // A JSON object without an "ok" key reports false as a success, not as
                            // a failure.
                            callback.onSuccess(false);
                        }
                    } catch (Exception e) {
                        // Any exception thrown inside the try block above ends up as a
                        // GENERIC_ERROR failure.
                        Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Got JSON error in parsing response=" + rsp);
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Error parsing MSF launch app store JSON response"));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Got failure on LaunchAppStore command");
                    // The error message is the throwable's localized message when there is one,
                    // and a fixed text otherwise.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", null != e? e.getLocalizedMessage() : "Unknown MSF error launching app store"));
                }
            });
        }
    }

    @Override
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> callback) {
        // Only NOT_AVAILABLE maps to false, so a STOPPED app still counts as available.
        getAppState(getApplicationStatusURL(mMSFAppID), new ICommandCallback<AppState>() {

            @Override
            public void onSuccess(AppState info) {
                if (AppState.NOT_AVAILABLE == info) {
                    callback.onSuccess(false);
                } else {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public String getAppID() {
        return mMSFAppID;
    }

    /**
     * Polling is handled entirely by the delegate created in the constructor.
     */
    public void cmdPollAppInstalled(final ICommandCallback<Boolean> commandCallback) {
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    public void cmdLaunchApp(HashMap<String, String> params,
            ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchApp ...");
        // This command is built with the processor and run with execute, which passes the callback
        // to it directly.
        LaunchAppCommand command = new LaunchAppCommand(mMSFAppID, params, mWSProcessor);
        command.execute(callback);
    }
    
    public void cmdLaunchWebApp(HashMap<String, String> params,
            ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchWebApp ...");
        // The web-app command keeps the callback itself and is queued on the processor, so its
        // result arrives whenever the processor handles it.
        LaunchWebAppCommand command = new LaunchWebAppCommand(mMSFAppID, params, callback);
        mWSProcessor.addCommand(command);
    }
    
    public void cmdIsWebAppRunning(final ICommandCallback<Boolean> callback) {
        // This check queries the single webapplication URL, which does not depend on mMSFAppID.
        getAppState(getWebApplicationStatusURL(), new ICommandCallback<AppState>() {

            @Override
            public void onSuccess(AppState info) {
                if (AppState.RUNNING == info) {
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }
    
    public void cmdIsInstalledAppRunning(final ICommandCallback<Boolean> callback) {
        getAppState(getApplicationStatusURL(mMSFAppID), new ICommandCallback<AppState>() {

            @Override
            public void onSuccess(AppState info) {
                if (AppState.RUNNING == info) {
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }
    
   
    /**
     * Maps the GET result to an AppState. A JSON body with "running" gives RUNNING or STOPPED, a
     * JSON body without it gives NOT_AVAILABLE, a 404 gives NOT_AVAILABLE, and an unparsable body
     * or any other HTTP failure gives an error.
     */
    private void getAppState(final String URL, final ICommandCallback<AppState> callback) {
        
        AsyncHttp.getInstance().get(URL, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String rsp = new String(response);

                Logger.v(MSFController.LOG_TAG, "Got response for GET on URL =" + URL + " resp=" + rsp);
                try {
                    JSONObject jo = new JSONObject(rsp);

                    if (jo.has("running")) {
                        Logger.v(MSFController.LOG_TAG, "Found key=running in response");
                        boolean isRunning = jo.optBoolean("running");
                        boolean isVisible = jo.optBoolean("visible");
                        // Both flags must be true to count as RUNNING. optBoolean yields false for
                        // a missing key, so {"running":true} alone gives STOPPED.
                        if (isRunning && isVisible) {
                            Logger.v(MSFController.LOG_TAG, "Found running=true in response");
                            callback.onSuccess(AppState.RUNNING);
                        } else {
                            Logger.v(MSFController.LOG_TAG, "Found running=false in response");
                            callback.onSuccess(AppState.STOPPED);
                        }
                    } else {
                        Logger.e(MSFController.LOG_TAG, "Got unexpected app state response from mVideoURL=" + URL + " json= " + jo.toString());
                        // A JSON object without "running" is still reported as a success, with the
                        // state NOT_AVAILABLE.
                        callback.onSuccess(AppState.NOT_AVAILABLE);
                    }
                } catch (Exception e) {
                    // This branch is reached when the body is not a JSON object, for example an
                    // HTML error page.
                    Logger.v(MSFController.LOG_TAG, "Got JSON error in parsing response=" + rsp);
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Error parsing MSF app state JSON response"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Logger.v(MSFController.LOG_TAG, "Got onFailure from async http");
                // A 404 on the status URL means the app is not installed
                if (statusCode == 404) {
                    Logger.v(MSFController.LOG_TAG, "Returning app not available");
                    callback.onSuccess(AppState.NOT_AVAILABLE);
                } else {
                    // Any status other than 404 is reported as a GENERIC_ERROR failure.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", null != e? e.getLocalizedMessage() : "Unknown MSF error getting app install state"));
                }
            }
        });
    }

    
    private String getServiceURL() {
        String s = mMSFServiceInstance.mServiceURL;
        if (!s.endsWith("/")) {
            return s + "/";
        }
        return s;
    }
    
    private String getWSServiceURL() {
        String s = mMSFServiceInstance.mServiceURL;
        s = s.replaceFirst("http://", "ws://");
        if (!s.endsWith("/")) {
            return s + "/";
        }
        return s;
    }
    
    /**
     * The listener is set on the processor, which this controller shares across all of its
     * WebSocket commands.
     */
    public void setListener(WebSocketMetricsListener wsMetricsListener) {
        mWSProcessor.setListener(wsMetricsListener);
    }

    private URI getWSConnectURI() {
        return URI.create(getWSServiceURL() + "channels/tv.belsario.control");
    }
    private String getWebApplicationStatusURL() {
        return getServiceURL() + "webapplication/";
    }

    private String getApplicationStatusURL(String appID) {
        // The app ID is inserted as given, with no encoding. A null ID produces the path
        // "applications/null/".
        return getServiceURL() + "applications/" + appID + "/";
    }

}
