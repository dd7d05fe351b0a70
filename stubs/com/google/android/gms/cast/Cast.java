// Stand-in for Google Play services Cast's com.google.android.gms.cast.Cast (play-services-cast,
// served by no registry here). There is no Cast transport behind it: joining or launching a
// receiver app and sending a message report a failed Status through the result callback, on the
// main thread, and opening or closing a message channel throws IOException.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {

    /**
     * Status code of a call that could not reach a Cast device.
     */
    private static final int STATUS_NO_DEVICE = 7;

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

    public static final class CastApi {

        private CastApi() {
        }

        public static PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId) {
            return post(connectionFailure(noDevice(client, "join " + applicationId)));
        }

        public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, LaunchOptions launchOptions) {
            return post(connectionFailure(noDevice(client, "launch " + applicationId + " with " + launchOptions)));
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            throw new IOException(noDevice(client, "open " + namespace));
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            throw new IOException(noDevice(client, "close " + namespace));
        }

        public static PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return post(new Status(STATUS_NO_DEVICE, noDevice(client, "send on " + namespace)));
        }
    }

    private static String noDevice(GoogleApiClient client, String request) {
        return (null != client && client.isConnected())
                ? "Cannot " + request + ": no Cast device is reachable"
                : "Cannot " + request + ": GoogleApiClient is not connected";
    }

    private static ApplicationConnectionResult connectionFailure(final String message) {
        return new ApplicationConnectionResult() {
            @Override
            public Status getStatus() {
                return new Status(STATUS_NO_DEVICE, message);
            }

            @Override
            public ApplicationMetadata getApplicationMetadata() {
                return null;
            }

            @Override
            public String getSessionId() {
                return null;
            }

            @Override
            public String getApplicationStatus() {
                return null;
            }

            @Override
            public boolean getWasLaunched() {
                return false;
            }
        };
    }

    /**
     * The result, handed to the callback set on it on the main thread.
     */
    private static <R> PendingResult<R> post(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}
