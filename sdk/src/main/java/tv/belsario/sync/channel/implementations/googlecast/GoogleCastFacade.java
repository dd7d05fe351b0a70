// The SDK's one handle on the Google Cast session: the session's GoogleApiClient and a
// RemoteMediaPlayer on it that loads and controls the receiver's media and passes its status
// updates to the registered listeners.
package tv.belsario.sync.channel.implementations.googlecast;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.utils.Logger;

/**
 * A singleton that is also the status listener of each player it creates, fanning those updates
 * out to the registered listeners.
 */
public class GoogleCastFacade implements RemoteMediaPlayer.OnStatusUpdatedListener {

    private static final String LOG_TAG = "GoogleCastFacade";

    private static GoogleCastFacade sInstance;

    private GoogleApiClient mGoogleApiClient;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * A copy-on-write set, so listeners may register or unregister during onStatusUpdated; adding
     * the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<RemoteMediaPlayer.OnStatusUpdatedListener> mStatusListeners = new CopyOnWriteArraySet<>();

    /**
     * Media commands are sent without waiting; a failed one is only logged.
     */
    private final ResultCallback<Status> mLogFailure = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            if (!status.isSuccess()) {
                Logger.w(LOG_TAG, "Media command failed: " + status.getStatusMessage());
            }
        }
    };

    public static synchronized GoogleCastFacade getInstance() {
        if (null == sInstance) {
            sInstance = new GoogleCastFacade();
        }
        return sInstance;
    }

    /**
     * Takes the Cast session's client (null when the session ends) and opens the media channel on
     * it.
     */
    public void setGoogleApiClient(@Nullable GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
        // The old player is dropped first, so even if the media channel fails to open, no command
        // reaches the previous session's player.
        mRemoteMediaPlayer = null;
        if (null == googleApiClient) {
            return;
        }
        RemoteMediaPlayer player = new RemoteMediaPlayer();
        player.setOnStatusUpdatedListener(this);
        try {
            // The player's receive callbacks on its namespace feed getMediaStatus and
            // onStatusUpdated. Only on success is the player kept, so after a failure isConnected
            // stays false while getGoogleApiClient still returns the client.
            Cast.CastApi.setMessageReceivedCallbacks(googleApiClient, player.getNamespace(), player);
            mRemoteMediaPlayer = player;
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Cannot open the media channel", e);
        }
    }

    @Nullable
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    private boolean isConnected() {
        // Gates every media command: when false, the command is skipped and the caller is not
        // told.
        return null != mGoogleApiClient && mGoogleApiClient.isConnected() && null != mRemoteMediaPlayer;
    }

    @Nullable
    public MediaStatus getMediaStatus() {
        return null != mRemoteMediaPlayer ? mRemoteMediaPlayer.getMediaStatus() : null;
    }

    public boolean isVideoPlaying() {
        MediaStatus status = getMediaStatus();
        // A paused or buffering video counts as playing; idle or unknown states, and a missing
        // status, give false.
        return null != status && (MediaStatus.PLAYER_STATE_PLAYING == status.getPlayerState()
                || MediaStatus.PLAYER_STATE_PAUSED == status.getPlayerState()
                || MediaStatus.PLAYER_STATE_BUFFERING == status.getPlayerState());
    }

    public void requestStatus() {
        if (isConnected()) {
            // The fresh status reaches listeners through onStatusUpdated; this result callback
            // only logs a failure.
            mRemoteMediaPlayer.requestStatus(mGoogleApiClient).setResultCallback(mLogFailure);
        }
    }

    public void load(MediaInfo mediaInfo, long position) {
        if (isConnected()) {
            // Autoplay is on and position is in milliseconds, so load(info, 30000) starts playing
            // 30 s in.
            mRemoteMediaPlayer.load(mGoogleApiClient, mediaInfo, true, position).setResultCallback(mLogFailure);
        }
    }

    public void play() {
        if (isConnected()) {
            mRemoteMediaPlayer.play(mGoogleApiClient).setResultCallback(mLogFailure);
        }
    }

    public void pause() {
        if (isConnected()) {
            mRemoteMediaPlayer.pause(mGoogleApiClient).setResultCallback(mLogFailure);
        }
    }

    public void stop() {
        if (isConnected()) {
            mRemoteMediaPlayer.stop(mGoogleApiClient).setResultCallback(mLogFailure);
        }
    }

    public void seek(long position) {
        if (isConnected()) {
            mRemoteMediaPlayer.seek(mGoogleApiClient, position).setResultCallback(mLogFailure);
        }
    }

    public void setActiveTracks(long[] trackIds) {
        if (isConnected()) {
            // The ids refer to tracks of the loaded MediaInfo; the call replaces the whole active
            // set.
            mRemoteMediaPlayer.setActiveMediaTracks(mGoogleApiClient, trackIds).setResultCallback(mLogFailure);
        }
    }

    public void registerRemoteMediaPlayerStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        mStatusListeners.add(listener);
    }

    public void unRegisterRemoteMediaPlayerStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        mStatusListeners.remove(listener);
    }

    @Override
    public void onStatusUpdated() {
        // Listeners hear the update in the order they registered.
        for (RemoteMediaPlayer.OnStatusUpdatedListener listener : mStatusListeners) {
            listener.onStatusUpdated();
        }
    }
}
