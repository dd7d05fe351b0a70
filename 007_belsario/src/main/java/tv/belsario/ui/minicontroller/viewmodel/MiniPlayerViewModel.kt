package tv.belsario.ui.minicontroller.viewmodel

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.sdkutils.UiUtils
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Class with all business / presentation logic required for the mini player.
 */
internal class MiniPlayerViewModel() : ViewModel(),
    VideoClient.VideoStatusListener {

    private val LOG_TAG = "MiniPlayerViewModel"

    var sessionManager: BelsarioSessionManager? = null
    var videoClient: VideoClient? = null

    /**
     * Stays null until applyAttributeSet runs. While null, setPlaybackButtonState clears any tint.
     */
    private var playbackButtonTint: Int? = null

    private var disablePlayPauseButtonForLive: Boolean = false
    private var disableStopButton: Boolean = false


    // Live Data for videoStatus
    private val _videoStatusLiveData = MutableLiveData<VideoStatus>()
    val videoStatusLiveData: LiveData<VideoStatus>
        get() = _videoStatusLiveData

    private val _miniPlayerThumbnailFallbackLiveData = MutableLiveData<Drawable>()
    val miniPlayerThumbnailFallbackLiveData: LiveData<Drawable>
        get() = _miniPlayerThumbnailFallbackLiveData

    private val _progressDrawableLiveData = MutableLiveData<Drawable>()
    val progressDrawableLiveData: LiveData<Drawable>
        get() = _progressDrawableLiveData

    private val _miniPlayerBackgroundColorLiveData = MutableLiveData<Int>()
    val miniPlayerBackgroundColorLiveData: LiveData<Int>
        get() = _miniPlayerBackgroundColorLiveData

    private val _titleStyleLiveData = MutableLiveData<Int>()
    val titleStyleLiveData: LiveData<Int>
        get() = _titleStyleLiveData

    private val _subtitleStyleLiveData = MutableLiveData<Int>()
    val subtitleStyleLiveData: LiveData<Int>
        get() = _subtitleStyleLiveData

    fun init() {
        Logger.d(LOG_TAG,"init")
        sessionManager = BelsarioContext.getInstance().sessionManager
        // Captured once here and used by the click actions. Adding and removing the listener look
        // the client up through the current session each time.
        videoClient = sessionManager?.currentSession?.videoClient
        addVideoStatusListener()
    }

    private fun addVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Added " + sessionManager)
        sessionManager?.currentSession?.
        videoClient?.addVideoStatusListener(this)
    }


    /**
     * Counterpart to the listener attached in init.
     */
    fun removeVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Removed")
        sessionManager?.currentSession?.
        videoClient?.removeVideoStatusListener(this)
    }

    override fun onVideoStatusUpdated(videoStatus: VideoStatus?) {
        Logger.d(LOG_TAG, "onVideoStatusUpdated")
        // Null statuses are dropped, so observers keep the last non-null status.
        videoStatus?.apply {
            _videoStatusLiveData.value = videoStatus
        }
    }

    /**
     * This method takes as input the context of MiniController and extracts all attributes set
     * by a developer in Mini Player layout.
     * @param context
     */
    fun applyAttributeSet(context: Context) {
        // With a null AttributeSet, values come only from the theme and the default style
        // Widget_Belsario_Futura_BelsarioMiniPlayer.
        val attrArray = context.obtainStyledAttributes (null, R.styleable.VZBMiniPlayer, 0,
            R.style.Widget_Belsario_Futura_BelsarioMiniPlayer)
        disablePlayPauseButtonForLive = attrArray.getBoolean(R.styleable.VZBMiniPlayer_vzb_miniPlayerDisablePlayPauseButtonForLive, false)
        disableStopButton = attrArray.getBoolean(R.styleable.VZBMiniPlayer_vzb_miniPlayerDisableStopButton, false)
        // The playback tint defaults to black and the background to white. A style id of 0 means
        // no label style was set.
        playbackButtonTint = attrArray.getColor(R.styleable.VZBMiniPlayer_vzb_miniPlayerPlaybackButtonTint, ContextCompat.getColor(context, android.R.color.black));
        // This is null when the attribute is unset. An image load failure then clears the
        // thumbnail.
        _miniPlayerThumbnailFallbackLiveData.value = attrArray.getDrawable(R.styleable.VZBMiniPlayer_vzb_miniPlayerIconFallback)
        _progressDrawableLiveData.value = attrArray.getDrawable(R.styleable.VZBMiniPlayer_vzb_miniPlayerProgressBar)
        _miniPlayerBackgroundColorLiveData.value = attrArray.getColor(R.styleable.VZBMiniPlayer_vzb_miniPlayerBackgroundTint, ContextCompat.getColor(context, android.R.color.white));
        _titleStyleLiveData.value = attrArray.getResourceId(R.styleable.VZBMiniPlayer_vzb_miniPlayerTitleLabelStyle, 0)
        _subtitleStyleLiveData.value = attrArray.getResourceId(R.styleable.VZBMiniPlayer_vzb_miniPlayerSubtitleLabelStyle, 0)
        // Every value is read before the TypedArray is recycled. It must not be touched
        // afterwards.
        attrArray.recycle()
    }

    fun updateButtonState(playbackButton: ImageView, playerState: Int, isStreamLive: Boolean) {
        Logger.d(LOG_TAG, "updateButtonState")
        when (playerState) {
            // States 2 and 3 refresh the icon and click action. State 4 only disables the button.
            // Any other state leaves the button as it was.
            VideoStatus.PLAYER_STATE_PLAYING, VideoStatus.PLAYER_STATE_PAUSED -> {
                setPlaybackButtonState(playbackButton,playerState, isStreamLive)
            }

            VideoStatus.PLAYER_STATE_BUFFERING -> {
                playbackButton.isEnabled = false
            }
        }
    }

    /**
     * Uses "TV" as the screen name if the current screen has no friendly name
     * @param context context of application
     */
    fun getCastingToMessage(context: Context): String {
        Logger.d(LOG_TAG, "getCastingToMessage")
        var screenName = sessionManager?.currentSession?.belsarioScreen?.screenInfo?.friendlyName
        // Only a null name falls back to "TV". An empty name is passed through.
        screenName = if (screenName == null) "TV" else screenName
        return context.resources.getString(R.string.belsario_casting_to, screenName)
    }

    /**
     * Loads the image from url and if the image is not found then the fallback image is used.
     * @param url url of the image in case the image from backend is not found the fallback image is used.
     * @param view image view to which the image is to be loaded
     */
    fun loadImageURL(url: String, view: ImageView) {
        Logger.d(LOG_TAG, "loadImageURL with url = $url")

        // An empty url does nothing: the view keeps its previous image and the fallback is not
        // applied.
        if (!TextUtils.isEmpty(url)) {
            UiUtils.getImageAsync(url, object : ICommandCallback<Bitmap> {
                override fun onSuccess(result: Bitmap) {
                    view.setImageBitmap(result)
                }

                override fun onFailure(error: BelsarioError) {
                    view.setImageDrawable(miniPlayerThumbnailFallbackLiveData.value)
                    Logger.w(LOG_TAG, "image load failed")
                }
            })
        }
    }

    /**
     * Updates the state of playback button according to the [playerState]. Icon is either play/pause/stop, based on playerState.
     *
     * Three attributes associated with this method are
     * +  [R.styleable.VZBMiniPlayer_vzb_miniPlayerDisablePlayPauseButtonForLive] : Shows a stop or pause icon instead of play/pause for live streams.
     * +  [R.styleable.VZBMiniPlayer_vzb_miniPlayerDisableStopButton]: For live streams, shows a disabled pause icon instead of the stop icon.
     * +  [R.styleable.VZBMiniPlayer_vzb_miniPlayerPlaybackButtonTint]: Tint of the pause/play icon.
     * @param playerState value of player state present in [VideoStatus]
     * @param isStreamLive whether the current stream is live
     */
    private fun setPlaybackButtonState(playbackButton: ImageView, playerState: Int, isStreamLive:Boolean) {
        Logger.d(LOG_TAG, "setPlaybackButtonState")
        // Re-enabled here because state 4 disables the button in updateButtonState.
        playbackButton.isEnabled = true
        val isPlaying = VideoStatus.PLAYER_STATE_PLAYING == playerState
        // The listener is rebuilt on every update so it captures the current isPlaying and
        // isStreamLive.
        playbackButton.setOnClickListener(createPlaybackButtonClickListener(isPlaying, isStreamLive))

        // The live-stream settings take priority over play/pause. With both flags set, the button
        // is disabled and shows pause. With only the play/pause flag set, it shows stop.
        if(isStreamLive && disablePlayPauseButtonForLive) {
            if (disableStopButton) {
                playbackButton.isEnabled = false
                Logger.d(LOG_TAG, "setPlaybackButtonState disableStopButton")
                playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_pause)
            } else {
                Logger.d(LOG_TAG, "setPlaybackButtonState !disableStopButton")
                playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_stop)
            }
        } else if (VideoStatus.PLAYER_STATE_PLAYING == playerState) {
            Logger.d(LOG_TAG, "setPlaybackButtonState PLAYER_STATE_PLAYING")
            playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_pause)
        } else if (VideoStatus.PLAYER_STATE_PAUSED == playerState) {
            Logger.d(LOG_TAG, "setPlaybackButtonState PLAYER_STATE_PAUSED")
            playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_play)
        }

        // The tint is applied to whichever icon was just set. A null tint list clears any earlier
        // tint.
        val currentDrawable = playbackButton.drawable
        val tint = if (playbackButtonTint != null) ColorStateList.valueOf(playbackButtonTint!!) else null
        DrawableCompat.setTintList(currentDrawable, tint)
        playbackButton.setImageDrawable(currentDrawable)

    }

    /**
     * Work on the click on the Play button.
     * As per the [isPlaying] state of player on SenderTV, plays or pauses the media.
     * @param isPlaying boolean indicating whether the player is playing or paused on SenderTV
     * @param isStreamLive boolean indicating whether current asset is lived
     */
    private fun createPlaybackButtonClickListener(isPlaying: Boolean, isStreamLive: Boolean): View.OnClickListener {
        Logger.d(LOG_TAG, "createPlaybackButtonClickListener")
        return object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Uses the client captured in init. If it is null, the click does nothing.
                videoClient?.run {
                    // These branches mirror setPlaybackButtonState: stop only when the stop icon
                    // is shown, otherwise pause while state 2, else play.
                    if (isStreamLive && disablePlayPauseButtonForLive && !disableStopButton) {
                        stop()
                    } else if (isPlaying) {
                        pause()
                    } else {
                        play()
                    }
                }
            }
        }
    }
}
