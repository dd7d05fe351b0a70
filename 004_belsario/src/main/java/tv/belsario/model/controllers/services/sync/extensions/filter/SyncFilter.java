package tv.belsario.model.controllers.services.sync.extensions.filter;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncAudioTrack;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Filter class that helps filter out sync videoStatus messages until a video state is reached
 * e.g. a seek command after the previous seek bar position was set.
 */
public class SyncFilter {

    private static final String LOG_TAG = "SyncFilter";

    private static final long SYNC_STOP_FILTER_TIME = 4 * 1000;
    private static final long SYNC_DEFAULT_FILTER_TIME = 2 * 1000;
    private static final int THIRTY_SECS = 30000;

    public static final String GUID_UI_STATE_TEMP = "ui-state-temp";

    /**
     * Map of filter entries
     */
    private Map<String, SyncFilterEntry> mFilters = new ConcurrentHashMap<>();


    public enum SyncFilterType {
        CC_OFF_FILTER,
        CC_ON_FILTER,
        AUDIO_TRACK_FILTER,
        NO_FILTER,
        SEEK_FILTER,
        STOP_FILTER,
        PAUSE_FILTER,
        PLAY_FILTER,
        UI_STATE_FILTER
    }

    public SyncFilter() {
        disableFilters();
    }

    /**
     * Returns true to drop a status message. Some filter types instead edit the message in place
     * and return false, so the caller must pass on the edited instance.
     */
    public boolean shouldFilter(SyncMessage message) {
        if (!(message instanceof VideoStatusMessage)) {
            return false;
        }

        VideoStatusMessage vidMessage = (VideoStatusMessage) message;
        String key = vidMessage.getGUID();
        // An empty GUID maps to the UI state key, but a null GUID finds no entry and is never
        // filtered.
        if (key != null && key.isEmpty()) {
            key = GUID_UI_STATE_TEMP;
        }
        SyncFilterEntry filterEntry = TextUtils.isEmpty(key) ? null : mFilters.get(key);

        if (message instanceof HelloMessage) {
            Logger.e(LOG_TAG, "Received HelloMessage when filter is " + filterEntry + " for key " + key + ", filter type " + ((filterEntry != null) ? filterEntry.mFilterType : "null") + " isExpired " + ((filterEntry != null) ? filterEntry.isExpired() : "null"));
        }

        if (null == filterEntry) {
            // Not filtered at all. Okay to go through
            return false;
        }

        if (filterEntry.mFilterType != SyncFilterType.NO_FILTER) {
            // The entry is removed lazily. An expired entry no longer applies to this message.
            if (filterEntry.isExpired()) {
                mFilters.remove(key);
                return false;
            }

            // Check for stop message
            if (filterEntry.mFilterType == SyncFilterType.STOP_FILTER) {
                Logger.w(LOG_TAG, "FILTERING for STOP!");
                Logger.w(LOG_TAG, String.format("Message = %s", message.toString()));
                Logger.w(LOG_TAG, toString());
                return true;
            }

            // Drops stale playing reports after a pause, and stale paused reports after a play,
            // until the 2000 ms expiry.
            if (filterEntry.mFilterType == SyncFilterType.PAUSE_FILTER
                    && "PLAYING".equals(vidMessage.getVideoStatus())) {
                Logger.w(LOG_TAG, "FILTERING for PAUSE!");
                Logger.w(LOG_TAG, String.format("Message = %s", message.toString()));
                Logger.w(LOG_TAG, toString());
                return true;
            }

            if (filterEntry.mFilterType == SyncFilterType.PLAY_FILTER
                    && "PAUSED_BY_USER".equals(vidMessage.getVideoStatus())) {
                Logger.w(LOG_TAG, "FILTERING for PLAY!");
                Logger.w(LOG_TAG, String.format("Message = %s", message.toString()));
                Logger.w(LOG_TAG, toString());
                return true;
            }

            if (filterEntry.mFilterType == SyncFilterType.UI_STATE_FILTER) {
                // Never drops anything. It only overwrites a hello's UI state with the stored one.
                // Other messages fall through to the final false.
                if (vidMessage instanceof HelloMessage) {
                    Logger.w(LOG_TAG, "FILTERING for UI_STATE! - but allowing HelloMessage through to set state " + filterEntry.uiState);
                    Logger.w(LOG_TAG, String.format("Message = %s", message.toString()));
                    Logger.w(LOG_TAG, toString());
                    ((HelloMessage) message).setCurrentUIState(filterEntry.uiState);
                    return false;
                }

            }

            // Check for seek message
            if (filterEntry.mFilterType == SyncFilterType.SEEK_FILTER) {
                // Only these four statuses are checked, and a target of 0 skips the check. With a
                // target of 60000, a position of 95000 or 25000 is dropped and 85000 passes.
                if (("PLAYING".equals(vidMessage.getVideoStatus())
                        || "BUFFERING".equals(vidMessage.getVideoStatus())
                        || "LOADING".equals(vidMessage.getVideoStatus())
                        || "PAUSED_BY_USER".equals(vidMessage.getVideoStatus()))
                ) {
                    if (0 != filterEntry.mTargetPosition) {

                        if (filterEntry.mTargetPosition + THIRTY_SECS < vidMessage.getVideoPosition()
                                || filterEntry.mTargetPosition - THIRTY_SECS > vidMessage.getVideoPosition()) {
                            Logger.w(LOG_TAG, "FILTERING for SEEK!");
                            Logger.w(LOG_TAG, "Message = " + message.toString());
                            Logger.w(LOG_TAG, toString());
                            return true;
                        }
                    }
                }
            }

            // Check for closeCaptions off
            if (filterEntry.mFilterType == SyncFilterType.CC_OFF_FILTER) {
                // Clears the reported text track so receivers see captions off.
                if (null != vidMessage.getClosedCaptions() && null != vidMessage.getClosedCaptions().getCurrentTextTrack()) {
                    vidMessage.getClosedCaptions().setCurrentTextTrack(null);
                    Logger.w(LOG_TAG, "MODIFYING for CC OFF!");
                    Logger.w(LOG_TAG, "Message = " + vidMessage);
                    return false;
                }
            }

            // Check for audio track toggle
            if (filterEntry.mFilterType == SyncFilterType.AUDIO_TRACK_FILTER) {
                // Copies the first track of type 2 from the filtered video into the message.
                // Messages without audio tracks, or with no current tracks, pass unchanged.
                if (null != vidMessage.getAudioTracks() && null != filterEntry.mFilteredVideoInfo.getStreamInfo().getCurrentTracks() && !filterEntry.mFilteredVideoInfo.getStreamInfo().getCurrentTracks().isEmpty()) {
                    List<VideoTrackInfo> tracks = filterEntry.mFilteredVideoInfo.getStreamInfo().getCurrentTracks();

                    for (VideoTrackInfo track : tracks) {
                        // audio track type
                        if (track.getType() == 2) {
                            vidMessage.getAudioTracks().setCurrentAudioTrack(new SyncAudioTrack(track.getId(), track.getLanguage(), track.getName()));
                            Logger.v(LOG_TAG, "MODIFYING for AUDIO TRACK!, message = " + message);
                            break;
                        }
                    }
                    return false;
                }
            }

            // Check for closeCaptions on
            if (filterEntry.mFilterType == SyncFilterType.CC_ON_FILTER) {
                if (null != vidMessage.getClosedCaptions() && null == vidMessage.getClosedCaptions().getCurrentTextTrack()) {
                    // A placeholder track makes receivers see captions on.
                    SyncTextTrack fakeTextTrack = new SyncTextTrack(1, "fake");
                    vidMessage.getClosedCaptions().setCurrentTextTrack(fakeTextTrack);
                    Logger.w(LOG_TAG, "MODIFYING for CC ON!");
                    Logger.w(LOG_TAG, "Message = " + message);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Convenience method to add a UI state filter
     *
     * @param uiState ui state set on hello messages while the filter is active
     */
    public void enableFilterForUIState(JSONObject uiState) {
        // This literal equals GUID_UI_STATE_TEMP, the key that shouldFilter uses for messages with
        // an empty GUID.
        VideoInfo vidInfo = new VideoInfo("ui-state-temp", "ui-state-temp", "", false, false);

        enableFilter(SyncFilterType.UI_STATE_FILTER, vidInfo, 0, uiState);
    }

    /**
     * Convenience method to add a filter to a videoInfo id
     *
     * @param videoInfo video info to filter on
     * @param filterType filter type to use
     */
    public void enableFilter(SyncFilterType filterType, VideoInfo videoInfo) {
        enableFilter(filterType, videoInfo, 0, new JSONObject());
    }

    /**
     * Filter all VideoStatusMessages (associated with the video info id) from reaching receivers
     *
     * @param videoInfo    the video to filter on
     * @param filterType   the filter type to use
     * @param targetPosition use only if seek filter, otherwise send 0
     */
    public void enableFilter(SyncFilterType filterType, VideoInfo videoInfo, long targetPosition, JSONObject uiState) {
        // Expired entries are otherwise removed only when a message for the same key arrives.
        cleanFilters();

        SyncFilterEntry entry = new SyncFilterEntry();
        entry.mFilteredVideoInfo = videoInfo;
        entry.mFilterType = filterType;
        entry.mFilterStartTime = new Date();
        entry.mTargetPosition = targetPosition;
        entry.uiState = uiState;

        // One entry per GUID, so a new filter replaces any earlier type for the same video. An
        // empty key stores nothing.
        String key = getFilterKey(videoInfo);
        if (!TextUtils.isEmpty(key))
            mFilters.put(key, entry);

        Logger.v(LOG_TAG, "Enable filter " + filterType + " with key " + key);
        Logger.v(LOG_TAG, toString());
    }

    /**
     * Disables all filters associated with videoInfo
     *
     * @param videoInfo the videoInfo associated with the filter
     */
    public void disableFilters(VideoInfo videoInfo) {
        String key = getFilterKey(videoInfo);
        if (!TextUtils.isEmpty(key)) {
            mFilters.remove(key);
            Logger.v(LOG_TAG, String.format("Disable filters for %s", videoInfo));
        } else {
            Logger.w(LOG_TAG, String.format("Trying to disable filters for a null video"));
        }
        Logger.v(LOG_TAG, toString());
    }

    /**
     * Disables all filters
     */
    public void disableFilters() {
        mFilters.clear();
        Logger.v(LOG_TAG, "Disable filters");
        Logger.v(LOG_TAG, toString());
    }

    /**
     * Removes all expired filter entries
     */
    private void cleanFilters() {
        Iterator<Map.Entry<String, SyncFilterEntry>> iterator = mFilters.entrySet().iterator();
        SyncFilterEntry entry;

        while (iterator.hasNext()) {
            entry = iterator.next().getValue();
            if (entry.isExpired()) {
                iterator.remove();
            }
        }
        Logger.v(LOG_TAG, "Clean filters");
        Logger.v(LOG_TAG, toString());
    }

    // Private Instance Methods

    /**
     * Utility method to grab the GUID of a VideoInfo object
     *
     * @param videoInfo the video info from which to pull the GUID
     * @return the GUID, or the empty string if videoInfo is null or has no GUID
     */
    private String getFilterKey(VideoInfo videoInfo) {
        if (null != videoInfo && !TextUtils.isEmpty(videoInfo.getGUID())) {
            return videoInfo.getGUID();
        } else {
            return "";
        }
    }

    /**
     * Logging method to print out filter entries
     *
     * @return the pretty printed filter entries
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("------------------------------------\n");
        buffer.append("Sync HB Filter\n");
        buffer.append("------------------------------------\n");

        SyncFilterEntry entry;

        for (Map.Entry<String, SyncFilterEntry> set : mFilters.entrySet()) {
            entry = set.getValue();

            buffer.append(String.format("FilteredVideoInfo       = %s\n", entry.mFilteredVideoInfo));
            buffer.append(String.format("FilterType              = %s\n", entry.mFilterType));
            buffer.append(String.format("FilterTimeElapsed       = %d\n", entry.getElapsedTime()));
            buffer.append(String.format("TargetPosition          = %d\n", entry.mTargetPosition));
            buffer.append("------------------------------------\n");
        }

        return buffer.toString();
    }

    /**
     * SyncFilter entry class to hold data about a particular filter instance
     */
    static class SyncFilterEntry {

        private VideoInfo mFilteredVideoInfo;

        private SyncFilterType mFilterType;

        private long mTargetPosition;

        private Date mFilterStartTime = new Date();

        private JSONObject uiState;

        public SyncFilterEntry() {
        }

        /**
         * Returns milliseconds elapsed since the filter started.
         */
        public long getElapsedTime() {
            return new Date().getTime() - mFilterStartTime.getTime();
        }

        /**
         * Stop filters expire after 4000 ms and all other listed types after 2000 ms. NO_FILTER
         * entries never expire and remain until disabled.
         */
        public boolean isExpired() {
            // If the time since the filter was set is
            // greater than the times, we predetermined
            // then return true

            if (getElapsedTime() > SYNC_STOP_FILTER_TIME && mFilterType == SyncFilterType.STOP_FILTER) {
                // If a stop filter, use a longer filter time
                return true;
            }

            if (getElapsedTime() > SYNC_DEFAULT_FILTER_TIME && mFilterType == SyncFilterType.SEEK_FILTER) {
                return true;
            }

            if (getElapsedTime() > SYNC_DEFAULT_FILTER_TIME && mFilterType == SyncFilterType.UI_STATE_FILTER) {
                return true;
            }

            if (getElapsedTime() > SYNC_DEFAULT_FILTER_TIME && (mFilterType == SyncFilterType.CC_ON_FILTER || mFilterType == SyncFilterType.CC_OFF_FILTER)) {
                return true;
            }

            if (getElapsedTime() > SYNC_DEFAULT_FILTER_TIME && (mFilterType == SyncFilterType.PLAY_FILTER || mFilterType == SyncFilterType.PAUSE_FILTER)) {
                return true;
            }

            if (getElapsedTime() > SYNC_DEFAULT_FILTER_TIME && mFilterType == SyncFilterType.AUDIO_TRACK_FILTER) {
                return true;
            }

            return false;
        }
    }
}
