/*
 * Bridges the generic sync-client commands to a Google Cast remote media player through the
 * GoogleCastFacade singleton, and turns the player's status updates back into sync messages.
 * connect runs the base connect, then preConnect stores the callback, registers this object as the
 * status listener and clears the last-message time; postConnect marks the client connected,
 * reports success, passes a locally built hello message through onReceive and asks the facade for
 * the current status. Each playback command runs the base method first and then the matching
 * facade call. Status updates arrive in onStatusUpdated, are converted by GCConverter and handed
 * to onReceive, which also stamps the receive time.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

public class GCDefaultClient extends BaseSyncClient implements RemoteMediaPlayer.OnStatusUpdatedListener {

    private static final String LOG_TAG = "GCDefaultClient";

    @Override
    public void connect(SyncChannelConfig conf, String platformId, boolean isSender,
                        IChannelProvider.IChannelStatusCallback callback) {
        Logger.v(LOG_TAG, "In connectToChannel for GCSyncClient");

        // The order matters: preConnect stores the callback that postConnect then reports success
        // on, and registers the listener before postConnect requests status, so the reply can
        // reach onStatusUpdated.
        super.connect(conf, platformId, isSender, callback);
        preConnect(conf, platformId, isSender, callback);
        postConnect(conf, platformId, isSender, callback);
    }

    protected void preConnect(SyncChannelConfig conf, String platformId, boolean isSender,
							  IChannelProvider.IChannelStatusCallback callback) {
        mConnectionCallback = callback;
		GoogleCastFacade.getInstance().registerRemoteMediaPlayerStatusListener(this);
        // Clears the last-message time so it stays unset until the first message is handled after
        // this connect.
        setTimeSinceLastMessage(null);
    }

    protected void postConnect(SyncChannelConfig conf, String platformId, boolean isSender,
							  IChannelProvider.IChannelStatusCallback callback) {
        mConnectionStatus = SyncConnectionStatus.CONNECTED;
        if (null != mConnectionCallback) {
            mConnectionCallback.onConnectionSuccess();
        }

        // Create a fake hello message and handle it locally
        HelloMessage helloMessage = new HelloMessage();
        // The header marks the hello as fake and sent by this client; onReceive gives it the base
        // handling and stamps the last-message time.
        helloMessage.getHeader().ss = "FAKE";
        helloMessage.getHeader().senderID = "SELF";
        onReceive(helloMessage);

        // request status here
        GoogleCastFacade.getInstance().requestStatus();
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Unregistering after the base disconnect stops later player status updates from reaching
        // onReceive.
        GoogleCastFacade.getInstance().unRegisterRemoteMediaPlayerStatusListener(this);
        log();
    }

    @Override
    public boolean isVideoPlaying() {
        return GoogleCastFacade.getInstance().isVideoPlaying();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void launchApplet(String appURL) {
        super.launchApplet(appURL);
        Logger.w(LOG_TAG, "Launch Applet NOT implemented!");
    }

    @Override
    public void hello(String ifVersion) {
        Logger.w(LOG_TAG, "Hello NOT implemented!");
    }

    @Override
    public void exit(String reason) {
        super.exit(reason);
    }

    @Override
    public void start(VideoInfo video, long position) {
		super.start(video, position);
        Logger.v(LOG_TAG, String.format("Sent START_VIDEO message"));

        // The VideoInfo is converted to a cast MediaInfo and loaded starting at the given
        // position.
        MediaInfo gcMediaInfo = GCConverter.videoInfoToMediaInfo(video);
        GoogleCastFacade.getInstance().load(gcMediaInfo, position);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void stop(VideoInfo video, String reason) {
        super.stop(video, reason);
        Logger.v(LOG_TAG, String.format("Sent stop message"));

        GoogleCastFacade.getInstance().stop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void play(VideoInfo video) {
        super.play(video);
        Logger.v(LOG_TAG, String.format("Sent play message"));

        GoogleCastFacade.getInstance().play();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void pause(VideoInfo video) {
		super.pause(video);
        Logger.v(LOG_TAG, String.format("Sent pause message"));

        GoogleCastFacade.getInstance().pause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void seek(VideoInfo videoInfo, final long position) {
		super.seek(videoInfo, position);

        Logger.v(LOG_TAG, String.format("Sent seek message: position = " + position));

        GoogleCastFacade.getInstance().seek(position);
    }
    
    /**
     * A null list is logged and ignored, so the active tracks stay as they were; an empty list
     * sends only the complementary track id, if one is found.
     */
    @Override
    public void setActiveTracks(VideoInfo videoInfo,
    		                    List<VideoTrackInfo> tracks, int trackType) {
        if (null == tracks) {
            Logger.w(LOG_TAG, "Warning: Trying to set active tracks with null list!");
            return;
        }

        // Copies each track's id in list order.
        long[] trackIds = new long[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            VideoTrackInfo trackInfo = tracks.get(i);
            trackIds[i] = trackInfo.getId();
        }

        long[] updatedTrackIds = addComplementaryTrackID(trackIds, trackType);

        Logger.v(LOG_TAG, String.format("Send active tracks: %s", Arrays.toString(updatedTrackIds)));

        GoogleCastFacade.getInstance().setActiveTracks(updatedTrackIds);

    }
    
    // Keeps the currently active track of the other type (1 <-> 2) in the active list
    private long[] addComplementaryTrackID (long[] trackIDs, int type) {
    	// The input array itself is returned whenever nothing is added. For type 2 with ids [5]
    	// and a current type-1 track of id 3, the result is [5, 3]. If 3 is already listed, or the
    	// id is 0 or below, [5] is returned as given. Types other than 1 and 2 return the input
    	// unchanged.
    	long[] newTrackIDArray = trackIDs;
    	VideoTrackStatus trackStatus;
    	if (type == 2) {
    		trackStatus = getTrackStatus(1);
    	} else if (type == 1) {
    		trackStatus = getTrackStatus(2);
    	} else {
            return newTrackIDArray;
		}
    	VideoTrackInfo trackInfo = trackStatus.getCurrentTrack();
        if (null != trackInfo) {
        	long complementaryTrackID = trackInfo.getId();
            if (complementaryTrackID > 0) {
                boolean alreadyActive = false;
                for (long id : newTrackIDArray) {
                    if (id == complementaryTrackID) {
                        alreadyActive = true;
                        break;
                    }
                }
                if (!alreadyActive) {
                	// Grows the array by one slot and puts the complementary id last.
                	newTrackIDArray = Arrays.copyOf(newTrackIDArray, newTrackIDArray.length + 1);
                	newTrackIDArray[newTrackIDArray.length - 1] = complementaryTrackID;
                }
            }
        }
        return newTrackIDArray;
    }

    @Override
    public void onReceive(SyncMessage message) {
        super.onReceive(message);
        // Every handled message, including converted status updates and the local hello, refreshes
        // the last-message time.
        setTimeSinceLastMessage(new Date());
    }

    @Override
    public void onStatusUpdated() {
        MediaStatus mediaStatus = GoogleCastFacade.getInstance().getMediaStatus();

        Logger.v(LOG_TAG, String.format(Locale.US, "Got media status = %s", mediaStatus));

        // A null result from the converter is dropped, so no message reaches onReceive for that
        // update.
        VideoStatusMessage status = GCConverter.mediaStatusToVideoStatus(mediaStatus);
        if (null != status) {
            onReceive(status);
        }
    }

    @Override
    public BaseChannel getSyncChannel() {
        // No BaseChannel is returned; commands reach the player through the facade instead.
        return null;
    }
}
