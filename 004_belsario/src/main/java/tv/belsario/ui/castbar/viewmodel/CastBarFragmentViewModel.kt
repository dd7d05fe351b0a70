/*
 * Turns the cast session state and the current video's player state into one CastBarState stream
 * for the cast bar UI. onStart gets the session manager from BelsarioContext, registers as a
 * session listener and replays the current state, while onStop and onCleared unregister both
 * listeners. Session callbacks set NO_DEVICE_AVAILABLE, NOT_CONNECTED, CONNECTING and CONNECTED.
 * Once connected, the video status listener moves the bar between CONNECTED and PLAYING. Both
 * paths share lastCastBarState, so a state is posted to the LiveData only when it differs from the
 * last one.
 */
package tv.belsario.ui.castbar.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.utils.Logger

class CastBarFragmentViewModel : ViewModel(), SessionStateListener,
    VideoClient.VideoStatusListener {

    private val LOG_TAG = "VZBSDK_CastBarFragmentViewModel"

    var sessionManager: BelsarioSessionManager? = null
    private val _stateLiveData = MutableLiveData<CastBarState>()
    val stateLiveData: LiveData<CastBarState> = _stateLiveData

    var isCastBarVisible = false
    /**
     * Last state posted. It starts at NO_DEVICE_AVAILABLE, so a first session state of 1 posts
     * nothing and the LiveData keeps no value.
     */
    var lastCastBarState: CastBarState = CastBarState.NO_DEVICE_AVAILABLE
    var videoStatus: VideoStatus? = null

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
        sessionManager = BelsarioContext.getInstance().sessionManager
        sessionManager?.addSessionStateListener(this)
        // Replays the present state at once. With no session manager the value falls back to 1,
        // the no-device state.
        onSessionStateChanged(sessionManager?.sessionState ?: 1)
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        sessionManager?.removeSessionStateListener(this)
        // Removal reaches the video client through the current session, so nothing is removed if
        // there is no session at that point.
        removeVideoStatusListener()
    }

    override fun onCleared() {
        super.onCleared()
        Logger.d(LOG_TAG, "onCleared")
        sessionManager?.removeSessionStateListener(this)
        removeVideoStatusListener()
    }

    override fun onSessionStateChanged(newState: Int) {
        Logger.d(LOG_TAG, "onSessionStateChanged newState = $newState")

        // Session states: 1 no devices, 2 not connected, 3 connecting, 4 connected
        when(newState) {
            1 -> {
                if (lastCastBarState != CastBarState.NO_DEVICE_AVAILABLE) {
                    // Stops video updates first so they can no longer move the bar away from the
                    // state set here. CONNECTING keeps the listener.
                    removeVideoStatusListener()
                    _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
                    lastCastBarState = CastBarState.NO_DEVICE_AVAILABLE
                }
            }
            2 -> {
                if (lastCastBarState != CastBarState.NOT_CONNECTED) {
                    removeVideoStatusListener()
                    _stateLiveData.value = CastBarState.NOT_CONNECTED
                    lastCastBarState = CastBarState.NOT_CONNECTED
                }
            }
            3 -> {
                if (lastCastBarState != CastBarState.CONNECTING) {
                    _stateLiveData.value = CastBarState.CONNECTING
                    lastCastBarState = CastBarState.CONNECTING
                }
            }
            4 -> {
                if (lastCastBarState != CastBarState.CONNECTED) {
                    // Show connected until the video status moves the bar to playing
                    _stateLiveData.value = CastBarState.CONNECTED
                    lastCastBarState = CastBarState.CONNECTED
                }
                // Runs on every state 4 callback, not only on the change to CONNECTED, so each one
                // re-reads the current video status.
                addVideoStatusListener()
            }
        }
    }

    private fun addVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Added")
        sessionManager?.getCurrentSession()?.videoClient?.addVideoStatusListener(this)
        val status = sessionManager?.getCurrentSession()?.videoClient?.videoStatus
        // Pushes the current status through the same handler. For example, a session that is
        // already playing goes CONNECTED and then straight to PLAYING without waiting for the next
        // update.
        onVideoStatusUpdated(status)
    }

    private fun removeVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Removed")
        sessionManager?.getCurrentSession()?.videoClient?.removeVideoStatusListener(this)
    }

    override fun onVideoStatusUpdated(videoStatus: VideoStatus?) {
        Logger.d(LOG_TAG, "onVideoStatusUpdated playerState = ${videoStatus?.playerState}")

        this.videoStatus = videoStatus

        // A null status, or a player state in neither list, matches no branch and leaves the bar
        // unchanged.
        when (videoStatus?.playerState) {
            VideoStatus.PLAYER_STATE_PLAYING, VideoStatus.PLAYER_STATE_PAUSED, VideoStatus.PLAYER_STATE_BUFFERING, VideoStatus.PLAYER_STATE_LOADING, VideoStatus.PLAYER_STATE_STARTED -> {
                if (lastCastBarState != CastBarState.PLAYING) {
                    lastCastBarState = CastBarState.PLAYING
                    _stateLiveData.value = CastBarState.PLAYING
                }
            }
            VideoStatus.PLAYER_STATE_ENDED, VideoStatus.PLAYER_STATE_STOPPED, VideoStatus.PLAYER_STATE_ERROR, VideoStatus.PLAYER_STATE_STOPPED_ON_DISCONNECT, VideoStatus.PLAYER_STATE_IDLE -> {
                if (lastCastBarState != CastBarState.CONNECTED) {
                    _stateLiveData.value = CastBarState.CONNECTED
                    lastCastBarState = CastBarState.CONNECTED
                }
            }
        }
    }
}
