/*
 * Wraps a sync client and holds back the caller's connection-success callback until the remote
 * player's state is known. A SyncMessageState is added as a receiver. The underlying client's
 * success is passed on only if a message has already arrived; otherwise onReceive reports success
 * on the first message after it. mDidConnectCallback makes sure success is reported once per
 * session. connect, start and disconnect all clear both the state and the flag. Playback and track
 * queries are answered from the mirrored state.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.BelsarioError;

public class SyncStatefulExtension extends BaseSyncClientExtension {

    private SyncMessageState mState;

    /**
     * True once success has been reported for the current session; stops a second report from
     * either path.
     */
    private boolean mDidConnectCallback;

    public SyncStatefulExtension(BaseSyncClient syncClient) {
        super(syncClient);
    }

    @Override
    protected void extend() {
        // The state is created here and not in the constructor, so every other method depends on
        // extend having run first.
        mState = new SyncMessageState();
        mDidConnectCallback = false;
        this.addReceiver(mState);
    }

    @Override
    public void connect(SyncChannelConfig channelConfig, String senderId,
                        boolean reconnect, final IChannelProvider.IChannelStatusCallback callback) {
        // Reset before connecting so that an update from an earlier session cannot count as this
        // session's first update.
        mState.reset();
        mDidConnectCallback = false;
        mExtendedClient.connect(channelConfig, senderId, reconnect, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                // When nothing has been received yet, success is withheld here and reported later
                // from onReceive.
                if (mState.mReceivedFirstUpdate == true) {
                    callback.onConnectionSuccess();
                    mDidConnectCallback = true;
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                // Failures and disconnections are passed on at once, without waiting for an
                // update.
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                callback.onDisconnection(error);
            }
        });
    }

    @Override
    public void start(VideoInfo videoInfo, long startFrom) {
        super.start(videoInfo, startFrom);
        mState.reset();
        mDidConnectCallback = false;
    }


    @Override
    public void disconnect() {
        super.disconnect();
        mState.reset();
        mDidConnectCallback = false;
    }

    @Override
    public void onReceive(SyncMessage message) {
        // Lets superclass handle the message
        super.onReceive(message);

        // Then, check if our checks are satisfied
        if (mDidConnectCallback == false && mState.mReceivedFirstUpdate == true && null != getConnectionCallback()) {
            // Reports success for the first message after a connect whose success was withheld.
            // The flag set next blocks further reports until connect, start or disconnect clears
            // it.
            getConnectionCallback().onConnectionSuccess();
            mDidConnectCallback = true;
        }
    }

    @Override
    public boolean isVideoPlaying() {
        // Reflects the last status the remote side reported, not local playback.
        return mState.mVideoInProgress;
    }

    // Track type 2 is audio, 1 is text (closed captions)
    @Override
    public VideoTrackStatus getTrackStatus(int type) {
       // Any type other than 1 or 2 gets a new empty status rather than null.
       if (type == 2) {
           return getState().mAudioTracks;
        } else if (type == 1) {
           return getState().mClosedCaptions;
        } else {
           return new VideoTrackStatus();
       }
    }


    public SyncMessageState getState() {
        return mState;
    }

}
