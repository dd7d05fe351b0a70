/*
 * Sends one remote-control key at a time to a TV over a web socket as a small text message.
 * sendKey records the key, its callback and the SEND_KEY state, and connect2 then does one of
 * three things: it sends at once on an open socket, waits while a socket is connecting, or opens a
 * new socket whose onConnect sends the pending key. After sending, the callback gets true. A
 * disconnect or error reports failure instead, and either way the state returns to NONE so that
 * later socket events stay silent. getSocketUri turns wss into ws and port 3001 into 3000, or adds
 * port 3000 after the first IPv4 address when neither port appears.
 */
package tv.belsario.model.controllers.services.webos;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WebOsKeySender {

    public static final String TAG = "b";

    private static final String ENTER_KEY = "ENTER";

    static final String DASH_KEY = "DASH";

    private String url;
    /**
     * connecting is set just before socket.connect() and cleared by onConnect, onDisconnect or
     * onError; connected is true only between onConnect and the next disconnect or error.
     */
    private boolean connected = false;
    private boolean connecting = false;
    private AsyncWebSocket socket;
    private ICommandCallback<Boolean> callback;
    /**
     * SEND_KEY while a key waits for a connection; reset() sets NONE after success or failure,
     * which makes later socket events report nothing.
     */
    private CommandState state;

    /**
     * Written by sendKey and read by sendPendingKey; reset() leaves it in place.
     */
    private String pendingKey;
    /**
     * Matches a dotted IPv4 address whose four parts each range from 0 to 255.
     */
    private static String IP_ADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    public WebOsKeySender(String url) {
        this.url = url;
    }

    /**
     * Keeps url, socket and pendingKey, so the open socket is reused for the next key.
     */
    private void reset() {
        state = CommandState.NONE;
        callback = null;
    }

    /**
     * When already connected, the key is sent at once. While a socket is still connecting, the key
     * is sent from its onConnect. Otherwise a new socket is opened and the key is sent from onConnect.
     */
    private void connect2() {
        if (connected) {
            sendPendingKey();
        } else if (connecting) {
            Logger.v(TAG, "WebSocket connection in progress, key will be sent on connect");
        } else {
            // getSocketUri rewrites url on each call; once it is rewritten, later calls here and
            // in the listener give the same URI.
            Logger.v(TAG, "WebSocket address = " + (getSocketUri()));
            socket = new AsyncWebSocket(getSocketUri(), new AsyncWebSocket.Listener() {
                @Override
                public void onConnect() {
                    Logger.v(TAG, "Websocket connection success to " + getSocketUri());
                    // The flags change before the send, so a sendKey made from here on finds
                    // connected true and does not open a second socket.
                    connecting = false;
                    connected = true;
                    sendPendingKey();
                }

                @Override
                public void onMessage(String message) {
                    Logger.v(TAG, "Websocket got message " + message);
                    onMessageReceived(message);
                }

                // Binary frames are ignored.
                @Override
                public void onMessage(byte[] bytes) {

                }

                @Override
                public void onDisconnect(int reason, String message) {
                    Logger.v(TAG, "Websocket disconnection " + getSocketUri() + " code=" + reason + " reason=" + message);
                    // Clearing both flags makes the next sendKey open a new socket; a pending
                    // command is failed.
                    connecting = false;
                    connected = false;
                    reportFailure(BelsarioError.newError("GENERIC_ERROR", "Websocket disconnected: " + message));
                }

                @Override
                public void onError(BelsarioError error) {
                    Logger.v(TAG, "Websocket connection error = " + error.toString());
                    connecting = false;
                    connected = false;
                    reportFailure(error);
                }
            }, null);
            // Set before connect(), so a sendKey made during the handshake waits for onConnect.
            connecting = true;
            socket.connect();
        }
    }

    private void sendPendingKey() {
        if (state == CommandState.NONE) {
            return;
        }

        // Success is reported once the message is handed to the socket; no reply from the TV is
        // awaited.
        if (state == CommandState.SEND_KEY) {
            sendButton(pendingKey);
            if (callback != null) {
                Logger.v(TAG, "Calling success callback");
                callback.onSuccess(true);
            }
            reset();
        }

    }

    private void reportFailure(BelsarioError error) {
        // An idle socket that drops or fails reports nothing.
        if (state == CommandState.NONE) {
            return;
        }
        if (callback != null) {
            callback.onFailure(error);
        }
        reset();
    }

    /**
     * Messages from the TV are only logged and never change state or callbacks.
     */
    private void onMessageReceived(String message) {
        Logger.v(TAG, "onWSMessage : " + message);
    }

    private URI getSocketUri() {
        if (url.contains("3000")) {
            url = url.replace("wss", "ws");
        } else if (url.contains("3001")) {
            url = url.replace("wss", "ws");
            url = url.replace("3001", "3000");
        } else {
            Logger.v(TAG, "URL does not contain web socket port");
            url = applyDefaultPort(url);
        }

        Logger.v(TAG, "Using URL =" + url);

        // URI.create throws IllegalArgumentException when the text is not a valid URI.
        return URI.create(url);
    }

    // Appends the default web socket port (3000) to the first IPv4 address found in the URL.
    public static String applyDefaultPort(String videoURL) {
        Pattern pattern = Pattern.compile(IP_ADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(videoURL);
        if (matcher.find()) {
            String ip = matcher.group();
            Logger.v(TAG, "videoURL=" + videoURL + " ip=" + ip);
            videoURL = videoURL.replaceAll(ip, ip + ":3000");
        }

        // Without a match, the URL comes back unchanged.
        Logger.v(TAG, "Final URL =" + videoURL);
        return videoURL;
    }

    public void sendEnter(ICommandCallback<Boolean> callback) {
        sendKey(ENTER_KEY, callback);
    }

    /**
     * A new key replaces any pending one. The earlier callback is then reported as failed.
     */
    void sendKey(String key, ICommandCallback<Boolean> callback) {
        if (this.callback != null) {
            Logger.w(TAG, "Rewriting an existing command callback --- should not happen!");
            ICommandCallback<Boolean> previousCallback = this.callback;
            this.callback = null;
            // The field is cleared before onFailure, so a callback that calls sendKey again is not
            // failed a second time.
            previousCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Command replaced by a newer command"));
        }
        this.state = CommandState.SEND_KEY;
        this.callback = callback;
        this.pendingKey = key;
        connect2();
    }

    public void sendButton(String key) {
        // The key ENTER gives type:button and name:ENTER on separate lines, ended by a blank line.
        String msg = "type:button\nname:" + key + "\n\n";
        // Needs a socket from connect2; before the first sendKey the field is null.
        socket.send(msg);
        Logger.v(TAG, "Sent message = " + msg);
    }

    private enum CommandState {
        SEND_KEY, NONE
    }

}
