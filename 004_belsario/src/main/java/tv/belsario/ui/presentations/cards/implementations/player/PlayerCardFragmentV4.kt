/*
 * Drives the player card. It binds the device info view, playback controls and seek bar to the
 * card controller, and shows the current video from the CurrentVideoModel singleton. onViewCreated
 * wires the listeners, stores the layout and content view, applies cached insets and registers a
 * local broadcast receiver that reapplies them on change; onDestroyView unregisters it. onResume
 * refreshes the title, subtitle, image and connected device, and updateUIForVideo dismisses the
 * card when there is no current video or no layout. Status messages go out to the status view, the
 * controls and the seek bar.
 */
package tv.belsario.ui.presentations.cards.implementations.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.sdkutils.EdgeUtils
import tv.belsario.sync.message.VideoStatusMessage
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.base.BaseFragment
import tv.belsario.ui.presentations.views.PlaybackControlsView
import tv.belsario.ui.presentations.views.VideoControlSeekBar
import tv.belsario.ui.presentations.views.playerV4.PlayerCardV4Layout
import tv.belsario.utils.Logger

/**
 * Player card fragment that handles user interactions and
 * displays UI based on the state of video
 */
class PlayerCardFragmentV4 : BaseFragment<PlayerCardContract.Controller>(), PlayerCardContract.View {
    companion object {
        private const val LOG_TAG: String = "PlayerCardFragmentV4"
    }

    /**
     * Null until onViewCreated finds the layout; every use goes through a null check, so status
     * updates that arrive earlier do nothing and a video refresh dismisses the card.
     */
    private var playerCardLayout: PlayerCardV4Layout? = null
    /**
     * The view that insets are applied to; while it is null, applyInsets and the receiver skip
     * their work.
     */
    private var contentView: View? = null

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.vzb_fragment_player_card_v4, container, false)
    }

    private fun registerForInsets() {
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first")
        // Unregistering first keeps a second onViewCreated from registering the same receiver
        // twice.
        unregisterForInsets()
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event")
        val activityInsetsFilter = IntentFilter("tv.belsario.action.INSETS_CHANGED")

        // Registration is skipped if the content view was not found.
        contentView?.context?.let {
            LocalBroadcastManager.getInstance(it)
                    .registerReceiver(receiver, activityInsetsFilter)
        }
    }

    private fun applyInsets() {
        // Runs only when EdgeUtils has insets cached and a content view exists.
        if (EdgeUtils.getActivityInsets() != null) {
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: " + EdgeUtils.getActivityInsets())
            contentView?.let {
                EdgeUtils.applyInsets(it, 0, 0, 0, 0, false, true, false, true, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The child views are nullable, so each listener is attached only if its view exists.
        val playerCardSWV4Layout = view.findViewById<PlayerCardV4Layout>(R.id.player_card)
        playerCardSWV4Layout?.let {
            it.deviceInfoView?.setOnClickListener { v: View? -> this.handleDeviceInfoClick() }
            it.playbackControlsView?.setOnVideoControlButtonClickListener(videoControlButtonClickListener)
            it.videoControlSeekBar?.setOnVideoPositionChangeListener(videoPositionChangeListener)
        }
        playerCardLayout = playerCardSWV4Layout

        val dismissButton = view.findViewById<View>(R.id.player_card_content_dismiss)
        dismissButton.setOnClickListener { v: View? ->
            Logger.d(LOG_TAG, "Dismiss button clicked, triggering card close")
            BelsarioUi.getStackManager().onBackPressed()
        }

        // contentView must be set before the applyInsets and registerForInsets calls below,
        // because both do nothing while it is null.
        contentView = view.findViewById<View>(R.id.vzb_player_card_content_view)

        applyInsets()
        registerForInsets()
    }

    private fun unregisterForInsets() {
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
        }
    }

    /**
     * Created at construction so register and unregister use the same instance.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(LOG_TAG, "onReceive: ${intent.action} - ${intent.extras} rootView: $contentView")
            // A broadcast that arrives with no content view is logged and dropped.
            contentView?: run {
                Logger.w(LOG_TAG, "rootView is null")
                return
            }
            applyInsets()
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshing on resume picks up a change of video or device made while the card was not
        // visible.
        updateUIForVideo()
        playerCardLayout?.deviceInfoView?.setDevice(CurrentDeviceModelFactory.getInstance().connectedDevice)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.d(LOG_TAG, "onDestroyView: unregistering receiver, context = $context")
        unregisterForInsets()
    }

    override fun updateUIForVideo() {
        val currentVideoModel: CurrentVideoModel = CurrentVideoModel.getInstance()

        val videoModel = currentVideoModel.currentVideo
        val layout = playerCardLayout
        // Example: with no current video, or before the layout is found, the card dismisses itself
        // instead of showing empty fields.
        if (videoModel != null && layout != null) {
            layout.setTitle(videoModel.title)
            layout.setSubTitle(videoModel.subTitle)
            layout.loadImageURL(videoModel.imageURL)
        } else {
            dismiss()
        }
    }

    override fun updateStatus(status: VideoStatusMessage?) {
        // A null status is ignored; otherwise the same message goes to all three views so they
        // stay in step.
        if (status != null) {
            val layout = playerCardLayout
            if (layout != null) {
                layout.videoStatusView?.updateStatus(status)
                layout.playbackControlsView?.updateStatus(status)
                layout.videoControlSeekBar?.updateStatus(status)
            }
        }
    }

    override fun updatePlayingStatus(position: Long, duration: Long) {
    }

    override fun updateAdStatus(position: Long, duration: Long) {
    }

    override fun showPausedStatus() {
    }

    override fun showLoadingStatus() {
    }

    /**
     * Passes the controller the current video and its position from CurrentVideoModel; nothing
     * happens when no controller is attached.
     */
    private fun handleDeviceInfoClick() {
        val playerCardController = getCardController()
        if (playerCardController != null) {
            val currentVideoModel: CurrentVideoModel = CurrentVideoModel.getInstance()
            playerCardController.onChangedDeviceClick(currentVideoModel.currentVideo, currentVideoModel.currentVideoPosition)
        }
    }

    /**
     * Each callback forwards to the matching controller method and returns quietly when
     * getCardController gives null; the audio button maps to onAudioTrackSelectionButtonClicked.
     */
    private val videoControlButtonClickListener: PlaybackControlsView.OnVideoControlButtonClickListener = object : PlaybackControlsView.OnVideoControlButtonClickListener {
        override fun onPauseButtonClick() {
            val cardController = getCardController() ?: return
            cardController.onPauseButtonClick()
        }
        override fun onPlayButtonClick() {
            val cardController = getCardController() ?: return
            cardController.onPlayButtonClick()
        }

        override fun onSeek(position: Long) {
            val cardController = getCardController() ?: return
            cardController.onSeekVideoPosition(position)
        }

        override fun onStopButtonClick() {
            val cardController = getCardController() ?: return
            cardController.onStopButtonClick()
        }

        override fun onClosedCaptionsButtonClick(enableCaptions: Boolean) {
            val cardController = getCardController() ?: return
            cardController.onClosedCaptionsButtonClick(enableCaptions)
        }

        override fun onAudioButtonClick() {
            val cardController = getCardController() ?: return
            cardController.onAudioTrackSelectionButtonClicked()
        }
    }

    /**
     * Seek bar drags reach the same onSeekVideoPosition as the controls' onSeek, and are skipped
     * when there is no controller.
     */
    private val videoPositionChangeListener: VideoControlSeekBar.OnVideoPositionChangeListener = VideoControlSeekBar.OnVideoPositionChangeListener { position ->
        val cardController = getCardController()
        if (cardController != null) {
            cardController.onSeekVideoPosition(position)
        }
    }
}
