/*
 * Sends playback commands straight to the Google Cast player through GoogleCastFacade, while
 * DefaultSyncClient still does the connect and disconnect work. The client registers as the player
 * status listener after the base connect and unregisters after the base disconnect. start, stop,
 * play, pause and seek skip the base methods and call only the facade. exit is ignored, status
 * updates are only logged, and setActiveTracks sends the given track ids without adding any other.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.util.Arrays;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.Logger;

public class GCSyncHybridClient extends DefaultSyncClient implements RemoteMediaPlayer.OnStatusUpdatedListener {

    private static final String LOG_TAG = "GCSyncHybridClient";

    @Override
    public void connect(SyncChannelConfig conf, String platformId, boolean isSender,
                        IChannelProvider.IChannelStatusCallback callback) {
        Logger.v(LOG_TAG, "In connect for GCSyncClient");

        super.connect(conf, platformId, isSender, callback);
		// Registration comes after the base connect, so status callbacks start only once that
		// connect has run.
		GoogleCastFacade.getInstance().registerRemoteMediaPlayerStatusListener(this);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        GoogleCastFacade.getInstance().unRegisterRemoteMediaPlayerStatusListener(this);
        log();
    }


    @SuppressWarnings("deprecation")
    @Override
    public void start(VideoInfo video, long position) {
        // The base start is not called, so only the cast player receives this command.
        Logger.v(LOG_TAG, String.format("Sent START_VIDEO message"));

        MediaInfo gcMediaInfo = GCConverter.videoInfoToMediaInfo(video);
        GoogleCastFacade.getInstance().load(gcMediaInfo, position);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void stop(VideoInfo video, String reason) {
        Logger.v(LOG_TAG, String.format("Sent stop message"));

        // Only the facade stop runs; the reason is not used.
        GoogleCastFacade.getInstance().stop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void play(VideoInfo video) {
        Logger.v(LOG_TAG, String.format("Sent play message"));

        GoogleCastFacade.getInstance().play();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void pause(VideoInfo video) {
        Logger.v(LOG_TAG, String.format("Sent pause message"));

        GoogleCastFacade.getInstance().pause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void seek(VideoInfo videoInfo, final long position) {
        Logger.v(LOG_TAG, String.format("Sent seek message: position = " + position));

        GoogleCastFacade.getInstance().seek(position);
    }


    /**
     * Overriding exit keeps the base exit from running; the call is only logged.
     */
    @Override
    public void exit(String reason) {
        // no op for sync hybrid client
        Logger.d(LOG_TAG, "EXIT called with reason ignored, reason:" + reason);
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo,
    		                    List<VideoTrackInfo> tracks, int trackType) {
        if (null == tracks) {
            Logger.w(LOG_TAG, "Warning: Trying to set active tracks with null list!");
            return;
        }

        // Ids are sent in list order with nothing added, unlike the default Google Cast client,
        // which also keeps the other track type active.
        long[] trackIds = new long[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            VideoTrackInfo trackInfo = tracks.get(i);
            trackIds[i] = trackInfo.getId();
        }

        Logger.v(LOG_TAG, String.format("Send active tracks: %s", Arrays.toString(trackIds)));

        GoogleCastFacade.getInstance().setActiveTracks(trackIds);

    }

    @Override
    public void onStatusUpdated() {
        // The media status is read twice, once for the null check and once for the text; a missing
        // status logs as "null".
        Logger.v(LOG_TAG, "onStatusUpdated = " + ((null != GoogleCastFacade.getInstance().getMediaStatus())?GoogleCastFacade.getInstance().getMediaStatus().toString():"null"));
    }
}
