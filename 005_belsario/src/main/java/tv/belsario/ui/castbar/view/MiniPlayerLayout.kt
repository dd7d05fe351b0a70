/*
 * A cast mini player bar built on RelativeLayout shows a thumbnail, a title, a subtitle, a
 * progress bar and one playback button. Construction inflates the layout, applies the styled
 * attributes, draws the given VideoStatus once and then subscribes to the activity-scoped view
 * model's status LiveData. Each later status goes through the same pair of calls, updateView and
 * updateButtonState. The fields lastThumbnailUrl, lastPlayerState and wasAdPlaying keep redraws
 * from repeating, while isPlaying, isStreamLive and isDVRSupported decide both the button icon and
 * what a click sends to the view model's VideoClient. Attaching to a window resumes the
 * subscription and detaching drops it.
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
 * The context must be a FragmentActivity that is also a LifecycleOwner, because init() casts it
 * both ways and either cast throws otherwise. The videoStatus argument only seeds the first draw,
 * and later statuses come from LiveData.
 */
class MiniPlayerLayout
(private val activity: Context, private var videoStatus: VideoStatus) : RelativeLayout(activity) {
    private val viewModel: MiniPlayerLayoutViewModel by lazy {
        ViewModelProviders.of(activity as FragmentActivity).get(MiniPlayerLayoutViewModel::class.java)
    } // get reference to the miniplayerlayout viewmodel
    private lateinit var baseView: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleLabelView: TextView
    private lateinit var subtitleLabelView: TextView

    private lateinit var playbackButton: ImageView
    private lateinit var progressBar: ProgressBar
    // An empty value here means the first updateView always resets the thumbnail, since any URL
    // either is empty or differs from "".
    private var lastThumbnailUrl: String = ""

    // Together with wasAdPlaying, this holds the last state applied to the button, so
    // updateButtonState redraws only when either one changes. A first status with state 0 and no
    // ad therefore counts as unchanged.
    private var lastPlayerState: Int = 0

    private var wasAdPlaying = false
    // This is set from the player state and also flipped at once by handlePlayPause when the user
    // clicks.
    private var isPlaying = false
    // When a stream is live and DVR is not supported, the icon and the click follow the
    // live-content settings of UiConfigManager.
    private var isStreamLive = false
    private var isDVRSupported = false

    // The flags are copied before the two calls because setPlayPauseIcon reads them.
    private val videoStatusObserver = Observer<VideoStatus> { vStatus ->
        isStreamLive = vStatus.isStreamLive
        isDVRSupported = vStatus.isDVRSupported
        updateView(vStatus) // update the view with new video status
        updateButtonState(vStatus.playerState, vStatus.isAdPlaying)
    }

    // Style attributes
    internal var miniPlayerThumbnailFallback: Drawable? = null

    // Poster image scaleType
    private var scaleType = -1

    // Progress Bar alignment vertical top(0),bottom(1) and horizontal left(0),leftaligned(1)
    private var castBarProgressBarVerticalAlignment: Int = 0
    private var castBarProgressBarHorizontalAlignment: Int = 0

    // Every property above is declared before this block, so their initializers have already run.
    // The views only become usable once init() binds them.
    init {
        lastThumbnailUrl = ""
        scaleType = -1
        init()
    }

    private fun init() {
        Logger.d(LOG_TAG, "init")
        // The layout must be inflated into this view before any findViewById call, or the lateinit
        // fields would have nothing to bind.
        LayoutInflater.from(activity).inflate(R.layout.vzb_mini_player, this)
        baseView = findViewById(R.id.mini_player_root)
        thumbnailView = findViewById(R.id.thumbnail_view)
        lastThumbnailUrl = ""
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)
        playbackButton = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)
        // This has to come after the views are bound, since it styles the labels and changes the
        // progress bar's layout params.
        applyAttributeSet()
        viewModel.init() // call the viewmodel init function
        observeLiveData() // observe the liveData object
        // The flags are set before the first draw so that setPlayPauseIcon picks the right icon
        // for live content.
        isStreamLive = videoStatus.isStreamLive
        isDVRSupported = videoStatus.isDVRSupported
        updateView(videoStatus)
        updateButtonState(videoStatus.playerState, videoStatus.isAdPlaying)
        playbackButton.setOnClickListener(createPlaybackButtonClickListener())
    }

    /**
     * Applies the cast bar style attributes to this layout.
     */
    fun applyAttributeSet() {
        Logger.d(LOG_TAG, "applyAttributeSet")

        // No AttributeSet and no default style attribute are passed, so the values come from the
        // given style and then from the theme.
        val styledAttrs = activity.obtainStyledAttributes(null, R.styleable.VZBCastBar, 0,
                                                          R.style.Widget_Belsario_Futura_BelsarioCastBar)

        miniPlayerThumbnailFallback = styledAttrs.getDrawable(R.styleable.VZBCastBar_vzb_castBarPlayingThumbnailFallback)

        val titleStyle = styledAttrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingTitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(titleLabelView, titleStyle)

        val subTitleStyle = styledAttrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingSubtitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(subtitleLabelView, subTitleStyle)

        //Poster Image ScaleType
        scaleType = styledAttrs.getInt(R.styleable.VZBCastBar_vzb_castBarPosterImageScaleType, -1)

        // Progress Bar Vertical Alignment
        castBarProgressBarVerticalAlignment = styledAttrs.getInt(
                R.styleable.VZBCastBar_vzb_castBarProgressBarVerticalPosition, -1)

        // Progress Bar Horizontal Alignment
        castBarProgressBarHorizontalAlignment = styledAttrs.getInt(
                R.styleable.VZBCastBar_vzb_castBarProgressBarHorizontalPosition, -1)

        // The cast holds only while the inflated progress bar sits directly in a RelativeLayout.
        // For example, a vertical value of 1 gives ALIGN_PARENT_BOTTOM, and a missing attribute
        // (-1) falls back to top and left.
        val params = progressBar.layoutParams as RelativeLayout.LayoutParams

        when (castBarProgressBarVerticalAlignment) {
            0 -> //top
                params.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            1 -> //bottom
                params.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            else -> //default
                //top
                params.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        }

        when (castBarProgressBarHorizontalAlignment) {
            0 -> //left
                params.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
            // This lines the bar's left edge up with the details container rather than with the
            // parent.
            1 -> //left-aligned to details container
                params.addRule(ALIGN_LEFT, R.id.mini_player_details_container)
            else -> //default
                //left
                params.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        }

        progressBar.layoutParams = params

        // The TypedArray is recycled only after its last read, since it must not be used
        // afterwards.
        styledAttrs.recycle()
    }

    /**
     * This function is used to observe the liveData object from the [MiniPlayerLayoutViewModel]
     */
    private fun observeLiveData() {
        // The cast throws unless the context is a LifecycleOwner. The observer is tied to that
        // lifecycle, and to this layout's time in a window (observing again is a no-op).
        val context = context as LifecycleOwner // get the context as lifecycle owner
        // observe the videoStatusLiveData object
        viewModel.videoStatusLiveData.observe(context, videoStatusObserver)
    }

    // This restores the subscription that onDetachedFromWindow drops, so a layout that is removed
    // and added again follows the status once more.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        observeLiveData()
    }

    // A layout the cast bar took out, or let go, no longer follows the video status
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewModel.videoStatusLiveData.removeObserver(videoStatusObserver)
    }

    private fun updateView(videoStatus: VideoStatus) {
        Logger.d(LOG_TAG, "updateView")

        // Take the URLs "a", "a", "b" in turn: the first draws the fallback and loads "a", the
        // second skips, and the third shows the fallback again before loading "b". An empty URL
        // shows the fallback on every call.
        val thumbnailUrl = viewModel.getThumbnailUrl(videoStatus)
        if (thumbnailUrl.isEmpty() || thumbnailUrl != lastThumbnailUrl) {
            thumbnailView.setImageDrawable(miniPlayerThumbnailFallback)
            thumbnailView.scaleType = viewModel.getScaleType(scaleType)
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                loadImageURL(thumbnailUrl, thumbnailView)
            }
            lastThumbnailUrl = thumbnailUrl
        }

        // The labels come from the view model's own data, not from the status passed in.
        titleLabelView.text = viewModel.getTitleText(activity) // set the title text
        subtitleLabelView.text = viewModel.getSubTitleText(activity)

        //set the progress bar values
        progressBar.max = viewModel.getStreamDuration(videoStatus)
        progressBar.progress = viewModel.getStreamPosition(videoStatus)
    }

    private fun loadImageURL(url: String, view: ImageView) {
        Logger.d(LOG_TAG, "loadImageURL with url = $url")
        if (!TextUtils.isEmpty(url)) {
            // The load is asynchronous. On success the bitmap replaces the fallback and the scale
            // type is applied again, while a failure is only logged and the fallback stays.
            UiUtils.getImageAsync(url, object : ICommandCallback<Bitmap> {
                override fun onSuccess(bitmap: Bitmap) {
                    view.setImageBitmap(bitmap)
                    view.scaleType = viewModel.getScaleType(scaleType)
                }

                override fun onFailure(error: BelsarioError) {
                    Logger.d(LOG_TAG, "loadImageURL failed")
                }
            })
        }
    }

    private fun updateButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(LOG_TAG, "updateButtonState " + "adPlaying = "  + adPlaying + " playerState = " + playerState)
        if (lastPlayerState != playerState || wasAdPlaying != adPlaying) {
            // Only PLAYING and PAUSED can enable the button. Any other state disables it and shows
            // the play icon, or the stop icon for live content without DVR when the config type is
            // "stop".
            when (playerState) {
                VideoStatus.PLAYER_STATE_PLAYING,         // playing
                VideoStatus.PLAYER_STATE_PAUSED ->         // paused
                    setPlaybackButtonState(playerState, adPlaying)
                else -> {
                    playbackButton.isEnabled = false
                    isPlaying = false
                    setPlayPauseIcon()
                }
            }
            wasAdPlaying = adPlaying
            lastPlayerState = playerState
        }
    }

    private fun setPlaybackButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(LOG_TAG, "setPlaybackButtonState")
        // During an ad the icon still follows the state, so PLAYING with an ad shows a disabled
        // pause icon.
        playbackButton.isEnabled = !adPlaying //If an ad is playing disable the playback button
        isPlaying = VideoStatus.PLAYER_STATE_PLAYING == playerState
        setPlayPauseIcon()
    }

    private fun setPlayPauseIcon() {
        val iconResId: Int
        val uiConfigManager = UiConfigManager.getInstance()
        if (isStreamLive && !isDVRSupported) {
            val playActionBtnType = uiConfigManager.playActionButtonTypeForLiveContent
            // With the "stop" type the stop icon is shown whatever isPlaying is. Any other value
            // falls back to the pause or play icon.
            iconResId = if ("stop" == playActionBtnType) {
                R.drawable.cast_ic_mini_controller_stop
            } else if (isPlaying) {
                R.drawable.cast_ic_mini_controller_pause
            } else {
                R.drawable.cast_ic_mini_controller_play
            }
        } else if (isPlaying) {
            iconResId = R.drawable.cast_ic_mini_controller_pause
        } else {
            iconResId = R.drawable.cast_ic_mini_controller_play
        }
        playbackButton.setImageResource(iconResId)
    }

    /**
     * Creates the listener that handles clicks on the playback button.
     */
    private fun createPlaybackButtonClickListener(): View.OnClickListener {
        Logger.d(LOG_TAG, "createPlaybackButtonClickListener")
        // UiConfigManager is read on every click, so a config change applies without a new
        // listener. A null videoClient makes the click do nothing.
        return View.OnClickListener {
            val uiConfigManager = UiConfigManager.getInstance()
            val videoClient = viewModel.videoClient
            if (videoClient != null) {
                // For live content without DVR, "playpause" toggles playback unless the cast bar
                // setting disables it, "stop" stops playback, and any other value does nothing.
                if (isStreamLive && !isDVRSupported) {
                    val playActionBtnType = uiConfigManager.playActionButtonTypeForLiveContent
                    if ("playpause" == playActionBtnType) {
                        if (!uiConfigManager.disablePlayPauseButtonForLiveContentCastBar()) {
                            handlePlayPause(videoClient)
                        }
                    } else if ("stop" == playActionBtnType) {
                        videoClient.stop()
                    }
                } else {
                    handlePlayPause(videoClient)
                }
            }
        }
    }

    private fun handlePlayPause(videoClient: VideoClient) {
        // The local flag and icon flip at once, without waiting for a status. A later status whose
        // player state or ad flag differs from the last one applied sets them again from the
        // player.
        if (isPlaying) { // if media is playing currently then pause it.
            videoClient.pause()
            isPlaying = false
            setPlayPauseIcon()
        } else { // start playing
            videoClient.play()
            isPlaying = true
            setPlayPauseIcon()
        }
    }

    // This only logs and does not touch the LiveData subscription.
    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        // The view model gets the stop, while the observer stays in place until detach or the end
        // of the owner's lifecycle.
        viewModel.onStop()
    }

    companion object {
        /**
         * This tag labels every Logger call in this class.
         */
        private val LOG_TAG = "VZBSDK_MiniPlayerLayout"
    }
}
