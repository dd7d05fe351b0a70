package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV

import androidx.annotation.VisibleForTesting
import tv.belsario.api.VideoTrackInfo
import tv.belsario.api.session.VideoTrackStatus
import tv.belsario.config.api.ConfigManager
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.sync.channel.base.SyncMessageEmitter
import tv.belsario.sync.message.SyncAudioTrack
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.VideoStatusMessage
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.implementations.trackSelection.TrackSelectionCardContract
import tv.belsario.ui.presentations.cards.implementations.trackSelection.TrackSelectionCardOverlayFragment
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.utils.Logger

//
// AudioTrackSelectionManager
// Manages the UI for displaying and selecting available audio tracks during playback.
//
class AudioTrackSelectionManager(parentStateManager: TreeStateManager) :
    ThreadSafeStateManager(parentStateManager),
    TrackSelectionCardContract.Controller,
    SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Caches the last known active track to determine if an incoming video status
     * message represents a change.
     */
    private var lastKnownTrack: SyncAudioTrack? = null

    // ////////////////////////
    // State Manager Methods
    // ////////////////////////

    override fun show(): Boolean {
        // If base method decides not to proceed, return false
        if (!super.show()) return false
        Logger.i(LOG_TAG, "show")

        // Finish right away when there is no card to show
        if (!showTheCard()) {
            // Still returns true when no card is shown, because the manager has already finished
            // itself here.
            onFinish()
        }
        return true
    }

    @VisibleForTesting
    fun showTheCard(): Boolean {
        // Don't show the card in case audio track is not supported.
        val connectedDevice = CurrentDeviceModelFactory.getInstance().connectedDevice
        // With no connected device there is no config to check, so no card is shown.
        if (connectedDevice == null) {
            return false
        }

        val connectedDeviceType = connectedDevice.deviceType

        // Check configuration to ensure the feature is enabled for this device.
        val screenDeviceConfig = ConfigManager.getInstance()
            .getScreenDeviceConfig(connectedDeviceType.mConfigName)
        // When there is no current video, it counts as not live.
        val isAudioTracksSupported = screenDeviceConfig.isAudioTrackEnabled(
            CurrentVideoModel.getInstance().currentVideo?.isLive ?: false,
        )
        Logger.i(
            LOG_TAG,
            "isAudioTracksSupported: $isAudioTracksSupported",
        )
        if (!isAudioTracksSupported) {
            return false
        }

        // Do not render if data is not available.
        Logger.i(LOG_TAG, "show: availableTracks: ${availableTracks.size}")
        Logger.i(LOG_TAG, "Selected Track: $selectedTrack")
        // Both a non-empty track list and a current selection are required. Either one missing
        // ends the flow without any UI.
        if (availableTracks.isEmpty() || selectedTrack == null) {
            return false
        }

        // Add UI card to the stack
        view = BelsarioUi.getStackManager().showTrackSelectionCard(this)
        return true
    }

    override fun start(): Boolean {
        if (!super.start()) return false
        // The result of show() is ignored, so start succeeds even when the card finishes
        // immediately.
        show()
        return true
    }

    override fun stop(): Boolean {
        // If base class is not stopping, exit
        if (!super.stop()) return false
        onFinish()
        return true
    }

    override fun addModelListeners() {
        super.addModelListeners()
        // Registers for status messages from the video model so that onReceive can track audio
        // changes. It is undone in removeModelListeners.
        CurrentVideoModel.getInstance().addReceiver(this)
    }

    override fun removeModelListeners() {
        super.removeModelListeners()
        CurrentVideoModel.getInstance().removeReceiver(this)
    }

    // //////////////////////////////////////////
    // TrackSelectionCardContract.Controller
    // //////////////////////////////////////////

    override fun didSelectTrack(trackInfo: VideoTrackInfo?) {

        if (trackInfo == null) return

        val currentDevice = CurrentDeviceModelFactory.getInstance().connectedDevice
        // Check for a valid controller before proceeding.
        val controller = currentDevice?.mDeviceController
        if (controller == null) {
            Logger.e(LOG_TAG, "Device controller is null, cannot set active tracks.")
            return
        }
        val currentVideoInfo = CurrentVideoModel.getInstance().currentVideo
        // With no current video, the selection is dropped without logging.
        if (currentVideoInfo != null) {
            // Delegate the track selection logic to the device controller.
            // 2 is the audio track type
            controller.setActiveTracks(
                currentVideoInfo,
                listOf(trackInfo),
                2,
            )
        }
    }

    /**
     * Handles the user's own dismissal, as opposed to teardown started by stop().
     */
    override fun userPressedDismiss() {
        // By setting this to false, we prevent the card from being popped
        // from the stack when hide() is later called.
        shouldPopCardOnHide = false
        // Proceed with the standard finish logic to tear down the manager.
        onFinish()
    }

    override fun getAvailableTracks(): List<VideoTrackInfo> {
        // Yields an empty list when the device, controller or track status is missing.
        return trackStatus?.getAvailableTracks<VideoTrackInfo>().orEmpty()
    }

    override fun getSelectedTrack(): VideoTrackInfo? {
        return trackStatus?.getCurrentTrack()
    }

    // Audio track type
    override fun getTrackType(): Int {
        // Must stay equal to the literal 2 passed to setActiveTracks in didSelectTrack. Otherwise
        // the listed tracks and the applied type would differ.
        return 2
    }

    // //////////////////////////////////////////
    // SyncMessageEmitter.SyncMessageReceiver
    // //////////////////////////////////////////
    override fun onReceive(message: SyncMessage?) {
        // Message types other than VideoStatusMessage are ignored.
        if (message is VideoStatusMessage) {
            checkForTrackChanges(message)
        }
    }

    // //////////////////////////////////////////
    // Private Helpers
    // //////////////////////////////////////////

    private val trackStatus: VideoTrackStatus?
        get() = CurrentDeviceModelFactory.getInstance().connectedDevice?.mDeviceController?.getTrackStatus(trackType)

    /**
     * Checks if the active audio track has changed based on a status message.
     * @param videoStatusMessage The incoming message from the device.
     */
    private fun checkForTrackChanges(videoStatusMessage: VideoStatusMessage) {
        val currentTrackOnTv = videoStatusMessage.audioTracks.currentAudioTrack
        // A message with no current track leaves lastKnownTrack unchanged. A later track with the
        // same id therefore triggers no update.
        if (currentTrackOnTv != null) {
            // Only process if there's no last known track or if the ID has changed.
            if (lastKnownTrack == null || currentTrackOnTv.trackId != lastKnownTrack?.trackId) {
                // Because the cache starts as null, the first non-null track always notifies the
                // card. After that, only a change of trackId does.
                lastKnownTrack = currentTrackOnTv
                // Notify card to update UI state
                (view as? TrackSelectionCardOverlayFragment)?.onTrackSelectionUpdated()
            }
        }
    }
}
