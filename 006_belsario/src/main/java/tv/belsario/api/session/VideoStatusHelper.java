/*
 * Turns a sync message into a VideoStatus snapshot for listeners. toVideoStatus returns null for
 * anything but a VideoStatusMessage; otherwise it maps the status string to a player state through
 * toPlayerStatus and blanks the content fields when that state is idle. During an ad it keeps the
 * previous snapshot's stream position and duration when the message reports none, and it packs
 * text then audio track status into a two-element list.
 */
package tv.belsario.api.session;

import java.util.ArrayList;

import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncAudioTrackStatusHelper;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncTextTrackStatusHelper;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;

public class VideoStatusHelper {

    /**
     * lastVideoStatus may be null, in which case nothing is carried over from a previous snapshot.
     */
    public static VideoStatus toVideoStatus(final SyncMessage syncMessage, final VideoStatus lastVideoStatus) {
        if (syncMessage instanceof VideoStatusMessage) {

            VideoStatusMessage videoStatusMsg = (VideoStatusMessage) syncMessage;
            int playerState = toPlayerStatus(((VideoStatusMessage) syncMessage).getVideoStatus());

            // Idle also covers unrecognised status strings, because toPlayerStatus falls back to
            // idle, so those messages yield empty strings and false flags.
            String guid = VideoStatus.PLAYER_STATE_IDLE != playerState ? videoStatusMsg.getGUID() : "";
            String title = VideoStatus.PLAYER_STATE_IDLE != playerState ? videoStatusMsg.getTitle() : "";
            String subTitle = VideoStatus.PLAYER_STATE_IDLE != playerState ? videoStatusMsg.getSubTitle() : "";
            String imageUrl = VideoStatus.PLAYER_STATE_IDLE != playerState ? videoStatusMsg.getImageURL() : "";
            boolean isLive = VideoStatus.PLAYER_STATE_IDLE != playerState && videoStatusMsg.isLive();
            boolean isDVRSupported = VideoStatus.PLAYER_STATE_IDLE != playerState && videoStatusMsg.isDVRSupported();
            // Matched case-insensitively here, but toPlayerStatus matches exact case, so
            // "paused_by_ad" maps to idle and isAdPlaying ends up false anyway.
            boolean isAdPlaying = VideoStatus.PLAYER_STATE_IDLE != playerState && "PAUSED_BY_AD".equalsIgnoreCase(((VideoStatusMessage) syncMessage).getVideoStatus());

            long adPosition = isAdPlaying ? videoStatusMsg.getAdPosition() : 0;
            long adDuration = isAdPlaying ? videoStatusMsg.getAdDuration() : 0;

            // A live stream without DVR gets position and duration 0, e.g. isLive true and
            // isDVRSupported false gives 0 and 0.
            long streamPosition = VideoStatus.PLAYER_STATE_IDLE != playerState && (!isLive || isDVRSupported) ? videoStatusMsg.getVideoPosition() : 0;
            long streamDuration = VideoStatus.PLAYER_STATE_IDLE != playerState && (!isLive || isDVRSupported) ? videoStatusMsg.getVideoDuration() : 0;

            if (null != lastVideoStatus) {
                // Example: an ad is playing, the message reports position 0 and the last snapshot
                // had 120000, so 120000 is kept and the content position does not drop to zero
                // during the ad.
                streamPosition = isAdPlaying && streamPosition <= 0 ? lastVideoStatus.getStreamPosition() : streamPosition;
                streamDuration = isAdPlaying && streamDuration <= 0 ? lastVideoStatus.getStreamDuration() : streamDuration;
            }

            // Runs after the carry-over, so a negative value from either source, e.g. -1, becomes
            // 0.
            streamPosition = streamPosition < 0 ? 0 : streamPosition;
            streamDuration = streamDuration < 0 ? 0 : streamDuration;

            VideoTrackStatus videoTextTrackStatus = SyncTextTrackStatusHelper.toVideoTrackStatus(videoStatusMsg.getClosedCaptions());
            VideoTrackStatus videoAudioTrackStatus = SyncAudioTrackStatusHelper.toVideoTrackStatus(videoStatusMsg.getAudioTracks());

            ArrayList<VideoTrackStatus> videoTrackStatus = new ArrayList<>();
            // Text track status goes at index 0 and audio at index 1.
            videoTrackStatus.add(videoTextTrackStatus);
            videoTrackStatus.add(videoAudioTrackStatus);

            return new VideoStatus(guid, title, subTitle, imageUrl, streamPosition, streamDuration, adPosition, adDuration, isLive, isDVRSupported, playerState, isAdPlaying, videoTrackStatus);
        }

        return null;
    }

    @VideoStatus.PlayerState
    private static int toPlayerStatus(String playbackStatus) {
        // A null status string makes this switch throw NullPointerException.
        switch (playbackStatus) {
            case "STARTED":
                return VideoStatus.PLAYER_STATE_STARTED;
            case "LOADING":
                return VideoStatus.PLAYER_STATE_LOADING;
            case "PLAYING":
                return VideoStatus.PLAYER_STATE_PLAYING;
            case "PAUSED_BY_AD":
            case "PAUSED_BY_USER":
                return VideoStatus.PLAYER_STATE_PAUSED;
            case "BUFFERING":
                return VideoStatus.PLAYER_STATE_BUFFERING;
            case "ERROR":
                return VideoStatus.PLAYER_STATE_ERROR;
            case "INTERRUPTED":
                return VideoStatus.PLAYER_STATE_STOPPED;
            case "STOPPED_ON_DISCONNECT":
                return VideoStatus.PLAYER_STATE_STOPPED_ON_DISCONNECT;
            case "FINISHED":
                return VideoStatus.PLAYER_STATE_ENDED;
        }

        return VideoStatus.PLAYER_STATE_IDLE;
    }
}
