/*
 * Backs a cast mini-player: init() fetches the current session's video client from the shared
 * BelsarioSessionManager and registers this view model as its status listener, and onStop()
 * unregisters it. Each non-idle status update is pushed to videoStatusLiveData for observers. The
 * other methods turn that status plus CurrentVideoModel's current video into display values such
 * as thumbnail, title, subtitle, progress numbers and image scale type.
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

class MiniPlayerLayoutViewModel : ViewModel(), VideoClient.VideoStatusListener {

  private val LOG_TAG = "VZBSDK_MiniPlayerViewModel"

  /**
   * Set only by init(); the casting-to message reads the device's friendly name from it, so before
   * init() that message always falls back to "TV".
   */
  private var sessionManager: BelsarioSessionManager? = null
  var videoClient: VideoClient? = null

  private val _videoStatusLiveData = MutableLiveData<VideoStatus>()
  val videoStatusLiveData: LiveData<VideoStatus> = _videoStatusLiveData

  /**
   * Call once before observing; with no current session, videoClient stays null and the listener
   * add and remove calls quietly do nothing.
   */
  fun init() {
    Logger.d(LOG_TAG, "init")
    sessionManager = BelsarioContext.getInstance().sessionManager

    val currentSession = sessionManager?.currentSession
    videoClient = currentSession?.videoClient

    addVideoStatusListener()
  }

  //Video Status Listeners
  private fun addVideoStatusListener() {
    Logger.d(LOG_TAG, "VideoStatusListener Added")
    videoClient?.addVideoStatusListener(this)
  }

  fun onStop() {
    removeVideoStatusListener()
  }

  /**
   * Removes from the client stored by init(), so if init() ran again after a session change, the
   * listener on the earlier client is never removed here.
   */
  fun removeVideoStatusListener() {
    Logger.d(LOG_TAG, "VideoStatusListener Removed")
    videoClient?.removeVideoStatusListener(this)
  }

  override fun onVideoStatusUpdated(videoStatus: VideoStatus) {
    Logger.d(LOG_TAG, "onVideoStatusUpdated")

    // Updates with player state 0 are not published
    if (videoStatus.playerState != VideoStatus.PLAYER_STATE_IDLE) {
      _videoStatusLiveData.value = videoStatus
    }
  }

  /**
   * The current video's image wins; the status image is used only when there is no current video
   * or its imageURL is null.
   */
  fun getThumbnailUrl(videoStatus: VideoStatus) : String {
    val currentPlayable = CurrentVideoModel.getInstance().currentVideo

    return if (currentPlayable != null) {
      currentPlayable.imageURL ?: videoStatus.imageUrl
    } else {
      videoStatus.imageUrl
    }
  }

  /**
   * Only an empty title is replaced, with "Casting to <name>"; a missing current video or a null
   * title returns null.
   */
  fun getTitleText(context: Context): String? {
    val currentPlayable = CurrentVideoModel.getInstance().currentVideo
    return if (currentPlayable?.title?.isEmpty() == true) {
      getCastingToMessage(context)
    } else {
      currentPlayable?.title
    }
  }

  /**
   * Checked in order: an empty title gives "" because the title line already shows the casting
   * message, then an empty subtitle shows the casting message there instead.
   */
  fun getSubTitleText(context: Context): String? {
    val currentPlayable = CurrentVideoModel.getInstance().currentVideo

    return when {
      currentPlayable?.title?.isEmpty() == true -> {
        ""
      }
      currentPlayable?.subTitle?.isEmpty() == true -> {
        getCastingToMessage(context)
      }
      else -> {
        currentPlayable?.subTitle
      }
    }
  }

  fun getCastingToMessage(context: Context): String {
    Logger.d(LOG_TAG, "getCastingToMessage")
    val friendlyName = sessionManager
            ?.currentSession
            ?.belsarioScreen
            ?.screenInfo
            ?.friendlyName
            ?: "TV"
    return context.resources.getString(R.string.belsario_casting_to, friendlyName)
  }

  fun getStreamDuration(videoStatus: VideoStatus): Int {
    // Note: Return 1 for LIVE streams without DVR support
    return if (videoStatus.isStreamLive && !videoStatus.isDVRSupported) 1 else videoStatus.streamDuration.toInt()
  }

  fun getStreamPosition(videoStatus: VideoStatus): Int {
    // Note: Return 1 for LIVE streams without DVR support
    return if (videoStatus.isStreamLive && !videoStatus.isDVRSupported) 1 else videoStatus.streamPosition.toInt()
  }

  /**
   * Index 3 and any unknown index, including negatives, both map to FIT_CENTER.
   */
  fun getScaleType(scaleTypeIndex: Int): ImageView.ScaleType {
    val scaleType: ImageView.ScaleType
    scaleType = when (scaleTypeIndex) {
      0 -> ImageView.ScaleType.CENTER
      1 -> ImageView.ScaleType.CENTER_CROP
      2 -> ImageView.ScaleType.CENTER_INSIDE
      3 -> ImageView.ScaleType.FIT_CENTER
      else -> ImageView.ScaleType.FIT_CENTER
    }
    return scaleType
  }
}
