// Stand-in for Google Play services Cast's com.google.android.gms.cast.Cast (play-services-cast,
// served by no registry here): the Cast API a GoogleApiClient connects to one Cast device
// (Cast.API with CastOptions), and Cast.CastApi, which launches or joins a receiver app there and
// carries the messages of each namespace between the app and the sender.
// The stand-in's own transport (not the Cast wire protocol): a plain TCP connection to the device's
// address and service port, one JSON object a line, {"namespace": ..., "data": "<message>"} both
// ways. The receiver itself answers the namespace RECEIVER_NAMESPACE: LAUNCH {appId} and GET_STATUS
// with RECEIVER_STATUS {status: {applications: [{appId, sessionId, statusText}]}}, or LAUNCH_ERROR
// {reason}; each answer carries the requestId of its request. Other namespaces belong to the
// running app. Results and messages reach the sender's callbacks on the main thread.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cast {

    /**
     * The namespace the receiver device itself answers on.
     */
    public static final String RECEIVER_NAMESPACE = "urn:x-cast:com.google.cast.receiver";

    /**
     * Status codes: the client is not connected, no app session, the receiver refused.
     */
    private static final int STATUS_NOT_CONNECTED = 7;
    private static final int STATUS_NO_SESSION = 2001;
    private static final int STATUS_REFUSED = 2004;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * The open connection of each connected client.
     */
    private static final Map<GoogleApiClient, Connection> sConnections = new ConcurrentHashMap<>();

    public static final Api<CastOptions> API = new Api<CastOptions>() {
        @Override
        protected void connect(GoogleApiClient client, CastOptions options) throws IOException {
            sConnections.put(client, new Connection(this, client, options.mCastDevice));
        }

        @Override
        protected void disconnect(GoogleApiClient client) {
            Connection connection = sConnections.remove(client);
            if (null != connection) {
                connection.close();
            }
        }
    };

    private Cast() {
    }

    /**
     * Outcome of joining or launching a receiver app.
     */
    public interface ApplicationConnectionResult {

        Status getStatus();

        ApplicationMetadata getApplicationMetadata();

        String getSessionId();

        String getApplicationStatus();

        boolean getWasLaunched();
    }

    /**
     * Receives the messages a receiver app sends on a namespace.
     */
    public interface MessageReceivedCallback {

        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /**
     * Told of the Cast device's events; the stand-in has none to tell.
     */
    public static class Listener {
    }

    /**
     * The options of Cast.API: the device to connect to.
     */
    public static final class CastOptions {

        private final CastDevice mCastDevice;

        private CastOptions(CastDevice castDevice) {
            mCastDevice = castDevice;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice);
        }

        public static final class Builder {

            private final CastDevice mCastDevice;

            private Builder(CastDevice castDevice) {
                mCastDevice = castDevice;
            }

            public CastOptions build() {
                return new CastOptions(mCastDevice);
            }
        }
    }

    public static final class CastApi {

        private CastApi() {
        }

        /**
         * Joins the app when it is the one running on the device.
         */
        public static PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, final String applicationId) {
            return request(client, "GET_STATUS", applicationId, false);
        }

        public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, LaunchOptions launchOptions) {
            return request(client, "LAUNCH", applicationId, true);
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            connectionOf(client).mCallbacks.put(namespace, callbacks);
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            connectionOf(client).mCallbacks.remove(namespace);
        }

        /**
         * Sends the message to the app the client launched or joined.
         */
        public static PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            Connection connection = sConnections.get(client);
            Status status;
            if (null == connection) {
                status = new Status(STATUS_NOT_CONNECTED, "GoogleApiClient is not connected");
            } else if (null == connection.mSessionId) {
                status = new Status(STATUS_NO_SESSION, "No receiver app session to send on " + namespace);
            } else {
                try {
                    connection.send(namespace, message);
                    status = new Status(0, null);
                } catch (IOException e) {
                    status = new Status(STATUS_NOT_CONNECTED, "Cannot send on " + namespace + ": " + e);
                }
            }
            Pending<Status> pending = new Pending<>();
            pending.setResult(status);
            return pending;
        }

        /**
         * Sends a receiver request of the type about applicationId; its answer is the result.
         */
        private static PendingResult<ApplicationConnectionResult> request(GoogleApiClient client, String type, String applicationId, boolean launch) {
            Connection connection = sConnections.get(client);
            Pending<ApplicationConnectionResult> pending = new Pending<>();
            if (null == connection) {
                pending.setResult(connectionResult(new Status(STATUS_NOT_CONNECTED, "GoogleApiClient is not connected"), null, null, false));
                return pending;
            }
            try {
                connection.request(type, applicationId, launch, pending);
            } catch (IOException | JSONException e) {
                pending.setResult(connectionResult(new Status(STATUS_NOT_CONNECTED, "Cannot " + type + " " + applicationId + ": " + e), null, null, false));
            }
            return pending;
        }
    }

    private static Connection connectionOf(GoogleApiClient client) throws IOException {
        Connection connection = sConnections.get(client);
        if (null == connection) {
            throw new IOException("GoogleApiClient is not connected");
        }
        return connection;
    }

    private static ApplicationConnectionResult connectionResult(final Status status, final String sessionId,
                                                                final String applicationStatus, final boolean wasLaunched) {
        return new ApplicationConnectionResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public ApplicationMetadata getApplicationMetadata() {
                return status.isSuccess() ? new ApplicationMetadata() : null;
            }

            @Override
            public String getSessionId() {
                return sessionId;
            }

            @Override
            public String getApplicationStatus() {
                return applicationStatus;
            }

            @Override
            public boolean getWasLaunched() {
                return wasLaunched;
            }
        };
    }

    /**
     * A result handed to its callback on the main thread once both are there.
     */
    private static final class Pending<R> implements PendingResult<R> {

        private R mResult;
        private ResultCallback<? super R> mCallback;

        synchronized void setResult(R result) {
            mResult = result;
            deliver();
        }

        @Override
        public synchronized void setResultCallback(ResultCallback<? super R> callback) {
            mCallback = callback;
            deliver();
        }

        private void deliver() {
            if (null == mResult || null == mCallback) {
                return;
            }
            final R result = mResult;
            final ResultCallback<? super R> callback = mCallback;
            mCallback = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    /**
     * The TCP connection of one client to its device.
     */
    private static final class Connection {

        private final CastDevice mCastDevice;
        private final Socket mSocket;
        private final Writer mWriter;
        private final Map<String, MessageReceivedCallback> mCallbacks = new ConcurrentHashMap<>();
        /**
         * Receiver requests waiting for their answer, by requestId, with the app they are about.
         */
        private final Map<Long, Object[]> mRequests = new ConcurrentHashMap<>();
        private long mRequestId;
        private volatile String mSessionId;

        Connection(final Api<CastOptions> api, final GoogleApiClient client, CastDevice castDevice) throws IOException {
            mCastDevice = castDevice;
            mSocket = new Socket();
            mSocket.connect(new InetSocketAddress(castDevice.getInetAddress(), castDevice.getServicePort()), CONNECT_TIMEOUT_MS);
            OutputStream out = mSocket.getOutputStream();
            mWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (String line = reader.readLine(); null != line; line = reader.readLine()) {
                            receive(new JSONObject(line));
                        }
                    } catch (IOException | JSONException e) {
                        // The device went away or spoke out of turn: the connection ends
                    }
                    close();
                    if (null != sConnections.remove(client)) {
                        api.connectionLost(client);
                    }
                }
            }, "Cast " + castDevice.getFriendlyName());
            thread.setDaemon(true);
            thread.start();
        }

        synchronized void send(String namespace, String message) throws IOException {
            try {
                mWriter.write(new JSONObject().put("namespace", namespace).put("data", message) + "\n");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            mWriter.flush();
        }

        void request(String type, String applicationId, boolean launch, Pending<ApplicationConnectionResult> pending) throws IOException, JSONException {
            long requestId;
            synchronized (this) {
                requestId = ++mRequestId;
            }
            mRequests.put(requestId, new Object[]{applicationId, launch, pending});
            send(RECEIVER_NAMESPACE, new JSONObject().put("type", type).put("requestId", requestId)
                    .put("appId", applicationId).toString());
        }

        @SuppressWarnings("unchecked")
        private void receive(JSONObject envelope) throws JSONException {
            final String namespace = envelope.getString("namespace");
            final String data = envelope.getString("data");
            if (RECEIVER_NAMESPACE.equals(namespace)) {
                JSONObject answer = new JSONObject(data);
                Object[] request = mRequests.remove(answer.optLong("requestId"));
                if (null != request) {
                    ((Pending<ApplicationConnectionResult>) request[2]).setResult(answered(answer, (String) request[0], (Boolean) request[1]));
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MessageReceivedCallback callback = mCallbacks.get(namespace);
                    if (null != callback) {
                        callback.onMessageReceived(mCastDevice, namespace, data);
                    }
                }
            });
        }

        /**
         * The result of a launch or join of applicationId that the receiver answered so.
         */
        private ApplicationConnectionResult answered(JSONObject answer, String applicationId, boolean launch) {
            if ("LAUNCH_ERROR".equals(answer.optString("type"))) {
                return connectionResult(new Status(STATUS_REFUSED, "Launch of " + applicationId + " failed: "
                        + answer.optString("reason")), null, null, false);
            }
            JSONObject status = answer.optJSONObject("status");
            JSONArray applications = null != status ? status.optJSONArray("applications") : null;
            for (int i = 0; null != applications && i < applications.length(); i++) {
                JSONObject application = applications.optJSONObject(i);
                if (applicationId.equals(application.optString("appId"))) {
                    mSessionId = application.optString("sessionId");
                    return connectionResult(new Status(0, null), mSessionId, application.optString("statusText"), launch);
                }
            }
            return connectionResult(new Status(STATUS_REFUSED, applicationId + " is not running"), null, null, false);
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                // Closed already
            }
        }
    }
}
