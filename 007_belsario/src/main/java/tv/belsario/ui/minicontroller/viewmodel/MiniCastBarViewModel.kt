/*
 * Decides whether the mini cast bar is shown, from the session state and the player status.
 * onStart takes the session manager from BelsarioContext, registers for session changes and
 * replays the current state at once. Session state 4 attaches a video status listener. States 1
 * and 2 detach it and hide the bar. Player updates then show the bar as CASTING, or hide it.
 * onStop undoes both registrations, so it should pair with each onStart.
 */
package tv.belsario.ui.minicontroller.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.utils.Logger

internal class MiniCastBarViewModel: ViewModel(), SessionStateListener,
    VideoClient.VideoStatusListener {

    private val LOG_TAG = "MiniCastBarViewModel"

    // Live Data for Mini Controller State
    private val _stateLiveData = MutableLiveData<MiniControllerState>()
    val stateLiveData: LiveData<MiniControllerState>
        get() = _stateLiveData

    private val _showMiniCastBarLiveData = MutableLiveData<Boolean>()
    val showMiniCastBarLiveData: LiveData<Boolean>
        get() = _showMiniCastBarLiveData

    var sessionManager: BelsarioSessionManager? = null

    var isMiniCastBarVisible: Boolean = false

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
        // The manager is fetched again on every onStart, so a later call picks up whatever
        // BelsarioContext holds then.
        sessionManager = BelsarioContext.getInstance().sessionManager
        sessionManager?.addSessionStateListener(this)

        // Without a session manager the state is treated as 1
        onSessionStateChanged(sessionManager?.sessionState ?:
        1 )
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        sessionManager?.removeSessionStateListener(this)
        // The video status listener is removed here too, since state 4 may have attached it with
        // no later state 1 or 2 to detach it.
        removeVideoStatusListener()
    }

    private fun addVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Added")
        sessionManager?.currentSession?.
        videoClient?.addVideoStatusListener(this)
    }

    private fun removeVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Removed")
        sessionManager?.currentSession?.
        videoClient?.removeVideoStatusListener(this)
    }

    /**
     * Any state other than 1, 2 or 4 falls through the when unhandled and leaves both the listener
     * and the bar untouched.
     */
    override fun onSessionStateChanged(newState: Int) {
        Logger.d(LOG_TAG, "onSessionStateChanged")
        when (newState) {
            2 -> {
                removeVideoStatusListener()
                _showMiniCastBarLiveData.value = false
            }
            4 -> {
                // This only attaches the listener; the bar's visibility waits for the first video
                // status update.
                addVideoStatusListener()
            }
            1 -> {
                removeVideoStatusListener()
                _showMiniCastBarLiveData.value = false
            }
        }
    }

    override fun onVideoStatusUpdated(videoStatus: VideoStatus?) {
        Logger.d(LOG_TAG, "onVideoStatusUpdated")
        // A null status gives a null player state, which matches no branch, so both LiveData keep
        // their last values.
        val playerState = videoStatus?.playerState
        if (playerState == VideoStatus.PLAYER_STATE_PLAYING ||
            playerState == VideoStatus.PLAYER_STATE_PAUSED ||
            playerState == VideoStatus.PLAYER_STATE_BUFFERING) {
            _showMiniCastBarLiveData.value = true
            // This is the only place stateLiveData is written, so hiding the bar later leaves it
            // at CASTING.
            _stateLiveData.value = MiniControllerState.CASTING
        }
        else if (playerState == VideoStatus.PLAYER_STATE_IDLE ||
            playerState == VideoStatus.PLAYER_STATE_ENDED ||
            playerState == VideoStatus.PLAYER_STATE_STOPPED ||
            playerState == VideoStatus.PLAYER_STATE_ERROR ||
            playerState == VideoStatus.PLAYER_STATE_STOPPED_ON_DISCONNECT
        ) {
            _showMiniCastBarLiveData.value = false
        }
        else if(playerState == VideoStatus.PLAYER_STATE_LOADING ||
            playerState == VideoStatus.PLAYER_STATE_STARTED) {
            // These player states leave the bar unchanged
        }
    }
}
