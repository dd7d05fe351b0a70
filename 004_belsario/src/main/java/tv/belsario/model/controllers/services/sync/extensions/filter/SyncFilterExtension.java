/*
 * Arms a SyncFilter with a filter type matching each local command (play, pause, stop, seek,
 * caption on or off, audio track change, UI state) just before that command is handled, and asks
 * the same filter about each message passed to beforeOnReceive. Filters are cleared when a new
 * video starts and on disconnect, so filters armed earlier do not carry over. The filter is
 * created in extend(), which must run before any hook uses it.
 */
package tv.belsario.model.controllers.services.sync.extensions.filter;

import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;

/**
 *
 * SyncFilterExtension
 * - extension that allows filtering
 *
 */
public class SyncFilterExtension extends BaseSyncClientExtension {

    private SyncFilter mSyncFilter;

    public SyncFilterExtension(BaseSyncClient client) {
        super(client);
    }

    @Override
    protected void extend() {
        super.extend();

        // we will use a sync filter to ignore messages
        mSyncFilter = new SyncFilter();
    }

    @Override
    protected boolean beforeStart(VideoInfo video, long position) {

        // when we start fresh, disable all filters
        // essentially clean the state to make sure we are not using
        // leftover filters
        mSyncFilter.disableFilters(video);

        return true;
    }

    @Override
    protected boolean beforePlay(VideoInfo video) {
        mSyncFilter.enableFilter(SyncFilter.SyncFilterType.PLAY_FILTER, video);
        return true;
    }

    @Override
    protected boolean beforePause(VideoInfo videoInfo) {
        mSyncFilter.enableFilter(SyncFilter.SyncFilterType.PAUSE_FILTER, videoInfo);
        return true;
    }

    @Override
    protected boolean beforeStop(VideoInfo videoInfo, String reason) {
        mSyncFilter.enableFilter(SyncFilter.SyncFilterType.STOP_FILTER, videoInfo);
        return true;
    }

    /**
     * Unlike the other commands, the seek filter also gets the target position in milliseconds and
     * an empty JSON object.
     */
    @Override
    protected boolean beforeSeek(VideoInfo videoInfo, long milliseconds) {
        //
        // Filter is set based on the seek position
        //
        mSyncFilter.enableFilter(SyncFilter.SyncFilterType.SEEK_FILTER, videoInfo, milliseconds, new JSONObject());
        return true;
    }

    /**
     * Inverts shouldFilter, so a message the filter matches gives false and any other message
     * gives true; every other hook here returns true.
     */
    @Override
    protected boolean beforeOnReceive(SyncMessage message) {

        // let the filter watch messages and decide filtering
        return !mSyncFilter.shouldFilter(message);
    }

    /**
     * Only track types 1 and 2 arm a filter; any other type goes straight to the base call. For
     * text, a null or empty list means captions off, so CC_OFF_FILTER is armed instead of
     * CC_ON_FILTER.
     */
    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeVideoTracks, int trackType) {
        // track type 1 is text, 2 is audio
        if (trackType == 1) {
            // Enable CC
            if ((null == activeVideoTracks) ||
                    (activeVideoTracks.isEmpty())) {
                mSyncFilter.enableFilter(SyncFilter.SyncFilterType.CC_OFF_FILTER, videoInfo);
            } else {
                mSyncFilter.enableFilter(SyncFilter.SyncFilterType.CC_ON_FILTER, videoInfo);
            }
        }
        else if (trackType == 2) {
            // A null or empty audio list arms nothing and leaves the stream's current tracks as
            // they were; otherwise the tracks are stored on the stream info before the filter is
            // armed with the same videoInfo.
            if (null != activeVideoTracks && !activeVideoTracks.isEmpty()) {
                videoInfo.getStreamInfo().setCurrentTracks(activeVideoTracks);
                mSyncFilter.enableFilter(SyncFilter.SyncFilterType.AUDIO_TRACK_FILTER, videoInfo);
            }
        }
        // Runs for every track type, after any filter has been armed.
        super.setActiveTracks(videoInfo, activeVideoTracks, trackType);
    }

    /**
     * Uses the no-argument disableFilters, whereas beforeStart passes the video.
     */
    @Override
    public void disconnect() {

        // Discard any pending filters
        mSyncFilter.disableFilters();

        super.disconnect();
    }

    @Override
    protected boolean beforeSetUIState(JSONObject state) {
        Logger.d("SyncFilterExtension","SyncFilterExtension: beforeSetUIState: " + state);
        mSyncFilter.enableFilterForUIState(state);
        return true;
    }
}
