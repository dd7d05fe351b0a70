/*
 * Launches an app on a Smartcast screen by sending a PUT with a JSON body to /app/launch on the
 * base URL built by SmartcastBaseCommand, and reports through the callback whether the screen
 * accepted it. The AUTH header carries the auth code that ConfirmPairingCommand stores under the
 * service instance's mBelsarioUniqueID, so pairing normally has to finish first. When
 * shouldUseAuthCode is false and no code is stored, a fixed value is sent instead. The body nests
 * NAME_SPACE, APP_ID and MESSAGE, all taken from the screen config, under a VALUE key. Transport
 * and HTTP failures reach onFailure; a reply that is not a status-200 JSON object with a
 * successful result yields onSuccess(false).
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.smartcast.SmartcastResponseParser;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * @className: AppLaunchCommand
 * 
 */
public class AppLaunchCommand extends SmartcastBaseCommand<Boolean> {
   
    // PUBLIC ACCESSORS

    public String appLaunchQueryParams = "";
    /**
     * When true, a missing stored auth code fails the command with GENERIC_ERROR. When false, the
     * fixed value in action is sent instead. The constructor always overwrites this default.
     */
    private Boolean shouldUseAuthCode = true;


    // CONSTRUCTOR

    public AppLaunchCommand(ScreenDeviceConfig theScreenDeviceConfig, ServiceInstance theServiceInstance, String smartCastPort, Boolean shouldUseAuthCode) {
        // The base URL is built inside super, before shouldUseAuthCode is assigned; the URL does
        // not depend on this flag.
        super(theScreenDeviceConfig, theServiceInstance, smartCastPort);
        this.shouldUseAuthCode = shouldUseAuthCode;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> commandCallback) {
        
        // Repeated here because the constructor only blanks the base URL on bad args; without this
        // check the request URL would be just "/app/launch".
        if (hasInvalidArgs()) {
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        String mAppId = null;
        if ((null != serviceInstance)
                && (null != serviceInstance.mBelsarioUniqueID)) {
            mAppId = BelsarioStorage.getSmartcastAuthCode(serviceInstance.mBelsarioUniqueID);
        }

        // Null means that no code is stored for this screen, or that serviceInstance has no unique
        // ID to look one up.
        if (null == mAppId) {
            if (shouldUseAuthCode) {
                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No auth code"));
                return;
            } else {
                // No stored auth code: fall back to a fixed placeholder value
                mAppId = "e3689a4fb";
            }
        }

        Map<String,String> requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "*/*");
        requestHeaders.put("AUTH", mAppId);

        int nameSpace;
        // An empty dial name selects namespace 4. Otherwise the name must be a decimal integer,
        // e.g. "5" gives NAME_SPACE 5; a non-numeric value makes parseInt throw
        // NumberFormatException, which this method does not catch.
        if (TextUtils.isEmpty(screenDeviceConfig.mDialName)) {
            nameSpace = 4;
        } else {
            nameSpace = Integer.parseInt(screenDeviceConfig.mDialName);
        }

        String appID = "15";
        if (!TextUtils.isEmpty(screenDeviceConfig.mAppStoreId)) {
            appID = screenDeviceConfig.mAppStoreId;
        }

        // The package name becomes the MESSAGE field; hasInvalidArgs has already ensured it is
        // non-empty.
        String appURL = screenDeviceConfig.mPackageName;

        String appLaunchURL = getControlURLBase() + "/app/launch";
        // appLaunchQueryParams is a public field that callers set before execution, e.g. "a=1"
        // gives the base plus "/app/launch?a=1". It is appended exactly as given, with no encoding
        // here.
        if (!TextUtils.isEmpty(appLaunchQueryParams)) {
            appLaunchURL = appLaunchURL + "?" + appLaunchQueryParams;
        }

        JSONObject jsonParams;
        try {
            JSONObject mJsonAppObject = new JSONObject();
            mJsonAppObject.put("NAME_SPACE", nameSpace);
            mJsonAppObject.put("APP_ID", appID);
            mJsonAppObject.put("MESSAGE", appURL);

            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("VALUE", mJsonAppObject);

            jsonParams = mJsonObject;

        } catch (JSONException jsonException) {
            commandCallback.onFailure(BelsarioError.newError("JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }

        Logger.v(LOG_TAG, "App launch URL = " + appLaunchURL);
        Logger.v(LOG_TAG, "App launch JSON = " + jsonParams.toString());

        AsyncHttp.getInstance().putJSON(appLaunchURL, requestHeaders, jsonParams, new AsyncJSONHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Logger.v(AppLaunchCommand.this.LOG_TAG, "App launch success with JSON = " + jsonObject.toString());

                // Only a JSON object with status 200 can give true, and
                // SmartcastResponseParser.isResultSuccess decides from the body. Another success
                // status, or a body the parser rejects, falls through to false.
                if (statusCode == 200) {
                    SmartcastResponseParser responseParser = new SmartcastResponseParser();
                    if (responseParser.isResultSuccess(jsonObject)) {
                        commandCallback.onSuccess(true);
                        return;
                    }
                }
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                // Array and plain-text replies are answered with false rather than an error,
                // unlike StartPairingCommand and ConfirmPairingCommand, which fail on them.
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                commandCallback.onSuccess(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject jsonObject) {
                // Each failure handler prefers the error's localized message and falls back to
                // this fixed text when there is no Throwable; the status code and body are not
                // passed on.
                String errorString = "SmartCast app launch error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray jsonArray) {
                String errorString = "SmartCast app launch error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable error) {
                String errorString = "SmartCast app launch error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

        }, true);
    }
}
