// The sync channel of DefaultSyncClient: a WebSocket to a sync relay, ws(s)://<relay URL>/<channel
// id>, which passes each text message to the other sockets on the same channel id (the TV app).
// The relay's base URL is a setting, setRelayURL (runs and tests point it at the stand-in relay on
// 127.0.0.1); while it is unset, connecting fails.
package tv.belsario.sync.channel.implementations.relay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class RelayChannel extends BaseChannel implements AsyncWebSocket.Listener {

    private static final String LOG_TAG = "RelayChannel";

    private static volatile String sRelayURL;

    private AsyncWebSocket mWebSocket;
    private IChannelProvider.IChannelStatusCallback mCallback;
    private boolean mIsOpen;
    private boolean mIsClosed;

    /**
     * Base URL of the sync relay, e.g. "ws://127.0.0.1:8765"; null unsets it.
     */
    public static void setRelayURL(@Nullable String relayURL) {
        sRelayURL = relayURL;
    }

    public RelayChannel(@NonNull String channelID) {
        super(channelID);
    }

    @Override
    public void connect(@NonNull IChannelProvider.IChannelStatusCallback callback) {
        mCallback = callback;
        String relayURL = sRelayURL;
        if (null == relayURL) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "No sync relay URL is set"));
            return;
        }

        URI uri;
        try {
            uri = URI.create(relayURL + "/" + URLEncoder.encode(getChannelID(), StandardCharsets.UTF_8.name()));
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Bad sync relay URL " + relayURL));
            return;
        }
        Logger.d(LOG_TAG, "Connecting to " + uri);
        mWebSocket = new AsyncWebSocket(uri, this, null);
        mWebSocket.connect();
    }

    @Override
    public void send(@NonNull SyncMessage message, ICommandCallback callback) {
        if (!mIsOpen || mIsClosed) {
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Channel " + getChannelID() + " is not connected"));
            }
            return;
        }
        mWebSocket.send(message.toJSON().toString());
        if (null != callback) {
            callback.onSuccess(true);
        }
    }

    /**
     * AsyncWebSocket cannot close its socket, so the socket is dropped and its events ignored.
     */
    @Override
    public void disconnect() {
        mIsClosed = true;
        mWebSocket = null;
    }

    @Override
    public void onConnect() {
        if (mIsClosed) {
            return;
        }
        mIsOpen = true;
        mCallback.onConnectionSuccess();
    }

    @Override
    public void onMessage(String message) {
        if (!mIsClosed) {
            onText(message);
        }
    }

    @Override
    public void onMessage(byte[] data) {
        if (!mIsClosed) {
            onText(new String(data, StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onDisconnect(int code, String reason) {
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;
        mCallback.onDisconnection(BelsarioError.newError("WEB_SOCKET_ERROR", "Sync relay closed the channel: " + code + " " + reason));
    }

    @Override
    public void onError(BelsarioError error) {
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;
        if (mIsOpen) {
            mCallback.onDisconnection(error);
        } else {
            mCallback.onConnectionFailure(error);
        }
    }
}
