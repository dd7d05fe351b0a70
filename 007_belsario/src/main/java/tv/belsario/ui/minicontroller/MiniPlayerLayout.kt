/*
 * Shows a mini player as a RelativeLayout whose content comes from a MiniPlayerViewModel shared
 * through the given ViewModelStoreOwner. Construction runs init, which inflates the layout, looks
 * up the child views, prepares the view model and then subscribes to its LiveData streams with the
 * given LifecycleOwner. Video status updates fill the thumbnail, title, subtitle, progress bar and
 * play button, while the other streams apply drawables, colour and text styles. Detaching from the
 * window calls clear, which resets the views, unhooks the view model's client and status listener,
 * and removes this layout's observers.
 */
package tv.belsario.ui.minicontroller

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import java.util.Locale
import tv.belsario.R
import tv.belsario.api.session.VideoStatus
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.ui.minicontroller.viewmodel.MiniPlayerViewModel
import tv.belsario.utils.Logger

/**
 * MiniPlayerLayout
 * <p/>
 * Top level view class for the MiniPlayerViewModel
 */
class MiniPlayerLayout @JvmOverloads constructor(
        activity: Activity,
    viewLifecycleOwner: LifecycleOwner,
    viewModelStoreOwner: ViewModelStoreOwner
) : RelativeLayout(activity) {
    
    private lateinit var viewModel: MiniPlayerViewModel

    private lateinit var baseView: RelativeLayout

    private lateinit var thumbnailView: ImageView

    private lateinit var titleLabelView: TextView

    private lateinit var subtitleLabelView: TextView

    private lateinit var playbackButton: ImageView

    private lateinit var progressBar: ProgressBar
    
    /**
     * URL of the last thumbnail requested, used to skip reloading the same image; the empty string
     * means nothing is loaded, so the next non-empty URL always triggers a load.
     */
    private var lastThumbnail = ""

    /**
     * Set in observeLiveData and read by removeObservers, so it must be assigned before
     * removeObservers first runs.
     */
    private lateinit var lifecycleOwner: LifecycleOwner

    init {
        init(activity, viewLifecycleOwner, viewModelStoreOwner)
    }
    
    private fun init (
        context: Activity,
        viewLifecycleOwner: LifecycleOwner,
        viewModelStoreOwner: ViewModelStoreOwner
    )
    {
        Logger.d(LOG_TAG, "init")

        val inflater = LayoutInflater.from(context)
        // Inflating with this as the root attaches the views to this layout, which is why the
        // findViewById lookups below succeed.
        inflater.inflate(R.layout.vzb_mini_player, this)

        baseView = findViewById(R.id.rl_mini_player)
        thumbnailView = findViewById(R.id.thumbnail_view)
        lastThumbnail = ""
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)
        playbackButton = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)

        // The instance is keyed by viewModelStoreOwner, so layouts built with the same owner get
        // the same view model.
        viewModel = ViewModelProvider(viewModelStoreOwner,
            ViewModelProvider.AndroidViewModelFactory.getInstance(context.application)
        )[MiniPlayerViewModel::class.java]

        viewModel.init()
        // Apply attributes from the attribute set
        viewModel.applyAttributeSet(context)

        observeLiveData(viewLifecycleOwner)
    }

    private fun observeLiveData(viewLifecycleOwner: LifecycleOwner) {
        // Observers are tied to viewLifecycleOwner and stop receiving updates once it is
        // destroyed. The shared view model keeps only the newest layout's observers, and a
        // detached layout drops its own (clear).
        lifecycleOwner = viewLifecycleOwner
        // Drops any observers this owner already holds on the six streams, so running this again
        // does not register each observer twice.
        removeObservers()
        // Null statuses are ignored; each non-null status refreshes the text, thumbnail and
        // progress first and then the play button.
        viewModel.videoStatusLiveData.observe(viewLifecycleOwner, Observer<VideoStatus> { videoStatus ->
            if (videoStatus != null) {
                updateView(videoStatus)

                // update play button
                viewModel.updateButtonState(
                    playbackButton,
                    videoStatus.playerState,
                    videoStatus.isStreamLive
                )
            }
        })

        viewModel.miniPlayerThumbnailFallbackLiveData.observe(viewLifecycleOwner, Observer<Drawable> { drawable ->
            if (drawable != null) {
                thumbnailView.setImageDrawable(drawable)
                // Clearing the remembered URL means a later status with the same URL loads the
                // image again over the fallback.
                lastThumbnail = ""
            }
        })

        viewModel.progressDrawableLiveData.observe(viewLifecycleOwner, Observer<Drawable> { drawable ->
            if (drawable != null) {
                progressBar.progressDrawable = drawable
            }
        })

        viewModel.miniPlayerBackgroundColorLiveData.observe(viewLifecycleOwner, Observer<Int> { color ->
            if (color != null) {
                baseView.setBackgroundColor(color)
            }
        })

        viewModel.titleStyleLiveData.observe(viewLifecycleOwner, Observer<Int> { resource ->
            if (resource != null) {
                TextViewCompat.setTextAppearance(titleLabelView, resource)
            }
        })

        viewModel.subtitleStyleLiveData.observe(viewLifecycleOwner, Observer<Int> { resource ->
            if (resource != null) {
                TextViewCompat.setTextAppearance(subtitleLabelView, resource)
            }
        })
    }

    private fun updateView(videoStatus: VideoStatus) {
        Logger.d(LOG_TAG,"updateView")

        val videoModel = CurrentVideoModel.getInstance()
        val playable = videoModel.currentVideo
        //use video info model first, then use metadata for the thumbnail url
        val thumbnailURL: String = playable?.imageURL ?: videoStatus.imageUrl

        // Loads only when the URL changed and is non-empty; an empty URL keeps the previous image
        // and leaves lastThumbnail unchanged.
        if (thumbnailURL != lastThumbnail) {
            if (!TextUtils.isEmpty(thumbnailURL)) {
                if (context != null) {
                    thumbnailView.scaleType = ImageView.ScaleType.CENTER_CROP
                    viewModel.loadImageURL(
                        thumbnailURL,
                        thumbnailView
                    )
                }
                lastThumbnail = thumbnailURL
            }
        }

        // With a title, an empty subtitle is replaced by the casting-to message and shown
        // uppercased in the default locale; without a title, that message becomes the title and
        // the subtitle is blanked.
        if (videoStatus.title != null) {

            titleLabelView.text = videoStatus.title
            var subTitle = videoStatus.subTitle
            if (TextUtils.isEmpty(subTitle))
                subTitle = viewModel.getCastingToMessage(context)

            subtitleLabelView.text = subTitle?.uppercase(Locale.getDefault())
        } else {
            val castingTo = viewModel.getCastingToMessage(context)

            titleLabelView.text = castingTo
            subtitleLabelView.text = ""
        }

        // Live streams get max 1 and progress 1, so the bar shows full; otherwise duration and
        // position are truncated to Int, e.g. duration 3600 and position 900 fill a quarter of the
        // bar.
        val maxDuration: Int =
            if (videoStatus.isStreamLive) 1 else videoStatus.streamDuration.toInt()
        progressBar.max = maxDuration

        val currentPosition: Int =
            if (videoStatus.isStreamLive) 1 else videoStatus.streamPosition.toInt()
        progressBar.progress = currentPosition
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        Logger.d(LOG_TAG, "onDetachedFromWindow called")

        // Detaching resets this layout so it holds no stale playback state or observers.
        clear()
    }
    
    private fun clear() {
        Logger.d(LOG_TAG,"clear")

        titleLabelView.text = ""
        subtitleLabelView.text = ""
        lastThumbnail = ""
        progressBar.progress = 0
        progressBar.max = 0
        playbackButton.setOnClickListener(null)

        // Restores the fallback drawable only when the view model already has one; otherwise the
        // last loaded image stays.
        val fallback = viewModel.miniPlayerThumbnailFallbackLiveData.value
        if (fallback != null) {
            thumbnailView.setImageDrawable(fallback)
        }
        // Detaches the shared view model from playback updates before this layout's observers are
        // removed.
        viewModel.videoClient = null
        viewModel.removeVideoStatusListener()
        removeObservers()
    }

    private fun removeObservers() {
        // Only observers tied to the recorded lifecycleOwner are removed; those registered by
        // other owners keep receiving updates.
        listOf(viewModel.videoStatusLiveData, viewModel.miniPlayerThumbnailFallbackLiveData,
            viewModel.progressDrawableLiveData, viewModel.miniPlayerBackgroundColorLiveData,
            viewModel.titleStyleLiveData, viewModel.subtitleStyleLiveData
        ).forEach { it.removeObservers(lifecycleOwner) }
    }

    companion object {

        private const val LOG_TAG = "MiniPlayerLayout"
    }
}
