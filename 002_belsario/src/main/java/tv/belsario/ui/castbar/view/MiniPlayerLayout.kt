/*
 * Builds a mini player bar that shows a thumbnail, a title, a subtitle, a progress bar and a
 * play/pause/stop button for a video session. Construction inflates the layout, reads the styled
 * attributes, starts the shared view model and renders the initial status. After that, each status
 * published by the view model's live data redraws the view and the button. The owning screen must
 * call onStop and onStart so that the view model is paused and started again. Button clicks are
 * routed to the view model's VideoClient according to whether the stream is live and how live
 * content is configured.
 */
package tv.belsario.ui.castbar.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.belsario.R
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.castbar.viewmodel.MiniPlayerLayoutViewModel
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * The playing state view of the cast tool bars. It shows a thumbnail of the
 * streaming video, stop/play/pause button and a progress bar.
 */
class MiniPlayerLayout(private var activity: Context, private var videoStatus: VideoStatus) :
    RelativeLayout(activity) {
    private lateinit var baseView: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleLabelView: TextView
    private lateinit var subtitleLabelView: TextView
    private lateinit var playbackButton: ImageView
    private lateinit var progressBar: ProgressBar

    /**
     * Created on first use, which is the viewModel.init() call in init(). The cast means the
     * context must be a FragmentActivity, otherwise creation throws.
     */
    private val viewModel: MiniPlayerLayoutViewModel by lazy { createVM() }

    private fun createVM(): MiniPlayerLayoutViewModel {
        return ViewModelProviders
            .of(activity as FragmentActivity)
            .get(MiniPlayerLayoutViewModel::class.java)
    }

    private var lastThumbnailUrl = ""
    private var lastPlayerState: Int = 0
    private var isPlaying: Boolean = false
    private var isStreamLive: Boolean = false
    private var miniPlayerThumbnailFallback: Drawable? = null
    /**
     * Stays -1 when the style does not set the poster scale attribute. The view model then turns
     * it into an ImageView scale type.
     */
    private var scaleType = -1
    private var isStopped = false

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
        // The first onStart after construction does nothing, because init() has already started
        // the view model. Only a restart after onStop calls init() on it again.
        if (isStopped) {
            isStopped = false
            viewModel.init()
        }
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        viewModel.onStop()
        isStopped = true
    }

    /**
     * This block must stay below the property initializers. If it ran earlier, the initializers
     * would then overwrite what init() set, such as the fallback drawable, the scale type and the
     * live flag.
     */
    init {
        init()
    }

    private fun init() {
        Logger.d(LOG_TAG, "init")

        LayoutInflater.from(activity).inflate(R.layout.vzb_mini_player, this)

        baseView = this.findViewById<View>(R.id.mini_player_root) as RelativeLayout
        thumbnailView = this.findViewById<View>(R.id.thumbnail_view) as ImageView
        lastThumbnailUrl = ""
        titleLabelView = this.findViewById<View>(R.id.title_view) as TextView
        subtitleLabelView = this.findViewById<View>(R.id.subtitle_view) as TextView
        playbackButton = this.findViewById<View>(R.id.button) as ImageView
        progressBar = this.findViewById(R.id.progress_bar)

        applyAttributeSet()

        //
        // View Model
        //
        viewModel.init()
        observeLiveData()

        isStreamLive = videoStatus.isStreamLive

        updateView(videoStatus)
        updateButtonState(videoStatus.playerState, videoStatus.isAdPlaying)

        playbackButton.setOnClickListener(createPlaybackButtonClickListener())
    }

    // Apply the configuration from CastBar attribute
    fun applyAttributeSet() {
        Logger.d(LOG_TAG, "applyAttributeSet")
        // A null attribute set means every value comes from the default style. A missing resource
        // id falls back to 0 for the text appearance.
        val a = activity.obtainStyledAttributes(
            null, R.styleable.VZBCastBar, 0, R.style.Widget_Belsario_Futura_BelsarioCastBar
        )
        miniPlayerThumbnailFallback = a.getDrawable(R.styleable.VZBCastBar_vzb_castBarPlayingThumbnailFallback)
        var initialStyleId = a.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingTitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(titleLabelView, initialStyleId)
        initialStyleId = a.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingSubtitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(subtitleLabelView, initialStyleId)
        scaleType = a.getInt(R.styleable.VZBCastBar_vzb_castBarPosterImageScaleType, -1)
        // The TypedArray must be recycled after the last read. Any further get calls have to come
        // before this line.
        a.recycle()
    }

    private fun observeLiveData() {
        // The context must also be a LifecycleOwner. Updates then stop with that owner's
        // lifecycle, without any manual removal.
        val lifecycleOwner = context as LifecycleOwner
        viewModel.videoStatusLiveData.observe(lifecycleOwner, Observer {
            isStreamLive = it.isStreamLive
            updateView(it!!)
            updateButtonState(it.playerState, it.isAdPlaying)
        })
    }

    /**
     * Update the view using the video status
     * @param videoStatus
     */
    private fun updateView(videoStatus: VideoStatus?) {
        Logger.d(LOG_TAG, "updateView")

        // The thumbnail is reloaded only when the URL changes. A status update with the same URL
        // keeps the current image and skips another network load.
        val thumbnailUrl = viewModel.getThumbnailUrl(videoStatus!!)
        if (thumbnailUrl != lastThumbnailUrl) {
            // The fallback is shown first so that the old image never stays up while the new one
            // loads. For example, a change from one non-empty URL to another shows the fallback
            // until the bitmap arrives.
            thumbnailView.setImageDrawable(miniPlayerThumbnailFallback)
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                loadImageURL(thumbnailUrl, thumbnailView)
                thumbnailView.scaleType = viewModel.getScaleType(scaleType)
            }
            // Recorded for every URL, so a URL that goes blank shows the fallback and a later
            // URL is loaded again.
            lastThumbnailUrl = thumbnailUrl
        }

        titleLabelView.text = viewModel.getTitleText(activity)
        subtitleLabelView.text = viewModel.getSubTitleText(activity)
        // The max is set before the progress, so the position is checked against the new duration
        // and not the old one.
        progressBar.max = viewModel.getStreamDuration(videoStatus)
        progressBar.progress = viewModel.getStreamPosition(videoStatus)
    }

    /**
     * Load the image url asynchronously and put the image into the thumbnail view
     * @param url the image url.
     * @param view the image view for rendering this image.
     */
    private fun loadImageURL(url: String?, view: ImageView?) {
        Logger.d(LOG_TAG, "loadImageURL with url = $url")

        if (!TextUtils.isEmpty(url)) {
            // The result arrives later through the callback. A success puts in the bitmap and a
            // failure puts the fallback back.
            UiUtils.getImageAsync(url, object : ICommandCallback<Bitmap> {
                override fun onSuccess(result: Bitmap) {
                    view!!.setImageBitmap(result)
                }

                override fun onFailure(error: BelsarioError) {
                    view!!.setImageDrawable(miniPlayerThumbnailFallback)
                    Logger.w(LOG_TAG, "image load failed")
                }
            })
        }
    }

    /**
     * Update the button state based on the player state.
     * @param playerState The current player state.
     * @param adPlaying
     */
    private fun updateButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(LOG_TAG, "updateButtonState adPlaying = $adPlaying playerState = $playerState")
        // lastPlayerState is only used for this log line. It has no effect on the button.
        if (lastPlayerState != playerState) {
            Logger.d(LOG_TAG, "new playerstate = $playerState")
        }
        when (playerState) {
            // playing or paused
            2, 3 -> setPlaybackButtonState(
                playerState,
                adPlaying
            )
            else -> {
                // Any state other than 2 or 3 disables the button and shows the non-playing icon.
                playbackButton.isEnabled = false
                isPlaying = false
                setPlayPauseIcon()
            }
        }
        lastPlayerState = playerState
    }

    /**
     * Set the playback button state using the Media's playerState.
     * @param playerState The current Media's playerState.
     * @param adPlaying
     */
    private fun setPlaybackButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(LOG_TAG, "setPlaybackButtonState")
        // During an ad the button is shown but cannot be tapped.
        playbackButton.isEnabled = !adPlaying
        // Only state 2 sets isPlaying. So state 3 shows the play icon and a tap calls play().
        isPlaying = 2 == (playerState)
        setPlayPauseIcon()
    }

    private fun setPlayPauseIcon() {
        val resourceId: Int
        // For a live stream configured as "stop", the stop icon wins whether or not the stream is
        // playing.
        resourceId = if (isStreamLive && UiConfigManager.getInstance().playActionButtonTypeForLiveContent == "stop") {
            R.drawable.cast_ic_mini_controller_stop
        } else if (isPlaying) {
            R.drawable.cast_ic_mini_controller_pause
        } else {
            R.drawable.cast_ic_mini_controller_play
        }
        playbackButton.setImageResource(resourceId)
        Logger.d(LOG_TAG, "setPlaybackButtonState resourceId: $resourceId")
    }

    private fun createPlaybackButtonClickListener(): OnClickListener {
        Logger.d(LOG_TAG, "createPlaybackButtonClickListener")
        return OnClickListener {
            val uiConfigManager = UiConfigManager.getInstance()
            val videoClient = viewModel.videoClient
            // Taps do nothing while the view model has no client.
            if (videoClient != null) {
                if (isStreamLive) {
                    // For live content, any configured value other than "playpause" or "stop"
                    // makes the tap do nothing. "playpause" can also be turned off by its own
                    // flag.
                    when (uiConfigManager.playActionButtonTypeForLiveContent) {
                        "playpause" -> {
                            if (!uiConfigManager.disablePlayPauseButtonForLiveContentCastBar()) {
                                handlePlayPause(videoClient)
                            }
                        }
                        "stop" -> videoClient.stop()
                    }
                } else {
                    handlePlayPause(videoClient)
                }
            }
        }
    }

    private fun handlePlayPause(videoClient: VideoClient) {
        // The icon is flipped right away, without waiting for the player. The next status from the
        // live data sets isPlaying again from the real player state.
        if (isPlaying) {
            videoClient.pause()
            isPlaying = false
            setPlayPauseIcon()
        } else {
            videoClient.play()
            isPlaying = true
            setPlayPauseIcon()
        }
    }

    companion object {
        private const val LOG_TAG = "VZBSDK_MiniPlayerLayout"
    }

}
