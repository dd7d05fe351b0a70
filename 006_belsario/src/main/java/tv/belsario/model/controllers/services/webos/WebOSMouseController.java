package tv.belsario.model.controllers.services.webos;

import androidx.annotation.NonNull;

import java.net.URI;

import javax.net.ssl.TrustManager;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WebOSMouseController {

    public static final String LOG_TAG = WebOSMouseController.class.getSimpleName();

    private static final String KEY_ENTER = "ENTER";

    // Supported WebOS mouse keys
    static final String KEY_DASH = "DASH";

    private enum CommandType {
        SEND_KEY, NONE
    };

    // Initialization parameters
    private URI preferredUri;
    private URI fallbackUri;

    // Currently selected uri
    private URI currentUri;

    private AsyncWebSocket mAsyncWebSocket;

    private CommandType mCommandType;


    // Command success callbacks
    private ICommandCallback<Boolean> mCommandCallback;

    // Command key
    private String mKey;
    private boolean mIsConnected;
    private TrustManager[] trustManagers;


    public WebOSMouseController(URI preferredUri, URI fallbackUri) {


        // Save it
        this.preferredUri = preferredUri;
        this.fallbackUri = fallbackUri;

        // reset
        mIsConnected = false;

        // Initialize the current uri
        currentUri = preferredUri;
    }

    private void clearCommand() {
        mCommandType = CommandType.NONE;
        mCommandCallback = null;
    }

    //
    // Connection
    //

    private void wsConnect() {

        // An open socket is reused, so the pending key goes out at once without reconnecting.
        if (mIsConnected) {
            onWSConnect();
        } else {

            // Returns with no callback, so the pending command keeps its callback until the next
            // attempt.
            if (null == currentUri) {
                Logger.w(LOG_TAG, "currentUri is null, cannot connect to WebSocket");
                return;
            }
            Logger.v(LOG_TAG, "Connecting to WebSocket address = " + currentUri);

            mAsyncWebSocket = new AsyncWebSocket(currentUri, new AsyncWebSocket.Listener() {
                @Override
                public void onConnect() {
                    Logger.v(LOG_TAG, "Websocket connection success to " + currentUri);
                    mIsConnected = true;

                    // on successful connection move, override the preferred uri with fallback too
                    // this is to ensure a smooth connect flow next time around
                    if (currentUri == fallbackUri) {
                        preferredUri = fallbackUri;
                    }

                    // The fallback is cleared after any successful connect, so later failures
                    // never retry; they go straight to failure with currentUri reset to
                    // preferredUri.
                    fallbackUri=null;
                    WebOSMouseController.this.onWSConnect();
                }

                @Override
                public void onMessage(String message) {
                    Logger.v(LOG_TAG, "Websocket got message " + message);
                    WebOSMouseController.this.onWSMessage(message);
                }

                @Override
                public void onMessage(byte[] message) {
                    // Binary messages are not used for mouse commands
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    Logger.v(LOG_TAG, "Websocket disconnection " + currentUri + " code=" + code + " reason=" + reason);

                    // handling scenario with reason as null
                    reason = (null == reason) ? "unknown disconnection" : reason;

                    // Report to metrics and insights
                    sendConnectionFailureMetrics(reason);

                    // Try calling connect again with fallback uri only if it's not null
                    // and as long as we have a different non-null uri
                    if (WebOSMouseController.this.retryWSConnectWithFallbackUri()) {
                        return;
                    }

                    // else return with disconnect
                    mIsConnected = false;
                    // Reset currentUri to preferredUri for the next connection
                    currentUri = preferredUri;
                    // Runs after the reset, so the next command starts again from preferredUri.
                    WebOSMouseController.this.onCommandFailure(BelsarioError.newError("GENERIC_ERROR", "Websocket disconnected: " + reason));
                }

                @Override
                public void onError(BelsarioError error) {
                    Logger.v(LOG_TAG, "Websocket connection error = " + String.valueOf(error));
                    // Create a reason (handle null error condition)
                    String reason = (null != error) ? error.getLocalizedMessage() : "unknown error";

                    // Report to metrics and insights
                    sendConnectionFailureMetrics(reason);

                    // Try calling connect again with fallback uri only if it's not null
                    // and as long as we have a different non-null uri
                    if (WebOSMouseController.this.retryWSConnectWithFallbackUri()) {
                        return;
                    }

                    // else return with failure
                    mIsConnected = false;
                    // Reset currentUri to preferredUri for the next connection
                    currentUri = preferredUri;
                    WebOSMouseController.this.onCommandFailure(error);
                }

            }, null);

            // Trust managers apply only to wss addresses, and the socket gets the array set before
            // this connect.
            if(isCurrentUriSecure()) {
                mAsyncWebSocket.setTrustManagers(trustManagers);
            }

            // Open it
            mAsyncWebSocket.connect();
        }

    }

    private void onWSConnect() {
        if (mCommandType == CommandType.NONE) {
            return;
        }

        // Success is reported as soon as the key is handed to the socket. No reply from the TV is
        // awaited, and onWSMessage only logs.
        if (mCommandType == CommandType.SEND_KEY) {
            // Send Key to websocket
            sendWSKeyMessage(mKey);

            // Callback
            if (null != mCommandCallback) {
                Logger.v(LOG_TAG, "Calling success callback");
                mCommandCallback.onSuccess(true);
            }

            // Clear the pending command
            clearCommand();

            return;
        }

    }

    /**
     * Does nothing when no command is pending, so socket errors after a command has completed
     * reach no caller.
     */
    private void onCommandFailure(BelsarioError error) {
        if (mCommandType == CommandType.NONE) {
            return;
        }
        if (null != mCommandCallback) {
            mCommandCallback.onFailure(error);
        }

        // Clear the pending command
        clearCommand();
    }

    /**
     * Retries at most once per connect cycle. After the switch currentUri equals fallbackUri, so a
     * second failure returns false. It also returns false once a connect has succeeded, since
     * fallbackUri is then null.
     */
    private boolean retryWSConnectWithFallbackUri() {
        if ((null != fallbackUri) && (fallbackUri != currentUri)) {
            Logger.v(LOG_TAG, "Retrying with fallback uri = " + fallbackUri);
            currentUri = fallbackUri;
            // The retry builds a new socket for the fallback address; the failed one is not
            // reused.
            mAsyncWebSocket = null;
            wsConnect();
            return true;
        }

        return false;
    }

    //
    // WebSocket Send
    //

    public void sendWSKeyMessage(String key) {
        // Message format
        // For key messages - type and name are the params.
        // Format as key - value pairs separated by newline followed by two consecutive newlines
        String message = "type:button\n" + "name:" + key + "\n\n";

        // So an example message is
        //    type:button
        //    name:DASH
        if (null != mAsyncWebSocket) {
            // With no socket the key is dropped, yet the send is still logged. For ENTER the
            // message is "type:button\nname:ENTER\n\n".
            mAsyncWebSocket.send(message);
        }
        Logger.v(LOG_TAG, "Sent message = " + message);
    }

    ////////////////////////////////////////////////////////////////////
    ////                    Send Enter Command                     /////
    ////////////////////////////////////////////////////////////////////

    public void cmdSendEnter(ICommandCallback<Boolean> callback) {
        // Send key with key value
        cmdSendKey(KEY_ENTER, callback);
    }


    ////////////////////////////////////////////////////////////////////
    ////                    Send Key Command                     /////
    ////////////////////////////////////////////////////////////////////

    void cmdSendKey(String key, ICommandCallback<Boolean> callback) {
        // A leftover pending callback should never be present; log it and keep moving forward.
        if (null != mCommandCallback) {
            // The earlier callback is reported as failed before it is replaced, so its caller
            // still gets a result.
            Logger.w(LOG_TAG, "Rewriting an existing command callback --- should not happen!");
            ICommandCallback<Boolean> previousCallback = mCommandCallback;
            mCommandCallback = null;
            previousCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Command replaced by a newer command"));
        }

        // Initialize
        mCommandType = CommandType.SEND_KEY;
        mCommandCallback = callback;

        // Append key to message
        mKey = key;

        // Trigger connect
        wsConnect();
    }


    //////////////////////////////////////////////////////////////
    ////                    Callback from WS                ///////
    //////////////////////////////////////////////////////////////

    private void onWSMessage(String message) {
        Logger.v(LOG_TAG, "onWSMessage : " + message);
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    //
    // Metrics
    //

    private WebSocketMetricsListener wsMetricsListener;
    /**
     * Called before mIsConnected is cleared. When an established connection drops, the flag is
     * still true and nothing is reported. Only failed connect attempts produce a metric, including
     * the first try before a fallback retry.
     */
    private void sendConnectionFailureMetrics(String reason) {
        // No need to send a websocket connection failure metrics when connected, we do it only
        // when there is a failure or a connection is dropped from before
        if ((null != wsMetricsListener) && (!mIsConnected)) {
            MetricsProperties metricsProperties = new MetricsProperties();
            String failureValue = isCurrentUriSecure() ?
                    "WSS_CONNECTION_FAILURE" : "WS_CONNECTION_FAILURE";
            metricsProperties.put(MetricsProperties.Key.FAILURE_VALUE, failureValue);
            metricsProperties.put(MetricsProperties.Key.FAILURE_REASON, reason);
            wsMetricsListener.onWebSocketConnectionFailure(metricsProperties);
        }
    }

    /**
     * The scheme match ignores case, so "WSS" counts; a null uri or scheme counts as insecure.
     */
    private boolean isCurrentUriSecure() {
        String currentUriScheme = (null != currentUri) ? currentUri.getScheme() : null;
        return (null != currentUriScheme) && (currentUriScheme.equalsIgnoreCase("wss")) ;
    }

    public void setListener(@NonNull WebSocketMetricsListener wsMetricsListener) {
        this.wsMetricsListener = wsMetricsListener;
    }
}
