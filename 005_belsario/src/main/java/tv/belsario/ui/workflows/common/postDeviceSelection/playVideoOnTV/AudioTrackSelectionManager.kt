/*
 * Shows a track picker card for the connected device and passes the user's choice back to it.
 * start calls show, which puts up the card only when the device's screen config enables audio
 * tracks for the current video, whether live or not, and the device controller reports tracks and
 * a current track; otherwise the manager finishes at once. The track list and current track are
 * read again from the device controller on each call. While model listeners are registered, status
 * messages refresh the card whenever the current audio track id changes.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV

import androidx.annotation.VisibleForTesting
import tv.belsario.api.VideoTrackInfo
import tv.belsario.api.session.VideoTrackStatus
import tv.belsario.config.api.ConfigManager
import tv.belsario.model.controllers.devices.base.DeviceController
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

class AudioTrackSelectionManager(
    parentStateManager: TreeStateManager
) : ThreadSafeStateManager(parentStateManager), TrackSelectionCardContract.Controller, SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Last current audio track seen in a status message. It starts as null, so the first non-null
     * track always refreshes the card.
     */
    private var lastKnownTrack: SyncAudioTrack? = null

    override fun show(): Boolean {
        val canShow = super.show()
        if (!canShow) {
            return false
        }
        Logger.i(LOG_TAG, "show")
        // If the card cannot be shown, the manager finishes straight away, yet show still returns
        // true because the base show succeeded.
        if(!showTheCard())
            onFinish()
        return true
    }

    // Shows the card only when the device supports audio tracks and tracks are available
    @VisibleForTesting
    fun showTheCard():Boolean {
        // Returns false when no device is connected.
        val connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice() ?: return false
        val screenDeviceConfig = ConfigManager.getInstance()
                .getScreenDeviceConfig(
                    connectedDevice.getDeviceType().mConfigName
                )
        val currentVideo = CurrentVideoModel.getInstance().getCurrentVideo()
        // A missing current video counts as not live.
        val isLiveStream = currentVideo?.isLive ?: false
        val isAudioTracksSupported = screenDeviceConfig.isAudioTrackEnabled(isLiveStream)
        Logger.i(LOG_TAG, "isAudioTracksSupported: $isAudioTracksSupported")
        if(!isAudioTracksSupported) {
            return false
        }
        Logger.i(LOG_TAG, "show: availableTracks: " + availableTracks.size)
        Logger.i(LOG_TAG, "Selected Track: " + selectedTrack)
        // Both a non-empty track list and a selected track are needed.
        if (availableTracks.isEmpty() ||
            selectedTrack == null) {
            return false
        }
        // This manager is passed to the card as its controller and the result is kept as view.
        view = BelsarioUi.getStackManager()
            .showTrackSelectionCard(this@AudioTrackSelectionManager) as BaseCardView
        return true
    }

    override fun start(): Boolean {
        val canStart = super.start()
        if (!canStart) {
            return false
        }
        show()
        return true
    }

    override fun stop(): Boolean {
        val canStop = super.stop()
        if (!canStop) {
            return false
        }
        onFinish()
        return true
    }

    override fun addModelListeners() {
        super.addModelListeners()
        // This registration is what lets onReceive get video status messages; removeModelListeners
        // undoes it.
        CurrentVideoModel.getInstance().addReceiver(this)
    }

    override fun removeModelListeners() {
        super.removeModelListeners()
        CurrentVideoModel.getInstance().removeReceiver(this)
    }

    override fun didSelectTrack(trackInfo: VideoTrackInfo?) {
        // A null pick is ignored.
        if (trackInfo == null) {
            return
        }
        val deviceController = CurrentDeviceModelFactory.getInstance().connectedDevice?.mDeviceController
        if (deviceController == null) {
            Logger.e(LOG_TAG, "Device controller is null, cannot set active tracks.")
            return
        }
        // With no current video nothing is sent; the one chosen track is wrapped in a list for
        // setActiveTracks.
        CurrentVideoModel.getInstance().currentVideo?.let {
            deviceController.setActiveTracks(it, listOf(trackInfo), trackType)
        }
    }

    override fun userPressedDismiss() {
        // The flag is cleared before onFinish runs, so it is already false while finishing.
        shouldPopCardOnHide = false
        onFinish()
    }

    override fun getAvailableTracks(): List<VideoTrackInfo> {
        // Both getters query the device controller on every call; with no controller or no status
        // they give an empty list or null.
        val videoTrackStatus = getTrackStatus()
        return videoTrackStatus?.availableTracks ?: emptyList()
    }

    override fun getSelectedTrack(): VideoTrackInfo? {
        val videoTrackStatus = getTrackStatus()
        return videoTrackStatus?.currentTrack
    }

    override fun getTrackType(): Int {
        return 2
    }

    override fun onReceive(message: SyncMessage?) {
        // Messages that are not VideoStatusMessage are ignored.
        val videoStatusMessage = message as? VideoStatusMessage
        videoStatusMessage?.let {
            checkForTrackChanges(it)
        }
    }

    private fun getTrackStatus(): VideoTrackStatus? {
        val deviceInstance = CurrentDeviceModelFactory.getInstance().connectedDevice
        val deviceController: DeviceController? = deviceInstance?.mDeviceController
        deviceController?.let { controller ->
            return controller.getTrackStatus(trackType)
        }
        return null
    }

    private fun checkForTrackChanges(videoStatusMessage: VideoStatusMessage) {
        val currentAudioTrack = videoStatusMessage.audioTracks.currentAudioTrack
        currentAudioTrack?.let {
            // Example: lastKnownTrack has trackId "a"; a message with "a" does nothing, one with
            // "b" stores it and refreshes the card. A null current track leaves lastKnownTrack
            // unchanged.
            if(lastKnownTrack == null || it.trackId != lastKnownTrack?.trackId) {
                lastKnownTrack = it
                (view as? TrackSelectionCardOverlayFragment)?.onTrackSelectionUpdated()
            }
        }
    }
}
