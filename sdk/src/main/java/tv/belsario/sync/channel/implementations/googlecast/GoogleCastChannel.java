// The sync channel of GCCustomChannelClient: the sync protocol's JSON messages carried on a Cast
// custom namespace of the session GoogleCastFacade holds, to and from the host's Cast receiver.
package tv.belsario.sync.channel.implementations.googlecast;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Carries sync messages as text on a Cast custom namespace. It also listens to the client's
 * connection callbacks, so that a suspended Cast session is reported to the caller as a
 * disconnection.
 */
public class GoogleCastChannel extends BaseChannel implements Cast.MessageReceivedCallback, GoogleApiClient.ConnectionCallbacks {

    private static final String LOG_TAG = "GoogleCastChannel";

    /**
     * Connect and disconnect both use this one string, so disconnect removes exactly the receive
     * callback that connect set.
     */
    static final String NAMESPACE = "urn:x-cast:tv.belsario.sync";

    /**
     * Non-null only between a successful connect and disconnect; send, onMessageReceived and
     * onConnectionSuspended test it to tell whether the channel is open.
     */
    private GoogleApiClient mGoogleApiClient;

    private IChannelProvider.IChannelStatusCallback mCallback;

    public GoogleCastChannel(@NonNull String channelID) {
        super(channelID);
    }

    @Override
    public void connect(@NonNull IChannelProvider.IChannelStatusCallback callback) {
        // No Cast session is opened here. The channel reuses the client the facade holds, so
        // setGoogleApiClient must already have been given a connected client; otherwise failure is
        // reported at once and nothing is stored.
        GoogleApiClient client = GoogleCastFacade.getInstance().getGoogleApiClient();
        if (null == client || !client.isConnected()) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
            return;
        }
        try {
            Cast.CastApi.setMessageReceivedCallbacks(client, NAMESPACE, this);
        } catch (IOException e) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Cannot open " + NAMESPACE + ": " + e));
            return;
        }
        // Set only after the receive callback was registered, so a failed connect leaves the
        // channel closed and send keeps failing.
        mGoogleApiClient = client;
        mCallback = callback;
        client.registerConnectionCallbacks(this);
        // Success is reported synchronously, before connect returns.
        callback.onConnectionSuccess();
    }

    @Override
    public void send(@NonNull SyncMessage message, final ICommandCallback callback) {
        if (null == mGoogleApiClient) {
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Channel " + getChannelID() + " is not connected"));
            }
            return;
        }
        // The result arrives asynchronously from Cast: onSuccess(true), or COMMAND_FAILED carrying
        // Cast's status message.
        Cast.CastApi.sendMessage(mGoogleApiClient, NAMESPACE, message.toJSON().toString())
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (null == callback) {
                            return;
                        }
                        if (status.isSuccess()) {
                            callback.onSuccess(true);
                        } else {
                            callback.onFailure(BelsarioError.newError("COMMAND_FAILED", status.getStatusMessage()));
                        }
                    }
                });
    }

    @Override
    public void disconnect() {
        GoogleApiClient client = mGoogleApiClient;
        // Cleared before teardown so that callbacks arriving meanwhile see a closed channel; a
        // second disconnect finds null and does nothing.
        mGoogleApiClient = null;
        if (null != client) {
            client.unregisterConnectionCallbacks(this);
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(client, NAMESPACE);
            } catch (IOException e) {
                Logger.w(LOG_TAG, "Cannot close " + NAMESPACE + ": " + e);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    /**
     * The Cast session ended: the channel is gone.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Only an open channel reports. disconnect() runs first and leaves mCallback as connect
        // stored it, so the caller is told once and later suspensions are ignored.
        if (null != mGoogleApiClient) {
            disconnect();
            mCallback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Cast session ended (" + cause + ")"));
        }
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // Text arriving after disconnect is dropped; onText parses it and emits it.
        if (null != mGoogleApiClient) {
            onText(message);
        }
    }
}
