/*
 * Connects the current session's video client to a mini player view. init reads the session
 * manager and its current session's video client, then registers this view model as a status
 * listener. Status callbacks are published through LiveData, and the view reads them through
 * helpers that build thumbnail, title, subtitle, progress and scale values. init must run first,
 * because onStop and getCastingToMessage use the session manager and client it stores.
 */
package tv.belsario.ui.castbar.viewmodel

import android.content.Context
import android.widget.ImageView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.utils.Logger

class MiniPlayerLayoutViewModel: ViewModel(),
    VideoClient.VideoStatusListener {

    private val LOG_TAG: String = "VZBSDK_MiniPlayerViewModel"

    private val _videoStatusLiveData = MutableLiveData<VideoStatus>()
    val videoStatusLiveData: LiveData<VideoStatus> = _videoStatusLiveData

    private var sessionManager: BelsarioSessionManager? = null
    var videoClient: VideoClient? = null

    fun init() {
        Logger.d(LOG_TAG, "init")
        sessionManager = BelsarioContext.getInstance().sessionManager
        // With no current session, videoClient stays null and the add and remove listener calls do
        // nothing.
        videoClient = sessionManager?.currentSession?.videoClient
        addVideoStatusListener()
    }

    private fun addVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Added")
        videoClient?.addVideoStatusListener(this)
    }

    fun onStop() {
        removeVideoStatusListener()
    }

    fun removeVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Removed")
        videoClient?.removeVideoStatusListener(this)
    }

    override fun onVideoStatusUpdated(videoStatus: VideoStatus) {
        Logger.d(LOG_TAG, "onVideoStatusUpdated playerState = " + videoStatus.playerState)
        // Handle only valid status updates
        if(videoStatus.playerState != VideoStatus.PLAYER_STATE_IDLE) {
            // Idle updates are dropped, so observers keep the last non-idle status; setting value
            // requires the main thread.
            _videoStatusLiveData.value = videoStatus
        }
    }

    fun getThumbnailUrl(videoStatus: VideoStatus): String {
        val currentPlayable = CurrentVideoModel.getInstance().currentVideo
        // The current video's image wins; the status image is used only when there is no current
        // video or its imageURL is null.
        return currentPlayable?.imageURL ?: videoStatus.imageUrl
    }

    fun getTitleText(context: Context): String? {
        val currentPlayable = CurrentVideoModel.getInstance().currentVideo

        // Only an empty title, not a null one, switches to the casting message; a missing video or
        // null title returns null.
        return if (currentPlayable?.title?.isEmpty() == true) {
            getCastingToMessage(context)
        } else currentPlayable?.title
    }

    fun getSubTitleText(context: Context): String? {
        val currentPlayable = CurrentVideoModel.getInstance().currentVideo

        // An empty title takes precedence, so the subtitle is blank even if a subtitle exists.
        if (currentPlayable?.title?.isEmpty() == true) {
            // If title is empty then return "" as subtitle
            // as we show "Casting to" message in title
            return ""
        }

        // A null current video reaching this point yields null.
        return if (currentPlayable?.subTitle?.isEmpty() == true) {
            getCastingToMessage(context)
        } else currentPlayable?.subTitle
    }

    fun getCastingToMessage(context: Context): String {
        Logger.d(LOG_TAG, "getCastingToMessage")
        val belsarioScreen = sessionManager?.currentSession?.belsarioScreen
        val screenInfo = belsarioScreen?.screenInfo
        // Falls back to "TV" when the session, screen, screen info or name is missing.
        val screenFriendlyName = screenInfo?.friendlyName ?: "TV"
        return context.resources.getString(R.string.belsario_casting_to, screenFriendlyName)
    }

    fun getStreamDuration(videoStatus: VideoStatus): Int {
        // Live streams report 1 for both duration and position, for example a 1 of 1 progress.
        return if (videoStatus.isStreamLive) {
            1
        } else videoStatus.streamDuration.toInt()
    }

    fun getStreamPosition(videoStatus: VideoStatus): Int {
        return if (videoStatus.isStreamLive) {
            1
        } else videoStatus.streamPosition.toInt()
    }

    fun getScaleType(scaleTypeIndex : Int): ImageView.ScaleType {
        // Any index outside 0 to 3, such as -1 or 7, also maps to FIT_CENTER.
        return when(scaleTypeIndex) {
            0 -> ImageView.ScaleType.CENTER
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            3 -> ImageView.ScaleType.FIT_CENTER
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }
}
