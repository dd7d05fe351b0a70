/*
 * Reports through the callback whether this device is paired with a Smartcast screen. The answer
 * is false when no auth code is stored for the service instance; otherwise it comes from a GET to
 * /pairing/status that carries the code in the AUTH header. The stored code is the one
 * ConfirmPairingCommand saves, and AppLaunchCommand sends the same header. Any JSON object reply
 * with status 200 counts as paired whatever its content, a 403 failure counts as not paired, and
 * other failures go to onFailure with the error's message.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * @className: CheckPairingCommand
 *
 * Checks with the Smartcast service to see if pairing has been set up.
 *
 */
public class CheckPairingCommand extends SmartcastBaseCommand<Boolean> {

    // CONSTRUCTOR

    public CheckPairingCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String smartCastPort) {
        super(screenDeviceConfig, serviceInstance, smartCastPort);
    }

    @Override
    protected void action(final ICommandCallback<Boolean> commandCallback) {

        // Checked before the storage lookup, so bad arguments are reported as an error rather than
        // as not paired.
        if (hasInvalidArgs()) {
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        // Check for stored auth code
        String smartcastAuthCode = null;
        if ((null != serviceInstance)
                && (null != serviceInstance.mBelsarioUniqueID)) {
            smartcastAuthCode = BelsarioStorage.getSmartcastAuthCode(serviceInstance.mBelsarioUniqueID);
        }

        // No request is sent in this case, so an unreachable screen still yields false here rather
        // than a failure.
        if (null == smartcastAuthCode) {
            // If we do not have an auth code assume we have not been paired
            commandCallback.onSuccess(false);
            return;
        }

        final String pairingStatusURL = getControlURLBase() + "/pairing/status";
        Logger.v(LOG_TAG, "Pairing status URL = " + pairingStatusURL);

        Map<String,String> requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "*/*");
        // The stored code goes in the AUTH header, as in AppLaunchCommand; the GET carries no
        // body.
        requestHeaders.put("AUTH", smartcastAuthCode);

        AsyncHttp.getInstance().get(pairingStatusURL, requestHeaders, new AsyncJSONHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // The body is not parsed: status 200 alone means paired, and any other success
                // status yields false.
                if (statusCode == 200) {
                    commandCallback.onSuccess(true);
                    return;
                }
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                // Array and text replies count as not paired rather than as failures.
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                commandCallback.onSuccess(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject jsonObject) {
                if (statusCode == 403) {
                    // A 403 reply counts as not paired rather than as an error
                    commandCallback.onSuccess(false);
                    return;
                }
                // The status is logged here because the BelsarioError passed to the caller carries
                // only the message.
                Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and JSONObject");
                // This fixed text is used only when the handler receives no Throwable.
                String errorString = "SmartCast pairing status error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray jsonArray) {
                // Handled the same way as the JSON object case; the three failure handlers differ
                // only in what they log.
                if (statusCode == 403) {
                    // A 403 reply counts as not paired rather than as an error
                    commandCallback.onSuccess(false);
                    return;
                }
                Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and JSONArray");
                String errorString = "SmartCast pairing status error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable error) {
                if (statusCode == 403) {
                    // A 403 reply counts as not paired rather than as an error
                    commandCallback.onSuccess(false);
                    return;
                }
                // Only this variant also logs the raw response text.
                Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and responseString = " + s);
                String errorString = "SmartCast pairing status error";
                if (null != error) {
                    errorString = error.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }
        }, true);

    }

}
