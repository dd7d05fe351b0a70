/*
 * Controls one app on a TV through two channels derived from the service's serviceUrl: HTTP
 * requests to a REST API for app state and for opening the app's store page, and JSON commands
 * sent over a WebSocket by a WsCommandProcessor to launch the app or web app. State queries all go
 * through requestAppState, which maps a GET response to RUNNING, STOPPED or NOT_AVAILABLE, and
 * each public query turns that status into a Boolean. Results reach callers asynchronously through
 * ICommandCallback.
 */
package tv.belsario.model.controllers.services.samsungmsf;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.pollappinstall.AppInstallController;
import tv.belsario.model.controllers.services.common.pollappinstall.PollingInstallChecker;
import tv.belsario.model.controllers.services.common.wsprocessor.WsCommandProcessor;
import tv.belsario.model.controllers.services.samsungmsf.commands.LaunchAppCommand;
import tv.belsario.model.controllers.services.samsungmsf.commands.LaunchWebAppCommand;
import tv.belsario.model.types.services.ServiceInfo2;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * MSF controller
 */
public class SamsungMsfController implements AppInstallController {

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------
	public final static String TAG = "a";

	// ------------------------------------------------------------------------
	// Private members
	// ------------------------------------------------------------------------

	private WsCommandProcessor processor;
	/**
	 * Service description whose serviceUrl is the base of every HTTP and WebSocket address built
	 * here.
	 */
	private ServiceInfo2 ssap;
	private String appId;
	private PollingInstallChecker pollChecker;

	public SamsungMsfController(String appId, ServiceInfo2 ssap)
	{
		this.appId = appId;
		this.ssap = ssap;
		// The WebSocket URI is fixed here from serviceUrl; the processor opens the socket only
		// when the first launch command is queued.
		processor = new WsCommandProcessor(getWebSocketUri());
		pollChecker = new PollingInstallChecker(this);
	}
	
	// ------------------------------------------------------------------------
	// Private helper functions
	// ------------------------------------------------------------------------

	/**
	 * This parses the JSON response returned by a GET to the Samsung MSF REST API
	 * This call is used to find out the state of the app - 
	 * Not Available - if the response has no running key or on a 404 error
	 * 
	 * @param mVideoURL
	 * @param aCallback
	 */
	private void requestAppState(final String mVideoURL, final ICommandCallback<AppState.Status> aCallback) {
		
		AsyncHttp.getInstance().get(mVideoURL, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
            	String response = new String(responseBody);
            	Logger.v(TAG, "Got response for GET on URL =" + mVideoURL + " resp=" + response);
            	try {
            		JSONObject jsonResp = new JSONObject(response);
            		// With a running key, RUNNING needs both running and visible true, with a
            		// missing visible counting as false, so running=true with visible=false gives
            		// STOPPED. Without a running key the app counts as NOT_AVAILABLE.
            		if (jsonResp.has("running")) {
	            		Logger.v(TAG, "Found key=running in response");
	            		boolean isAppRunning = jsonResp.optBoolean("running");
	            		boolean isAppVisible = jsonResp.optBoolean("visible");
	            		if (isAppRunning && isAppVisible) {
	                		Logger.v(TAG, "Found running=true in response");
	            			aCallback.onSuccess(AppState.Status.RUNNING);
	            		} else {
	                		Logger.v(TAG, "Found running=false in response");
	            			aCallback.onSuccess(AppState.Status.STOPPED);
	            		}
            		} else {
            			Logger.e(TAG, "Got unexpected app state response from mVideoURL=" + mVideoURL + " json= " + jsonResp.toString());
                		aCallback.onSuccess(AppState.Status.NOT_AVAILABLE);
            		}
            				
            	} catch (Exception e) {
            		// A body that is not a JSON object is reported as a GENERIC_ERROR failure
            		// rather than a status.
            		Logger.v(TAG, "Got JSON error in parsing response=" + response);
            		aCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Error parsing MSF app state JSON response"));
            	}
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
        		Logger.v(TAG, "Got onFailure from async http");
            	// A 404 is not an error - It means the app is not available
            	if (statusCode == 404)
            	{
            		Logger.v(TAG, "Returning app not available");
            		aCallback.onSuccess(AppState.Status.NOT_AVAILABLE);
            	}
            	else
            	{
            		// Any other HTTP failure becomes GENERIC_ERROR carrying the throwable's
            		// message, or a fixed text when there is no throwable.
            		aCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", (error != null) ? error.getLocalizedMessage() : "Unknown MSF error getting app install state"));
            	}
            }
		});
	}

	/**
	 * A serviceUrl ending in /v2 yields one ending in /v2/, and one already ending in / is
	 * returned as is, so path segments can be appended directly.
	 */
	private String getHttpBaseUrl() {
		// Make sure the http URL ends with a /
		if (ssap.serviceUrl.endsWith("/")) {
			return ssap.serviceUrl;
		}
		return ssap.serviceUrl + "/";
	}

	private String getWebSocketBaseUrl() {
		String address = ssap.serviceUrl.replaceFirst("http://", "ws://");
		// Make sure the ws URL ends with a /
		if (address.endsWith("/")) {
			return address;
		}
		return address + "/";
	}

	private URI getWebSocketUri() {
		// Appends the channel path to the ws base, so a base ending in /v2/ gives one ending in
		// /v2/channels/tv.belsario.control.
		return URI.create(getWebSocketBaseUrl() + "channels/tv.belsario.control");
	}

	private String getWebAppUrl() {
		return getHttpBaseUrl() + "webapplication/";
	}

	private String getAppUrl(String aAppId) {
        // App id abc yields the base followed by applications/abc/; the same URL serves the state
        // GET and the app-store PUT.
        return getHttpBaseUrl() + "applications/" + aAppId + "/";
    }
	
	public void launchAppStore(ICommandCallback<Boolean> aCallback) {

		Logger.v(TAG, "In cmdLaunchAppStore. URL = " + this.getAppUrl(appId));

		LaunchAppStoreCommand launchAppStoreCommand = new LaunchAppStoreCommand(this.getAppUrl(appId));
		// The PUT runs in LaunchAppStoreCommand.action; the command gets setRetries(3) before
		// execute hands it aCallback.
		launchAppStoreCommand.setRetries(3).execute(aCallback);
		
	}
	
	@Override
	public void isInstalled(final ICommandCallback<Boolean> callback)
	{
		requestAppState(getAppUrl(appId), new ICommandCallback<AppState.Status>() {

			@Override
			public void onSuccess(AppState.Status state) {
				// Only NOT_AVAILABLE (a 404 or no running key) counts as not installed; RUNNING
				// and STOPPED both report true.
				if (AppState.Status.NOT_AVAILABLE == state) {
					callback.onSuccess(false);
					return;
				}

				callback.onSuccess(true);
			}

			@Override
			public void onFailure(BelsarioError error) {
				callback.onFailure(error);
			}
		});
	}

	@Override
	public String getAppId() {
		return appId;
	}
	
	public void waitForInstall(ICommandCallback<Boolean> commandCallback) {
		pollChecker.pollForInstall(commandCallback);
	}

	public void launchApp(HashMap<String, String> launchParams, ICommandCallback<Boolean> callback) {
		Logger.v(TAG, "Invoking CommandLaunchApp ...");
		// Joins the processor's FIFO queue; callback fires when the command completes or fails,
		// including GENERIC_ERROR if the socket drops while it is pending.
		LaunchAppCommand cmd = new LaunchAppCommand(appId, launchParams, callback);
		this.processor.addCommand(cmd);
	}

	public void launchWebApp(HashMap<String, String> launchParams, ICommandCallback<Boolean> callback) {
		Logger.v(TAG, "Invoking CommandLaunchWebApp ...");
		LaunchWebAppCommand cmd = new LaunchWebAppCommand(appId, launchParams, callback);
		this.processor.addCommand(cmd);
	}

	public void isWebAppRunning(final ICommandCallback<Boolean> callback)
	{
		// Queries the shared webapplication endpoint rather than the app-specific URL; only
		// RUNNING maps to true.
		requestAppState(getWebAppUrl(), new ICommandCallback<AppState.Status>() {

			@Override
			public void onSuccess(AppState.Status state) {
				if (AppState.Status.RUNNING == state) {
					callback.onSuccess(true);
					return;
				}

				callback.onSuccess(false);
			}

			@Override
			public void onFailure(BelsarioError error) {
				callback.onFailure(error);
			}
		});
	}
	
	public void isAppRunning(final ICommandCallback<Boolean> callback)
	{
		requestAppState(getAppUrl(appId), new ICommandCallback<AppState.Status>() {

			@Override
			public void onSuccess(AppState.Status state) {
				// STOPPED and NOT_AVAILABLE both map to false, so callers cannot tell a stopped
				// app from an absent one.
				if (AppState.Status.RUNNING == state) {
					callback.onSuccess(true);
					return;
				}

				callback.onSuccess(false);
			}

			@Override
			public void onFailure(BelsarioError error) {
				callback.onFailure(error);
			}
		});
	}

	// ------------------------------------------------------------------------
	// Command definitions
	// ------------------------------------------------------------------------

	private class LaunchAppStoreCommand extends Command<Boolean>
	{
		String url;
		
		LaunchAppStoreCommand(String launchAppStoreURL)
		{
			url = launchAppStoreURL;
		}
		
		@Override
		protected void action(final ICommandCallback<Boolean> aCallback) {
			
			// Success is decided from the response body, not from the status code.
			AsyncHttp.getInstance().put(url, new AsyncHttpResponseHandler() {
	            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	            	String response = new String(responseBody);
	            	Logger.v(LOG_TAG, "Got response for PUT on URL = " + url + " response = " + response);

	            	JSONObject jsonResp = null;
	            	// A parse failure is not fatal: jsonResp stays null and the plain-text branch
	            	// below is used.
	            	try {
						jsonResp = new JSONObject(response);
					} catch (JSONException e) {
						Logger.v(LOG_TAG, "Unable to coerce response to JSONObject");
					}
	            	try {
	            		// Non-JSON body: launched is true when the text contains true in any case,
	            		// so True gives true and done gives false.
	            		if (jsonResp == null)
	            		{
	            			// Not JSON - just parse text for true
	            			boolean launched = response.toLowerCase().contains("true");
	            			Logger.v(LOG_TAG, "App Store launched: " + launched);
	            			aCallback.onSuccess(launched);
	            		}
	            		else
	            		{
		            		// An ok value equal to true ignoring case reports true; any other ok
		            		// value or a missing ok key reports false, not a failure.
		            		if (jsonResp.has("ok")) {
			            		Logger.v(LOG_TAG, "Found key=ok in response");
			            		String isAppStoreLaunched = jsonResp.getString("ok");
			            		if (isAppStoreLaunched.equalsIgnoreCase("true")) {
			                		Logger.v(LOG_TAG, "App Store launched: ok=true in response");
			            			aCallback.onSuccess(true);
			            		} else {
			                		Logger.v(LOG_TAG, "App Store launched: ok=false in response");
			            			aCallback.onSuccess(false);
			            		}
			            				
		            		} else {
		            			aCallback.onSuccess(false);
		            		}
	            		}
	            	} catch (Exception e) {
	            		// Any exception while evaluating the body is reported as a GENERIC_ERROR
	            		// failure.
	            		Logger.v(LOG_TAG, "Got JSON error in parsing response=" + response);
	            		aCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Error parsing MSF launch app store JSON response"));
	            	}
	            }

	            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

	            	Logger.v(LOG_TAG, "Got failure on LaunchAppStore command");
	            	// Unlike requestAppState, a 404 here gets no special case: every HTTP failure
	            	// is reported through onFailure.
	            	aCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", (error != null) ? error.getLocalizedMessage() : "Unknown MSF error launching app store"));
	            }
			});
		}
	}
}
