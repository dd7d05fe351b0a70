/*
 * Declares the view and controller for a track-selection card: the controller supplies the track
 * type, the choices and the current pick, and takes selections and dismissals, while the view
 * redraws on update.
 */
package tv.belsario.ui.presentations.cards.implementations.trackSelection

import tv.belsario.api.VideoTrackInfo
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.base.BaseCardViewController

interface TrackSelectionCardContract {
    interface View : BaseCardView<Controller> {
        fun onTrackSelectionUpdated()
    }

    interface Controller : BaseCardViewController {
        val trackType: Int
        val availableTracks: List<VideoTrackInfo>
        val selectedTrack: VideoTrackInfo?

        fun didSelectTrack(trackInfo: VideoTrackInfo?)

        fun userPressedDismiss()
    }
}
