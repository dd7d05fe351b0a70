/*
 * Converts a sync audio-track status into a VideoTrackStatus, turning the current track and each
 * available track into VideoTrackInfo entries.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful

import kotlin.jvm.JvmStatic
import tv.belsario.api.VideoTrackInfo
import tv.belsario.api.session.VideoTrackStatus
import tv.belsario.sync.message.SyncAudioTrack
import tv.belsario.sync.message.SyncAudioTrackStatus
import tv.belsario.utils.Logger

class SyncAudioTrackStatusHelper {
    companion object {

        private const val LOG_TAG = "SyncAudioTrackStatusHelper"
        
        /**
         * A null input gives an empty VideoTrackStatus after a warning. Otherwise currentTrack is
         * set only when a current track exists, and null entries in availableTracks are dropped,
         * so three tracks with one null give two entries.
         */
        @JvmStatic
        fun toVideoTrackStatus(syncAudioTrackStatus: SyncAudioTrackStatus?): VideoTrackStatus {
            val videoTrackStatus = VideoTrackStatus()
            if (syncAudioTrackStatus == null) {
                Logger.w(
                    LOG_TAG,
                    "Warning: Trying to create VideoTrackStatus with a null SyncAudioTrackStatus!"
                )
                return videoTrackStatus
            }

            // Save current track status
            val syncAudioTrack = syncAudioTrackStatus.getCurrentAudioTrack()
            if (syncAudioTrack != null) {
                videoTrackStatus.currentTrack = syncAudioTrackToVideoTrackInfo(syncAudioTrack)
            }

            // Save available tracks
            videoTrackStatus.availableTracks = syncAudioTrackStatus.availableTracks
                .mapNotNull { syncAudioTrackToVideoTrackInfo(it) }
                .toList()

            return videoTrackStatus
        }

        /**
         * Builds the info from the track's id, language code and display name; a null track logs a
         * warning and returns null, which mapNotNull then skips.
         */
        private fun syncAudioTrackToVideoTrackInfo(syncAudioTrack: SyncAudioTrack?): VideoTrackInfo? {
            return syncAudioTrack?.let {
                VideoTrackInfo.Builder(
                        it.getTrackId(),
                        2
                    )
                    .setLanguage(it.languageCode)
                    .setName(it.getDisplayName())
                    .build()
            } ?: run {
                Logger.w(
                    LOG_TAG,
                    "Warning: Trying to convert a null SyncAudioTrack to VideoTrackInfo!"
                )
                null
            }
        }
    }
}
