/*
 * Shows a track list as an overlay card and passes the user's choice back to the card controller.
 * onViewCreated inflates the layout, titles the list from the controller's track type, wires the
 * selection listener and fills the list once. Later refreshes arrive through
 * onTrackSelectionUpdated, which posts its work to the main thread. Picking a track closes the
 * card, reporting it to the controller only when it differs from the current selection.
 */
package tv.belsario.ui.presentations.cards.implementations.trackSelection

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import tv.belsario.R
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment
import tv.belsario.ui.presentations.views.TrackSelectionView
import tv.belsario.utils.Logger

class TrackSelectionCardOverlayFragment : OverlayFragment<TrackSelectionCardContract.Controller>(), TrackSelectionCardContract.View {

    private lateinit var trackSelectionView: TrackSelectionView

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.i(LOG_TAG, "onViewCreated")

        setContentView(R.layout.vzb_fragment_track_selection_overlay)

        trackSelectionView = view.findViewById<View>(R.id.vzb_track_selection_view) as TrackSelectionView
        setUpTrackSelectionView()
        trackSelectionView.addTrackSelectionListener { track ->
            if (getCardController()?.selectedTrack?.id == track.id) {
                closeCard("USER_SELECTED_THE_SAME_TRACK")
            } else {
                getCardController()?.didSelectTrack(track)
                closeCard("USER_SELECTED_TRACK")
            }
        }

        onTrackSelectionUpdated()
    }

    private fun setUpTrackSelectionView() {
        // With no controller the title falls back to track type 2.
        trackSelectionView.setTitle(getCardController()?.trackType ?: 2)

        // Remove the top padding of the enclosing frame, if any
        val frameLayout = trackSelectionView.parent as? FrameLayout
        frameLayout?.let {
            frameLayout.setPadding(frameLayout.paddingLeft, 0,
                    frameLayout.paddingRight, frameLayout.paddingBottom)
        }
    }

    override fun getCardName(): String = "TRACK_SELECTION_OVERLAY_CARD"

    override fun dismiss() {
        Logger.v(LOG_TAG, "invoked dismiss")
        // The controller is told before the stack manager removes this card.
        getCardController()?.userPressedDismiss()
        BelsarioUi.getStackManager().dismissCard(this@TrackSelectionCardOverlayFragment, false)
    }

    override fun onTrackSelectionUpdated() {
        // Posting to the main looper lets callers on any thread trigger a refresh, which runs
        // after the current main-thread work.
        Handler(Looper.getMainLooper()).post {
            val cardController = getCardController()
            if (cardController != null) {
                Logger.i(LOG_TAG, "Card Controller not null")
                // Skips calls that arrive before onViewCreated has found the view; with no
                // selected track, the list is left as it was.
                if (this::trackSelectionView.isInitialized) {
                    val selectedTrack = cardController.selectedTrack
                    if (selectedTrack != null) {
                        trackSelectionView.setTrackList(cardController.availableTracks, selectedTrack.id)
                    } else {
                        Logger.w(LOG_TAG, "Selected track is null")
                    }
                }
            } else {
                Logger.i(LOG_TAG, "Card Controller is null")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        showActionBar()
    }

    companion object {
        private const val LOG_TAG = "TrackSelCardOverlayFrag"
    }
}
