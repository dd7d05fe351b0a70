/*
 * Sends queued WSCommand requests over one WebSocket in FIFO order, with at most one request
 * waiting for its reply at any time. A state machine in process reacts to four events: a command
 * being added, the socket connecting, a reply finishing the current command, and the socket
 * disconnecting. The connection is opened lazily by the first command added while not connected.
 * If that first attempt fails, it is retried once on the fallback URI, and a successful fallback
 * then replaces the preferred URI. Socket callbacks feed events back into the synchronized process
 * and processResponse methods. Trust managers and the metrics listener are only read when a
 * connection is created or fails, so they must be set before the first addCommand.
 */
package tv.belsario.model.controllers.services.common.wsprocessor;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Processes commands sent via WebSocket
 * Queues commands and processes them in order, ensuring only one command
 * is processed at a time
 *
 */
public class WSProcessor {

    // ----------------------------------------------------------------------
    // Constants and Data Members
    // ----------------------------------------------------------------------

    public static final String LOG_TAG = WSProcessor.class.getSimpleName();

    /**
     * isConnected counts both CONNECTED and PROCESSING_COMMAND as connected.
     */
    public enum State {
        CONNECTED, // When connection is established, but not executing a command
        PROCESSING_COMMAND, // When connection is established and processing a command
        NOT_CONNECTED // When the connection is not established
    }

    /**
     * NONE matches no case in process, so passing it only logs the state and the queue.
     */
    public enum Event {
        COMMAND_ADDED, // Command added
        WS_CONNECTED, // WebSocket Connected
        WS_DISCONNECTED, // WebSocket Disconnected
        COMMAND_PROCESSING_COMPLETED, // Command completed
        NONE;
    }

    /**
     * Because this is a copy-on-write list, the loops in printQueue and onError walk a snapshot,
     * and concurrent add, remove or clear calls do not throw ConcurrentModificationException.
     */
    private final List<WSCommand> mCommandQueue;

    /**
     * The command whose reply is awaited; processResponse and onProcessingFailure route to it, and
     * it is null between commands.
     */
    private WSCommand mCurrentCommand;

    private State mState = State.NOT_CONNECTED;

    /**
     * currentUri is the target of the next connect; the fallback can be tried only while
     * fallbackUri is non-null and differs from it.
     */
    private URI currentUri;
    private URI preferredUri;
    private URI fallbackUri;

    /**
     * Null means no socket exists yet; wsConnect creates one only in that case, so disconnect and
     * fallback retry clear it first.
     */
    private AsyncWebSocket mAsyncWebSocket;
    private WebSocketMetricsListener wsMetricsListener;
    private TrustManager[] trustManagers;
    
    /**
     * Set true on onConnect and false only when a disconnect or error is final; while true,
     * wsConnect does nothing.
     */
    private boolean mIsWSConnected = false;

    /**
     * Nothing connects here; the first addCommand starts the connection.
     */
    public WSProcessor(URI preferredUri, URI fallbackUri) {
        mCommandQueue = new CopyOnWriteArrayList<WSCommand>();
        this.preferredUri = preferredUri;
        this.fallbackUri = fallbackUri;
        currentUri = this.preferredUri;
    }

    // ----------------------------------------------------------------------
    // Public Interaction API
    // ----------------------------------------------------------------------

    /**
     * Add a command to be sent over available WebSockets
     * @param command
     */
    public void addCommand(WSCommand command) {

        // Holding the lock across add and process keeps a newly queued command from being lost
        // between a state check and the dequeue in processCommand.
        synchronized (this) {
            Logger.v(LOG_TAG, "Add command - " + command);
            mCommandQueue.add(command);
            process(Event.COMMAND_ADDED);
        }

    }

    /**
     * Clears all the commands in the queue
     */
    public void flush() {
        // Queued commands are dropped without their callbacks being invoked; onError fails them
        // itself before calling this.
        mCommandQueue.clear();
    }

    // ----------------------------------------------------------------------
    // Main State Machine Methods
    // ----------------------------------------------------------------------

    @VisibleForTesting
    public synchronized void process(Event e) {

        Logger.v(LOG_TAG, "Process event = " + e + ", current state = " + mState);

        printQueue();

        switch (e) {
        case COMMAND_ADDED:
            // While not connected, the command simply waits in the queue; WS_CONNECTED sends it
            // once the socket opens.
            if (mState == State.NOT_CONNECTED) {
                // Connect to web socket
                wsConnect();
            } else if (mState == State.CONNECTED) {
                // We are connected now, send the command over the web socket
                processCommand();
            } else if (mState == State.PROCESSING_COMMAND) {
                // do nothing
            }
            break;
        case WS_CONNECTED:
            mState = State.CONNECTED;
            // This is an identity comparison. With preferred A and fallback B: A fails, currentUri
            // becomes B, B connects, so preferred becomes B, fallback becomes null, and later
            // reconnects go straight to B.
            if (currentUri == fallbackUri) {
                // Set preferred to fallbackUri since the connection to preferredUri failed
                preferredUri = fallbackUri;
            }
            // Reset fallbackUri to null so that if this connection is broken then it will retry with preferred
            fallbackUri = null;
            // A command cut off by a previous connection is forgotten here, so the next command
            // taken from the queue becomes current.
            resetCurrentCommand();
            processCommand();
            break;
        case COMMAND_PROCESSING_COMPLETED:
            mState = State.CONNECTED;
            resetCurrentCommand();
            // Proceed with adding more commands
            processCommand();
            break;
        // Queued commands stay queued; the next addCommand reconnects, and clearing
        // mAsyncWebSocket lets wsConnect build a new socket.
        case WS_DISCONNECTED:
            mState = State.NOT_CONNECTED;
            resetCurrentCommand();
            currentUri = preferredUri;
            mAsyncWebSocket = null;
            break;
        }
    }

    @VisibleForTesting
    public synchronized void setCurrentCommand(WSCommand command) {
        mCurrentCommand = command;
    }

    private synchronized WSCommand getCurrentCommand() {
        return mCurrentCommand;
    }

    private synchronized void resetCurrentCommand() {
        mCurrentCommand = null;
    }

    /**
     * It is not synchronized itself, but every caller in this class is process, which holds the
     * lock. When mAsyncWebSocket is null the request is not sent, yet the state still becomes
     * PROCESSING_COMMAND.
     */
    @VisibleForTesting
    public void processCommand() {

        if (mCommandQueue.size() > 0) {

            // Removing index 0 keeps FIFO order.
            setCurrentCommand(mCommandQueue.remove(0));

            // Set the state
            mState = State.PROCESSING_COMMAND;

            // Create the json and send it using json
            JSONObject request = getCurrentCommand().getRequest();
            String req = request.toString();

            Logger.v(LOG_TAG, "Sending JSON request = " + req);
            if(null != mAsyncWebSocket) {
                mAsyncWebSocket.send(req);
            }

        }
    }

    /**
     * IGNORE leaves the state at PROCESSING_COMMAND, so the same command receives the next message
     * too; SUCCESS or FAILURE moves on to the next command.
     */
    @VisibleForTesting
    public synchronized void processResponse(String msg) {
        Logger.v(LOG_TAG, "ProcessResponse [" + mState + "]: " + msg);

        if (mState == State.PROCESSING_COMMAND) {
            // Parse the JSON and send it back to the command
            try {
                JSONObject jo = new JSONObject(msg);
                WSCommand.WSCommandResponse responseType = getCurrentCommand().handleJSONResponse(jo);
                if(responseType == WSCommand.WSCommandResponse.SUCCESS || responseType == WSCommand.WSCommandResponse.FAILURE){
                    process(Event.COMMAND_PROCESSING_COMPLETED);
                }

            } catch (JSONException e) {

                Logger.e(LOG_TAG, "ProcessResponse: Got JSONException = ", e);

                // Call the failure
                String errorMsg = null != e ? e.getLocalizedMessage() : "null exception";
                // The current command fails and the queue moves on to the next command.
                onProcessingFailure(BelsarioError.newError("GENERIC_ERROR", errorMsg));
                // After a malformed reply, the current command is failed and the queue moves on,
                // just as after a parsed reply.
                process(Event.COMMAND_PROCESSING_COMPLETED);

            }

        } else {
            // Messages that arrive in CONNECTED or NOT_CONNECTED have no command to receive them
            // and are dropped.
            Logger.v(LOG_TAG, "Got a response when no command is processing - " + msg);
        }
    }

    /**
     * Only the current command is failed; WSCommand ignores a second result for a command that
     * already finished.
     */
    @VisibleForTesting
    public synchronized void onProcessingFailure(BelsarioError error) {

        if (mCurrentCommand != null) {
            Logger.v(LOG_TAG, "Calling command failure");
            mCurrentCommand.onCommandFailure(error);
        }
    }

    // ----------------------------------------------------------------------
    // WebSocket Connection Methods
    // ----------------------------------------------------------------------

    private void wsConnect() {
        // Do not attempt if already connected
        if(mIsWSConnected){
            return;
        }

        if (null == currentUri) {
            Logger.w(LOG_TAG, "currentUri is null, cannot connect to WebSocket");
            return;
        }

        Logger.v(LOG_TAG, "Connecting to WebSocket address = " + currentUri + " mAsyncWebSocket = " + mAsyncWebSocket);

        if(null == mAsyncWebSocket) {
            // These listener callbacks reach process and processResponse, which synchronize on
            // this, so socket events are serialized with addCommand.
            mAsyncWebSocket = new AsyncWebSocket(currentUri, new AsyncWebSocket.Listener() {

                @Override
                public void onConnect() {
                    Logger.v(LOG_TAG, "Websocket connection success to " + currentUri);
                    mIsWSConnected = true;
                    process(Event.WS_CONNECTED);
                }

                @Override
                public void onMessage(String message) {
                    Logger.v(LOG_TAG, "Websocket got message " + message);
                    onWSMessage(message);
                }

                @Override
                public void onMessage(byte[] data) {
                    // Do nothing
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    Logger.v(LOG_TAG, "Websocket disconnection " + currentUri + " code=" + code + " reason=" + reason);
                    String failureReason = null != reason ? reason : "unknown disconnection";
                    sendConnectionFailureMetrics(failureReason);

                    // A true result means a new connection to the fallback URI has already been
                    // started, so this failure is not yet final.
                    if (retryWSConnectWithFallbackUri()) {
                        // retry WS Connect with fallbackUri, do nothing right now
                        return;
                    }
                    // Unlike onError, a disconnect fails only the current command and keeps the
                    // rest queued for the next connection.
                    mIsWSConnected = false;
                    onProcessingFailure(BelsarioError.newError("GENERIC_ERROR", "Websocket disconnected"));
                    process(Event.WS_DISCONNECTED);
                }

                @Override
                public void onError(BelsarioError error) {
                    Logger.v(LOG_TAG, "Websocket connection error = " + error.toString());
                    String failureReason = null != error ? error.getLocalizedMessage() : "unknown error";
                    sendConnectionFailureMetrics(failureReason);

                    if (retryWSConnectWithFallbackUri()) {
                        // retry WS Connect with fallbackUri, do nothing right now
                        return;
                    }
                    // On an error, the current command and every queued command fail with the same
                    // error, and the queue is emptied before the state is reset.
                    mIsWSConnected = false;
                    onProcessingFailure(error);
                    // The commands queued for this socket fail with it
                    for (WSCommand command : mCommandQueue) {
                        command.onCommandFailure(error);
                    }
                    flush();
                    process(Event.WS_DISCONNECTED);
                }

            }, null);
            // Trust managers are applied only for a wss scheme, and only when the socket is
            // created, so a later setTrustManagers call does not affect an existing socket.
            if (isCurrentUriSecure()) {
                mAsyncWebSocket.setTrustManagers(trustManagers);
            }
            mAsyncWebSocket.connect();
        } else {
            Logger.w(LOG_TAG, "Ignoring duplicate call to open websocket!");
        }
    }

    @VisibleForTesting
    public boolean retryWSConnectWithFallbackUri() {
        // The fallback is used at most once: after a successful connect it is null, and after
        // switching it equals currentUri, so both checks stop another retry.
        if (null != fallbackUri && fallbackUri != currentUri) {
            Logger.v(LOG_TAG, "Retrying with fallback uri = " + fallbackUri);
            currentUri = fallbackUri;
            mAsyncWebSocket = null;
            wsConnect();
            return true;
        } else {
            return false;
        }
    }

    // API with handlers
    private void onWSMessage(String msg) {

        // Process the request
        processResponse(msg);

    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    private void sendConnectionFailureMetrics(String reason) {
        // The state is still NOT_CONNECTED only before the first successful connect, since the
        // failure callbacks send metrics before WS_DISCONNECTED is processed; drops of a
        // connection that was already open are not reported.
        if (null != wsMetricsListener && mState == State.NOT_CONNECTED) {
            // Only connection failures before a connection is established are reported
            MetricsProperties metricsProperties = new MetricsProperties();
            String failureValue = isCurrentUriSecure() ? "WSS_CONNECTION_FAILURE" : "WS_CONNECTION_FAILURE";
            metricsProperties.put(MetricsProperties.Key.FAILURE_VALUE, failureValue);
            metricsProperties.put(MetricsProperties.Key.FAILURE_REASON, reason);
            wsMetricsListener.onWebSocketConnectionFailure(metricsProperties);
        }
    }

    private boolean isCurrentUriSecure() {
        String currentUriScheme = null != currentUri ? currentUri.getScheme() : null;
        // The comparison ignores case, so both wss and WSS count as secure; a URI with no scheme
        // is not secure.
        return null != currentUriScheme && currentUriScheme.equalsIgnoreCase("wss");
    }

    public void setListener(@NonNull WebSocketMetricsListener wsMetricsListener) {
        this.wsMetricsListener = wsMetricsListener;
    }

    @VisibleForTesting
    public List<WSCommand> getCommandQueue() {
        return mCommandQueue;
    }

    @VisibleForTesting
    public void setState(State state) {
        mState = state;
    }

    @VisibleForTesting
    public State getState() {
        return mState;
    }

    @VisibleForTesting
    public URI getCurrentUri() {
        return currentUri;
    }

    @VisibleForTesting
    public URI getPreferredUri() {
        return preferredUri;
    }

    @VisibleForTesting
    public URI getFallbackUri() {
        return fallbackUri;
    }

    @VisibleForTesting
    public AsyncWebSocket getAsyncWebSocket() {
        return mAsyncWebSocket;
    }

    @VisibleForTesting
    public void setAsyncWebSocket(AsyncWebSocket asyncWebSocket) {
        mAsyncWebSocket = asyncWebSocket;
    }

    //
    // Debug methods
    //
    private void printQueue() {

        StringBuilder sb = new StringBuilder();

        for (WSCommand cmd : mCommandQueue) {

            // Null entries are skipped, so they leave no trace in the logged queue.
            if (null != cmd) {
                sb.append(cmd.getClass().getSimpleName())
                        .append("  ");
            }

        }

        Logger.v(LOG_TAG, "CommandQueue = [" + sb.toString() + "]");

    }

    public boolean isConnected(){
        return mState != State.NOT_CONNECTED; //returns true if web socket is in connected state and processes command in queue
    }
}
