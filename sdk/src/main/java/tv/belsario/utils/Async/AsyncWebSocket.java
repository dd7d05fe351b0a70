// WebSocket client of the device controllers (webOS, Samsung MSF), on OkHttp. Listener calls
// reach the main thread in the order the socket produced them.
package tv.belsario.utils.Async;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Logger;

/**
 * Each instance holds one URI, listener and header set; connect() builds a fresh OkHttp client and
 * socket from them, and every callback is posted through AsyncManager.runOnUI.
 */
public class AsyncWebSocket {

    private static final String LOG_TAG = AsyncWebSocket.class.getSimpleName();

    /**
     * Every method here is invoked on the main thread.
     */
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        /**
         * The code and reason come from onClosed, after the close handshake has completed.
         */
        void onDisconnect(int code, String reason);

        /**
         * Reports both setup failures in connect() and failures of the socket, with the
         * WEB_SOCKET_ERROR code.
         */
        void onError(BelsarioError error);
    }

    private final URI mURI;
    private final Listener mListener;
    private final Map<String, String> mExtraHeaders;
    /**
     * Null means OkHttp's default certificate handling.
     */
    private TrustManager[] mTrustManagers;
    /**
     * Null until connect() gets past setup; send() drops messages while it is null.
     */
    private WebSocket mWebSocket;

    public AsyncWebSocket(URI uri, Listener listener, @Nullable Map<String, String> extraHeaders) {
        mURI = uri;
        mListener = listener;
        // A null map means no extra request headers.
        mExtraHeaders = extraHeaders;
    }

    /**
     * Trust managers that decide which server certificates a wss:// connection accepts. Like a
     * plain SSL socket, such a connection does not check the host name (TVs serve self-signed
     * certificates that do not name their address). Set before connect().
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        mTrustManagers = trustManagers;
    }

    public void connect() {
        // Any step in the try block can throw (no TLS provider, an array without an
        // X509TrustManager, a URL OkHttp rejects); each ends connect() with onError and no socket.
        OkHttpClient client;
        Request.Builder request;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (null != mTrustManagers) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No key managers and the default random source, so only the given trust managers
                // take part.
                sslContext.init(null, mTrustManagers, null);
                // OkHttp needs the X509TrustManager next to the socket factory; x509TrustManager
                // picks it from the array.
                builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager(mTrustManagers))
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        });
            }
            client = builder.build();
            request = new Request.Builder().url(mURI.toString());
            if (null != mExtraHeaders) {
                for (Map.Entry<String, String> header : mExtraHeaders.entrySet()) {
                    // header() replaces any earlier value under the same name.
                    request.header(header.getKey(), header.getValue());
                }
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Cannot connect to " + mURI + ": " + e);
            notifyError(e);
            return;
        }

        // newWebSocket returns at once and connects in the background; the listener methods run on
        // OkHttp's threads, so each one posts to the main thread.
        mWebSocket = client.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnect();
                    }
                });
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull final String text) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onMessage(text);
                    }
                });
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
                // Converted on the socket thread so the posted task carries a plain byte array.
                final byte[] data = bytes.toByteArray();
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onMessage(data);
                    }
                });
            }

            // onDisconnect is not sent here but from onClosed, once both sides have closed.
            @Override
            public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                // Answer the server's close frame so the socket can finish closing.
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(@NonNull WebSocket webSocket, final int code, @NonNull final String reason) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDisconnect(code, reason);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
                // Logged on the socket thread; the listener hears of it only through notifyError.
                Logger.w(LOG_TAG, "WebSocket " + mURI + " failed: " + t);
                notifyError(t);
            }
        });
    }

    /** Queues a text message; it is sent once the socket is open. Ignored before connect(). */
    public void send(String message) {
        if (null != mWebSocket) {
            mWebSocket.send(message);
        }
    }

    private void notifyError(Throwable t) {
        // The message is t.toString(), the exception's class name followed by its message, if it
        // has one.
        final BelsarioError error = BelsarioError.newError("WEB_SOCKET_ERROR", t.toString());
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                mListener.onError(error);
            }
        });
    }

    /**
     * The first X509TrustManager in array order is used.
     */
    private static X509TrustManager x509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        // Thrown inside connect()'s try block, so it reaches the listener as onError.
        throw new IllegalArgumentException("No X509TrustManager among the trust managers");
    }
}
