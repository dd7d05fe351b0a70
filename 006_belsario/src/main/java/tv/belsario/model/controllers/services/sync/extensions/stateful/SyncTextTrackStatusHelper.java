/*
 * Converts the text-track status from a sync message into a VideoTrackStatus. The current track,
 * when present, and each available track are mapped to a VideoTrackInfo that carries the track id,
 * type 1 and the language code. A null input gives an empty status instead of null, which lets
 * SyncMessageState assign the result directly.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.utils.Logger;

public class SyncTextTrackStatusHelper {
    private static final String LOG_TAG = "SyncTextTrackStatusHelper";

    public static VideoTrackStatus toVideoTrackStatus(SyncTextTrackStatus syncTextTrackStatus) {
        VideoTrackStatus videoTrackStatus = new VideoTrackStatus();

        // A null status returns the default-constructed VideoTrackStatus, with no current track
        // set.
        if (syncTextTrackStatus == null) {
            Logger.w(LOG_TAG, "Warning: Trying to create VideoTrackStatus with a null SyncTextTrackStatus!");
            return videoTrackStatus;
        }

        VideoTrackInfo currentVideoTrackInfo;
        // When the message has no current track, setCurrentTrack is never called and the default
        // is kept.
        if (syncTextTrackStatus.getCurrentTextTrack() != null) {
            currentVideoTrackInfo = syncTextTrackToVideoTrackInfo(syncTextTrackStatus.getCurrentTextTrack());
            videoTrackStatus.setCurrentTrack(currentVideoTrackInfo);
        }

        List<VideoTrackInfo> videoTrackInfoList = new ArrayList<>();
        // Tracks are converted in the order the message lists them.
        for (SyncTextTrack track : syncTextTrackStatus.getAvailableTracks()) {
            videoTrackInfoList.add(syncTextTrackToVideoTrackInfo(track));
        }

        // A list is always passed, and it is empty when the message lists no available tracks.
        videoTrackStatus.setAvailableTracks(videoTrackInfoList);

        return videoTrackStatus;
    }

    // Track type 1 is text
    private static VideoTrackInfo syncTextTrackToVideoTrackInfo(SyncTextTrack textTrack) {
        VideoTrackInfo.Builder videoTrackInfoBuilder = new VideoTrackInfo.Builder(textTrack.getTrackId(), 1);
        // Only the language code is copied from the track besides its id.
        videoTrackInfoBuilder.setLanguage(textTrack.getLanguageCode());
        return videoTrackInfoBuilder.build();
    }
}
