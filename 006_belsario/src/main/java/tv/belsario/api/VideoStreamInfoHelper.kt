package tv.belsario.api

import kotlin.jvm.JvmStatic
import org.json.JSONObject

class VideoStreamInfoHelper {
    companion object {
        /**
         * Returns an empty object when no track has type 1 or 2.
         */
        @JvmStatic
        fun tracksInfoToCurrentTracks(tracksInfo: List<VideoTrackInfo>): JSONObject = JSONObject().apply {
            // Find the currently active audio and text tracks
            var currentAudioTrack: VideoTrackInfo? = null
            var currentTextTrack: VideoTrackInfo? = null
            
            // If several tracks share a type, the last one in the list wins.
            for (track in tracksInfo) {
                // type 1 is a text track, type 2 an audio track
                when (track.type) {
                    1 -> currentTextTrack = track
                    2 -> currentAudioTrack = track
                    else -> {}
                }
            }
            
            // Add current audio track if found
            currentAudioTrack?.let { audioTrack ->
                put("currentAudioTrack", JSONObject().apply {
                    put("screenTrackId", audioTrack.id)
                    // Null language or name leaves that key out instead of writing a null value.
                    audioTrack.language?.let { put("languageCode", it) }
                    audioTrack.name?.let { put("displayName", it) }
                })
            }
            
            // Add current text track if found
            currentTextTrack?.let { textTrack ->
                put("currentTextTrack", JSONObject().apply {
                    put("screenTrackId", textTrack.id)
                    textTrack.language?.let { put("languageCode", it) }
                    textTrack.name?.let { put("displayName", it) }
                })
            }
        }
    }
}
