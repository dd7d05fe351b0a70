package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV

import androidx.annotation.VisibleForTesting
import tv.belsario.api.VideoTrackInfo
import tv.belsario.api.session.VideoTrackStatus
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.sync.channel.base.SyncMessageEmitter
import tv.belsario.sync.message.SyncAudioTrack
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.VideoStatusMessage
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.implementations.trackSelection.TrackSelectionCardContract
import tv.belsario.ui.presentations.cards.implementations.trackSelection.TrackSelectionCardOverlayFragment
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.utils.Logger

/**
 * Encapsulates the audio track selection flow and associated state and model checking.
 */
class AudioTrackSelectionManager(parentStateManager: TreeStateManager)
    : ThreadSafeStateManager(parentStateManager),
    TrackSelectionCardContract.Controller,
    SyncMessageEmitter.SyncMessageReceiver {

        private var lastKnownTrack: SyncAudioTrack? = null

        override fun show(): Boolean {
            // return early if the base state does not allow showing
            if (!super.show()) {
                // Nothing is shown or finished when the base state refuses.
                return false
            }
            Logger.i(LOG_TAG, "show")

            // If the card can not be shown, finish this flow
            if (!showTheCard()) {
                // Still returns true: the base show succeeded, and the flow is ended here rather
                // than left waiting with no card.
                onFinish()
                return true
            }

            return true
        }

        @VisibleForTesting
        fun showTheCard(): Boolean {
            val connectedDevice =
                CurrentDeviceModelFactory.getInstance().connectedDevice
            // Return early if no device is connected.
            if (connectedDevice == null) {
                return false
            }

            // check if audio track selection is enabled by looking at the screen device config
            val screenDeviceConfig = connectedDevice.screenDeviceConfig
            // Return early if audio track selection is not supported on the connected device.
            val isAudioTracksSupported =
                screenDeviceConfig.isAudioTrackEnabled(
                    CurrentVideoModel.getInstance().currentVideo?.isLive() ?: false
                )
            Logger.i(
                LOG_TAG,
                "isAudioTracksSupported: $isAudioTracksSupported"
            )
            if (!isAudioTracksSupported) {
                return false
            }


            // Check if the track selection card should be shown based on the available tracks and the selected track
            Logger.i(LOG_TAG, "show: availableTracks: " + availableTracks.size)
            Logger.i(
                LOG_TAG,
                "Selected Track: $selectedTrack"
            )
            // Return early if no tracks are available on the connected device. also the selected track should not be null
            if (availableTracks.isEmpty() || selectedTrack == null) {
                return false
            }

            // Only reached after all checks pass, so view stays unset whenever false is returned.
            view = BelsarioUi.getStackManager()
                .showTrackSelectionCard(this) as BaseCardView<*>?
            return true
        }

        override fun start(): Boolean {
            // return early if already started
            if (!super.start()) {
                return false
            }
            show()
            return true
        }

        override fun stop(): Boolean {
            // return early if already stopped
            if (!super.stop()) {
                return false
            }
            // Stopping always runs the same finish path as dismissal or a card that could not be
            // shown.
            onFinish()
            return true
        }

        // Listen for video status updates
        override fun addModelListeners() {
            super.addModelListeners()
            // Receives all sync messages. onReceive acts only on VideoStatusMessage.
            CurrentVideoModel.getInstance().addReceiver(this)
        }

        // Stop listening for video status updates
        override fun removeModelListeners() {
            super.removeModelListeners()
            CurrentVideoModel.getInstance().removeReceiver(this)
        }

        override fun didSelectTrack(trackInfo: VideoTrackInfo?) {
            // A null selection is ignored without logging.
            if (trackInfo == null) {
                return
            }
            val deviceController =
                CurrentDeviceModelFactory.getInstance().connectedDevice?.mDeviceController
            if (deviceController == null) {
                Logger.e(LOG_TAG, "Device controller is null, cannot set active tracks.")
                return
            }

            val currentVideoInfo =
                CurrentVideoModel.getInstance().currentVideo
            // With no current video the selection is dropped silently.
            currentVideoInfo?.let {
                deviceController.setActiveTracks(
                    it,
                    listOf(trackInfo),
                    2
                )
            }
        }

        override fun userPressedDismiss() {
            // Must be set before onFinish, which runs with it false after a user dismissal.
            shouldPopCardOnHide = false
            onFinish()
        }

        override val availableTracks: List<VideoTrackInfo> get() {
            // No connected device or no track status yields an empty list, which keeps the card
            // from showing.
            return getTrackStatus()?.getAvailableTracks()
                ?: emptyList()
        }

        override val selectedTrack: VideoTrackInfo? get() {
            return getTrackStatus()?.getCurrentTrack()
        }

        override val trackType: Int get() {
            // The same value is passed to setActiveTracks in didSelectTrack and used by
            // getTrackStatus.
            return 2
        }

        override fun onReceive(message: SyncMessage?) {
            if (message is VideoStatusMessage) {
                checkForTrackChanges(message)
            }
        }

        private fun getTrackStatus(): VideoTrackStatus? {
            val deviceController =
                CurrentDeviceModelFactory.getInstance().connectedDevice?.mDeviceController
            return deviceController?.getTrackStatus(trackType)
        }

        /**
         * Check for track changes in the given VideoStatusMessage and notify the view if the track has changed.
         */
        private fun checkForTrackChanges(message: VideoStatusMessage) {
            // Check for audio track changes
            message.getAudioTracks().currentAudioTrack?.let { audioTrack ->
                if (lastKnownTrack == null || audioTrack.getTrackId() != lastKnownTrack!!.getTrackId()) {
                    lastKnownTrack = audioTrack
                    (view as? TrackSelectionCardOverlayFragment)?.onTrackSelectionUpdated()
                }
            }
        }
}
