/*
 * Shows the current video in a cast bar mini player (thumbnail, title, subtitle, progress) and
 * drives a play/pause/stop button from a VideoStatus. Construction runs initViews: it inflates the
 * views, reads styled attributes, initializes the shared view model, subscribes to its video
 * status LiveData and renders the status passed in. Each later status goes through
 * onVideoStatusChanged, which refreshes streamLive, then the content, then the button. A click
 * sends stop, play or pause to the view model's video client, picking the action for live streams
 * from AppConfig. The context must be both a FragmentActivity and a LifecycleOwner, and onStop
 * releases the view model.
 */
package tv.belsario.ui.castbar.view

import android.content.Context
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
import androidx.lifecycle.ViewModelProviders
import app.config.AppConfig
import tv.belsario.R
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.sdkutils.DeviceIcons
import tv.belsario.ui.castbar.viewmodel.MiniPlayerViewModel
import tv.belsario.utils.Logger

/**
 * Mini player of the cast bar. Shows the thumbnail, title, subtitle and
 * progress of the current video and a playback button.
 */
class MiniPlayerLayout(private val context: Context, private val videoStatus: VideoStatus) : RelativeLayout(context) {

    /**
     * Created on first use; the cast throws if the context is not a FragmentActivity, and the
     * model is scoped to that activity.
     */
    private val viewModel: MiniPlayerViewModel by lazy {
        ViewModelProviders.of(context as FragmentActivity)[MiniPlayerViewModel::class.java]
    }

    private lateinit var rootLayout: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var playbackButton: ImageView
    private lateinit var progressBar: ProgressBar

    // Current thumbnail url
    private var currentThumbnailUrl = ""

    // State and properties
    private var playerState = 0
    /**
     * Drives the pause versus play icon; togglePlayback flips it locally, and status updates
     * overwrite it only when the player state changes.
     */
    private var playing = false
    private var streamLive = false

    // "Styled" attributes stored as members
    private var fallbackThumbnail: Drawable? = null
    /**
     * -1 stands for "attribute not set" and is passed unchanged to viewModel.getScaleType.
     */
    private var posterScaleType = -1

    /**
     * Initialize the view.
     */
    private fun initViews() {
        Logger.d(TAG, "init")
        // Inflating with this as root attaches the children, so every findViewById below depends
        // on this line running first.
        LayoutInflater.from(context).inflate(R.layout.vzb_mini_player, this)
        rootLayout = findViewById(R.id.mini_player_root)
        thumbnailView = findViewById(R.id.thumbnail_view)
        // Starting empty makes the first updateView load any non-empty thumbnail URL.
        currentThumbnailUrl = ""
        titleView = findViewById(R.id.title_view)
        subtitleView = findViewById(R.id.subtitle_view)
        playbackButton = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)

        // Needs titleView and subtitleView assigned, and must run before updateView, which reads
        // fallbackThumbnail and posterScaleType.
        applyAttributes()

        viewModel.initialize()
        observeViewModel()

        // Set initial view
        streamLive = videoStatus.isStreamLive
        updateView(videoStatus)

        // Set initial button state
        updateButtonState(videoStatus.playerState, videoStatus.isAdPlaying)

        // With playerState starting at 0, the updateButtonState call above renders the button only
        // if the initial state is not 0.
        playbackButton.setOnClickListener(createPlaybackClickListener())
    }


    // ------------------------------------------------------------------------
    // LiveData callback Updates
    // ------------------------------------------------------------------------

    private fun observeViewModel() {
        (context as LifecycleOwner).let { lifecycleOwner ->
            viewModel.videoStatusData.observe(lifecycleOwner) { videoStatus ->
                onVideoStatusChanged(videoStatus)
            }
        }
    }

    private fun updateView(videoStatus: VideoStatus) {
        Logger.d(TAG, "updateView")
        // The image is touched only when the URL changes. The fallback is shown first and replaced
        // by the loaded image; an empty URL leaves the fallback and keeps the old
        // currentThumbnailUrl, so the fallback is set again on every update until a new non-empty
        // URL arrives.
        viewModel.getThumbnailUrl(videoStatus).also { thumbnailUrl ->
            if (thumbnailUrl != currentThumbnailUrl) {
                thumbnailView.setImageDrawable(fallbackThumbnail)
                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    loadThumbnail(thumbnailUrl, thumbnailView)
                    thumbnailView.scaleType = viewModel.getScaleType(posterScaleType)
                    currentThumbnailUrl = thumbnailUrl
                }
            }
        }
        titleView.text = viewModel.getTitle(context)
        subtitleView.text = viewModel.getSubtitle(context)
        // max is set before progress because ProgressBar clamps progress to the current max.
        progressBar.max = viewModel.getDuration(videoStatus)
        progressBar.progress = viewModel.getPosition(videoStatus)
    }


    // ------------------------------------------------------------------------
    // Image loading
    // ------------------------------------------------------------------------

    private fun loadThumbnail(url: String, imageView: ImageView) {
        Logger.d(TAG, "loadImageURL with url = $url")
        if (!TextUtils.isEmpty(url)) {
            // The result goes to a ThumbnailLoadCallback that holds both the target image view and
            // this layout.
            DeviceIcons.loadImage(url, ThumbnailLoadCallback(imageView, this))
        }
    }

    // ------------------------------------------------------------------------
    // Playback Controls
    // ------------------------------------------------------------------------

    private fun updateButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(TAG, "updateButtonState")
        // Acts only on a change of state. States 2 and 3 enable the button unless an ad plays; any
        // other state disables it and shows play. Example: 3 with an ad gives a disabled button,
        // playing false, play icon.
        if (this.playerState != playerState) {
            when (playerState) {
                2, 3 -> {
                    setPlaybackButtonState(playerState, adPlaying)
                }
                else -> {
                    playbackButton.isEnabled = false
                    playing = false
                    updatePlaybackIcon()
                }
            }
        }
        // Stored even when unchanged, so the next call compares against the latest state.
        this@MiniPlayerLayout.playerState = playerState
    }


    private fun setPlaybackButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(TAG, "setPlaybackButtonState")
        // The button is disabled while an ad is playing.
        playbackButton.isEnabled = !adPlaying
        // 2 is the playing state
        playing = VideoStatus.PLAYER_STATE_PLAYING == playerState
        updatePlaybackIcon()
    }


    private fun updatePlaybackIcon() {
        // Live streams configured with "stop" always show the stop icon; in every other case the
        // icon follows playing: pause while playing, play otherwise.
        val resourceId = if (streamLive && (AppConfig.getInstance().miniPlayerButtonAction == "stop")) {
            R.drawable.cast_ic_mini_controller_stop
        } else if (if (streamLive && (AppConfig.getInstance().miniPlayerButtonAction == "playpause")) playing else playing) {
            R.drawable.cast_ic_mini_controller_pause
        } else {
            R.drawable.cast_ic_mini_controller_play
        }
        playbackButton.setImageResource(resourceId)
        Logger.d(TAG, "setPlaybackButtonState resourceId: $resourceId")
    }

    private fun createPlaybackClickListener(): OnClickListener {
        Logger.d(TAG, "createPlaybackButtonClickListener")

        // Create a click listener which takes care of play/pause (or stop)
        return OnClickListener { view -> onPlaybackButtonClick(view) }
    }


    /**
     * Sends the command and flips the icon right away, without waiting for the next status update.
     */
    private fun togglePlayback(videoClient: VideoClient) {
        if (playing) {
            videoClient.pause()
            playing = false
            updatePlaybackIcon()
        } else {
            videoClient.play()
            playing = true
            updatePlaybackIcon()
        }
    }


    private fun onVideoStatusChanged(videoStatus: VideoStatus) {
        // Set before the two calls below because updatePlaybackIcon reads it.
        streamLive = videoStatus.isStreamLive
        updateView(videoStatus)
        updateButtonState(videoStatus.playerState, videoStatus.isAdPlaying)
    }

    /**
     * Without a video client the click does nothing. For live streams, "stop" stops, "playpause"
     * toggles unless playback is locked, and any other value does nothing; non-live content always
     * toggles.
     */
    private fun onPlaybackButtonClick(view: View) {
        val appConfig = AppConfig.getInstance()
        viewModel.videoClient?.also { videoClient ->
            if (streamLive) {
                when (appConfig.miniPlayerButtonAction) {
                    "stop" -> videoClient.stop()

                    "playpause" -> {
                        if (!appConfig.isPlaybackLocked) {
                            togglePlayback(videoClient)
                        }
                    }

                    else -> {}
                }
            } else {
                togglePlayback(videoClient)
            }
        }
    }

    // ------------------------------------------------------------------------
    // Styled attribute handling
    // ------------------------------------------------------------------------

    fun applyAttributes() {
        Logger.d(TAG, "applyAttributeSet")
        // With a null attribute set, the values come only from the theme and the given default
        // style.
        val arr = context.obtainStyledAttributes(
            null, R.styleable.VZBCastBar, 0,
            R.style.Widget_Belsario_Futura_BelsarioCastBar
        )
        fallbackThumbnail = arr.getDrawable(R.styleable.VZBCastBar_vzb_castBarPlayingThumbnailFallback)
        var id = arr.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingTitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(titleView, id)
        id = arr.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingSubtitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(subtitleView, id)
        posterScaleType = arr.getInt(R.styleable.VZBCastBar_vzb_castBarPosterImageScaleType, -1)
        // The array is recycled and must not be read after this line.
        arr.recycle()
    }

    // ------------------------------------------------------------------------
    // Life Cycle event handler
    // ------------------------------------------------------------------------

    fun onStart() {
        Logger.d(TAG, "onStart")
    }

    /**
     * onStart only logs, while onStop releases the view model, so views built again afterwards
     * depend on viewModel.initialize running again.
     */
    fun onStop() {
        Logger.d(TAG, "onStop")
        viewModel.release()
    }

    /**
     * Placed after every property initializer because Kotlin runs initializers and init blocks in
     * declaration order; moved higher, the initializers would reset fields such as
     * fallbackThumbnail, posterScaleType and playerState after initViews set them.
     */
    init {
        // Initialize the view
        initViews()
    }

    companion object {
        private const val TAG = "VZBSDK_MiniPlayerLayout"
    }
}
