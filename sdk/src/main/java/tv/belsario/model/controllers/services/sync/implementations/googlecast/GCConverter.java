// Converts between the SDK's videos and Google Cast media: a VideoInfo into the MediaInfo the
// receiver loads, and the receiver's MediaStatus into a VideoStatusMessage.
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * The static methods keep no state.
 */
class GCConverter {

    private static final String LOG_TAG = "GCConverter";

    /**
     * The video's GUID travels in the media's custom data under this key.
     */
    private static final String GUID_KEY = "guid";

    /**
     * videoInfo must have stream info with a non-null track list, since both are read without
     * checks.
     */
    static MediaInfo videoInfoToMediaInfo(VideoInfo videoInfo) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, videoInfo.getTitle());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, videoInfo.getSubTitle());

        VideoStreamInfo stream = videoInfo.getStreamInfo();
        List<MediaTrack> tracks = new ArrayList<>();
        for (VideoTrackInfo track : stream.getTracks()) {
            // A track type of 1 becomes a Cast text track. Any other value, for example 2, becomes
            // an audio track.
            tracks.add(new MediaTrack.Builder(track.getId(), 1 == track.getType() ? MediaTrack.TYPE_TEXT : MediaTrack.TYPE_AUDIO)
                    .setLanguage(track.getLanguage())
                    .setName(track.getName())
                    .build());
        }

        JSONObject customData = new JSONObject();
        try {
            // The GUID is stored in the media's custom data so that mediaStatusToVideoStatus can
            // read it back from the receiver's status.
            customData.put(GUID_KEY, videoInfo.getGUID());
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Cannot write custom data", e);
        }

        // The stream URL is the media's content id. Live videos are loaded as LIVE streams, all
        // others as BUFFERED.
        return new MediaInfo.Builder(stream.getVideoURL())
                .setStreamType(videoInfo.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType(stream.getScreenProtocol()))
                .setMetadata(metadata)
                .setMediaTracks(tracks)
                .setCustomData(customData)
                .build();
    }

    private static String contentType(ScreenType.Protocol protocol) {
        // An unlisted protocol is sent as MP4; a null protocol would throw when switched on.
        switch (protocol) {
            case HLS:
                return "application/x-mpegurl";
            case DASH:
                return "application/dash+xml";
            default:
                return "video/mp4";
        }
    }

    /**
     * The status as the TV app would send it, or null without a status.
     */
    static VideoStatusMessage mediaStatusToVideoStatus(MediaStatus mediaStatus) {
        if (null == mediaStatus) {
            return null;
        }
        try {
            // The Cast stream volume runs from 0.0 to 1.0 and is scaled to a whole percent, so
            // 0.574 becomes 57.
            JSONObject params = new JSONObject()
                    .put("status", playbackStatus(mediaStatus.getPlayerState(), mediaStatus.getIdleReason()))
                    .put("position", mediaStatus.getStreamPosition())
                    .put("volume", Math.round(mediaStatus.getStreamVolume() * 100));

            MediaInfo mediaInfo = mediaStatus.getMediaInfo();
            if (null != mediaInfo) {
                JSONObject customData = mediaInfo.getCustomData();
                // The guid is "" when the media has no custom data or no "guid" entry, never null.
                params.put("guid", null != customData ? customData.optString(GUID_KEY, "") : "")
                        .put("duration", mediaInfo.getStreamDuration())
                        .put("isLive", MediaInfo.STREAM_TYPE_LIVE == mediaInfo.getStreamType());
                MediaMetadata metadata = mediaInfo.getMetadata();
                if (null != metadata) {
                    // putOpt skips null values, so a missing title or subtitle leaves its key out.
                    params.putOpt("title", metadata.getString(MediaMetadata.KEY_TITLE))
                            .putOpt("subtitle", metadata.getString(MediaMetadata.KEY_SUBTITLE));
                }
                putTracks(params, mediaInfo.getMediaTracks(), mediaStatus.getActiveTrackIds());
            }

            // The status is wrapped as a "videoStatus" message and parsed the same way as one the
            // TV app would send. The cast relies on fromJSON returning a VideoStatusMessage for
            // that type.
            return (VideoStatusMessage) SyncMessage.fromJSON(new JSONObject().put("type", "videoStatus").put("params", params));
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Cannot convert " + mediaStatus, e);
            return null;
        }
    }

    private static String playbackStatus(int playerState, int idleReason) {
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                return "PLAYING";
            case MediaStatus.PLAYER_STATE_PAUSED:
                return "PAUSED_BY_USER";
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return "BUFFERING";
            case MediaStatus.PLAYER_STATE_IDLE:
                // Idle with a cancel or an interruption both become INTERRUPTED. Any other idle
                // reason, such as none, becomes UNKNOWN.
                switch (idleReason) {
                    case MediaStatus.IDLE_REASON_FINISHED:
                        return "FINISHED";
                    case MediaStatus.IDLE_REASON_CANCELED:
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        return "INTERRUPTED";
                    case MediaStatus.IDLE_REASON_ERROR:
                        return "FAILED";
                    default:
                        return "UNKNOWN";
                }
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Adds closedCaptions and audioTracks: the media's text and audio tracks, and the active one
     * of each.
     */
    private static void putTracks(JSONObject params, List<MediaTrack> mediaTracks, long[] activeTrackIds) throws JSONException {
        JSONArray textTracks = new JSONArray();
        JSONArray audioTracks = new JSONArray();
        JSONObject currentTextTrack = null;
        JSONObject currentAudioTrack = null;
        if (null != mediaTracks) {
            for (MediaTrack track : mediaTracks) {
                JSONObject json = new JSONObject()
                        .put("screenTrackId", track.getId())
                        .putOpt("languageCode", track.getLanguage())
                        .putOpt("displayName", track.getName());
                boolean active = false;
                // A track is active when its id appears in activeTrackIds; a null array leaves
                // every track inactive.
                for (int i = 0; null != activeTrackIds && i < activeTrackIds.length; i++) {
                    active |= activeTrackIds[i] == track.getId();
                }
                if (MediaTrack.TYPE_TEXT == track.getType()) {
                    textTracks.put(json);
                    // When several tracks of one type are active, the last one in media order
                    // becomes the current one. Tracks that are neither text nor audio are left
                    // out.
                    currentTextTrack = active ? json : currentTextTrack;
                } else if (MediaTrack.TYPE_AUDIO == track.getType()) {
                    audioTracks.put(json);
                    currentAudioTrack = active ? json : currentAudioTrack;
                }
            }
        }
        // The current track key is omitted when no track of that type is active, while the
        // available tracks array is always written, even when empty.
        params.put("closedCaptions", new JSONObject().put("availableTracks", textTracks).putOpt("currentTextTrack", currentTextTrack));
        params.put("audioTracks", new JSONObject().put("availableTracks", audioTracks).putOpt("currentAudioTrack", currentAudioTrack));
    }
}
