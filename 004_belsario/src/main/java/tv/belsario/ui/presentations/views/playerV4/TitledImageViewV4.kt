/*
 * Builds a vertical stack of a title, a subtitle and an image container, and sizes the image from
 * theme attributes and the loaded picture. The container is a RelativeLayout that holds a
 * RoundedImageView with a VideoStatusView laid over it, and later an extend button in its
 * bottom-right corner. Sizing takes three steps: adjustImageSize sets the image's layout size and
 * clears layoutUpdated, onMeasure turns the image's measured height into a container size, and
 * onLayout applies that size with one extra container layout pass. loadImageURL hands the URL to
 * the image view; a bitmap result triggers resizing, shows the status view and adds the extend
 * button, while a failure or null URL only adds the button.
 */
package tv.belsario.ui.presentations.views.playerV4

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.ui.presentations.views.RoundedImageView
import tv.belsario.ui.presentations.views.VideoStatusView
import tv.belsario.ui.presentations.views.BelsarioImageButton
import tv.belsario.ui.presentations.views.BelsarioTextView
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Custom view that displays a title, subtitle, and a media image with rounded corners.
 * The image can be loaded from a URL and includes optional playback status indicators.
 */
class TitledImageViewV4 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_titledImageV4Style
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Sizes are given in dp and turned into pixels through dpToPx, so they scale with screen
     * density.
     */
    companion object {
        private const val LOG_TAG = "TitledImageViewV4"

        // Layout dimensions (in dp)
        private const val DEFAULT_IMAGE_WIDTH_DP = 240
        private const val TITLE_TO_SUBTITLE_MARGIN_DP = 8
        private const val TITLE_IMAGE_TOP_MARGIN_DP = 20
        private const val DEFAULT_CORNER_RADIUS_DP = 12
        private const val EXTEND_BUTTON_SIZE_DP = 56
    }

    // UI Components
    private var titleView: BelsarioTextView? = null
    private var subtitleView: BelsarioTextView? = null
    private var imageContainer: RelativeLayout? = null
    internal var imageView: RoundedImageView? = null
    var videoStatusView: VideoStatusView? = null
        private set
    private var extendButton: BelsarioImageButton? = null

    // Image dimensions
    private var imageContainerHeight = 0
    private var imageContainerWidth = 0
    /**
     * Limits onLayout to one container requestLayout after each reset; adjustImageSize and a
     * successful load set it back to false.
     */
    internal var layoutUpdated = false

    // Configurable attributes
    private var backupImageDrawableResId: Int? = null
    /**
     * 0 means no tint is applied to the default drawable.
     */
    private var backupImageTintColor: Int = 0
    private var backupImageAlpha: Float = 1f
    /**
     * This is both the fallback width and the default value passed to the vzb_imageWidth lookup;
     * for example, 240dp at density 2.0 gives 480px.
     */
    private var imageWidth = dpToPx(DEFAULT_IMAGE_WIDTH_DP)
    private var cornerRadius = dpToPx(DEFAULT_CORNER_RADIUS_DP).toFloat()
    private var titleToSubtitleMargin = 0
    private var imageTopMargin = 0
    private var shouldShowExtendButton: Boolean = true
    private var extendButtonClickListener: OnClickListener? = null

    /**
     * Attributes must be read first because createViews uses imageWidth, cornerRadius and the
     * margins, and the default poster needs imageView to exist.
     */
    init {
        orientation = VERTICAL
        applyAttributes(context, attrs, defStyleAttr)
        createViews(context, attrs, defStyleAttr)
        initDefaultPosterImage()
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Values come from the XML attrs first, then from the style that the defStyleAttr theme
        // attribute points to; the default style resource is 0.
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTitledImageViewV4,
            defStyleAttr,
            0
        )

        try {
            backupImageDrawableResId = attributes.getResourceId(
                R.styleable.VZBTitledImageViewV4_vzb_defaultImageDrawable, -1
            )
            backupImageTintColor = attributes.getColor(
                R.styleable.VZBTitledImageViewV4_vzb_defaultImageDrawableTint, 0
            )
            backupImageAlpha = attributes.getFloat(
                R.styleable.VZBTitledImageViewV4_vzb_defaultImageDrawableAlpha, 1f
            )
            imageWidth = attributes.getDimensionPixelSize(
                R.styleable.VZBTitledImageViewV4_vzb_imageWidth, imageWidth
            )
            cornerRadius = attributes.getDimensionPixelSize(
                R.styleable.VZBTitledImageViewV4_vzb_cornerRadius,
                dpToPx(DEFAULT_CORNER_RADIUS_DP)
            ).toFloat()
            titleToSubtitleMargin = attributes.getDimensionPixelSize(
                R.styleable.VZBTitledImageViewV4_vzb_titleToSubtitleMargin,
                dpToPx(TITLE_TO_SUBTITLE_MARGIN_DP)
            )
            imageTopMargin = attributes.getDimensionPixelSize(
                R.styleable.VZBTitledImageViewV4_vzb_imageTopMargin,
                dpToPx(TITLE_IMAGE_TOP_MARGIN_DP)
            )

            Logger.d(LOG_TAG, "Image width: $imageWidth, corner radius: $cornerRadius " +
                    "backup image: $backupImageDrawableResId")
        } finally {
            // The finally block recycles the TypedArray even if one of the reads throws.
            attributes.recycle()
        }
    }

    private fun createViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Title
        val titleStyleRes = StyleResHelper.getStyleResource(
            R.styleable.VZBTitledImageViewV4_vzb_titleViewStyle,
            context,
            attrs,
            R.styleable.VZBTitledImageViewV4,
            defStyleAttr
        )
        // The ContextThemeWrapper applies the title style as a theme overlay, so the text view
        // picks up its styling from the wrapped context.
        titleView = BelsarioTextView(ContextThemeWrapper(context, titleStyleRes)).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        addView(titleView)

        // Subtitle
        val subtitleStyleRes = StyleResHelper.getStyleResource(
            R.styleable.VZBTitledImageViewV4_vzb_subtitleViewStyle,
            context,
            attrs,
            R.styleable.VZBTitledImageViewV4,
            defStyleAttr
        )
        subtitleView = BelsarioTextView(ContextThemeWrapper(context, subtitleStyleRes)).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Only a top margin is set, which gives the gap between title and subtitle.
                setMargins(0, titleToSubtitleMargin, 0, 0)
            }
        }
        addView(subtitleView)

        // Image container
        imageContainer = RelativeLayout(context).apply {
            // The container starts at imageWidth wide with wrap-content height; onLayout later
            // overwrites both values with the ones derived in onMeasure.
            layoutParams = LayoutParams(
                imageWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, imageTopMargin, 0, 0)
            }
            // Turning off clipping lets the container's children draw outside its bounds.
            clipChildren = false
            clipToPadding = false
        }

        // Poster image
        imageView = RoundedImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                imageWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // CENTER_IN_PARENT centers the image inside the container, while the qualified
                // this below sets gravity on the outer LinearLayout and not on these params.
                addRule(RelativeLayout.CENTER_IN_PARENT)
                // Centers the children of this view horizontally
                this@TitledImageViewV4.gravity = Gravity.CENTER_HORIZONTAL
            }
            // With wrap-content height, adjustViewBounds lets the view's height follow the
            // drawable's aspect ratio.
            adjustViewBounds = true
            cornerRadius = this@TitledImageViewV4.cornerRadius
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        imageContainer?.addView(imageView)

        // Video status indicators
        videoStatusView = VideoStatusView(context).apply {
            // The status view fills the container, and because it is added after the image it
            // draws on top of it.
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        imageContainer?.addView(videoStatusView)

        addView(imageContainer)
    }

    private fun initDefaultPosterImage() {
        backupImageDrawableResId?.let { resId ->
            if (resId != -1) {
                val resource = context.resources.getDrawable(resId)
                // mutate() gives this drawable its own state, so the tint and alpha do not carry
                // over to other drawables loaded from the same resource.
                val backupImage = DrawableCompat.wrap(resource).mutate()
                if (backupImageTintColor != 0) {
                    DrawableCompat.setTint(backupImage, backupImageTintColor)
                }
                // Turns the 0–1 float into the 0–255 alpha range; for example, 0.5 becomes 127.
                backupImage.alpha = (255 * backupImageAlpha).toInt()
                imageView?.setImageDrawable(backupImage)
                imageView?.tag = resources.getString(resId)
                // No bitmap is passed here, so the height comes from the default drawable's
                // intrinsic aspect ratio.
                adjustImageSize()
            }
        }
    }

    /**
     * After the normal measure, the container width is the image's measured height scaled by the
     * drawable's aspect ratio; for example, a height of 270 with a 1920×1080 drawable gives
     * 270*1920/1080 = 480, and integer division drops any fraction.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        imageView?.let { image ->
            if (image.drawable != null && image.measuredHeight > 0) {
                imageContainerHeight = image.measuredHeight
                imageContainerWidth = imageContainerHeight * image.drawable.intrinsicWidth /
                        image.drawable.intrinsicHeight
            }
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)

        // Changing layout params during onLayout only takes effect on a later layout pass, which
        // is why a requestLayout follows.
        imageContainer?.layoutParams?.let { layoutParams ->
            layoutParams.height = imageContainerHeight
            layoutParams.width = imageContainerWidth
        }

        // Without this flag, each layout would request another one and the layout requests would
        // never stop.
        if (!layoutUpdated) {
            layoutUpdated = true
            imageContainer?.requestLayout()
        }
    }

    /**
     * The height follows the bitmap's aspect ratio when a bitmap is given, then the current
     * drawable's intrinsic ratio, and otherwise equals the width; for example, width 480 with a
     * 1280×720 bitmap gives 480*720/1280 = 270.
     */
    internal fun adjustImageSize(imageBitmap: Bitmap? = null) {
        val width = imageWidth
        val height = when {
            imageBitmap != null -> width * imageBitmap.height / imageBitmap.width
            imageView?.drawable != null -> width * imageView!!.drawable.intrinsicHeight /
                    imageView!!.drawable.intrinsicWidth
            else -> width
        }

        val layoutParams = imageView?.layoutParams
        if (imageView != null && layoutParams != null) {
            layoutParams.width = width
            layoutParams.height = height
        }

        imageView?.layoutParams = layoutParams
        // Clearing the flag lets the next onLayout push the newly derived container size through
        // one more container layout pass.
        layoutUpdated = false
        requestLayout()
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated toward zero; for example, 12dp at density 1.5 gives 18px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }


    // Public API methods

    fun setTitle(text: String?) {
        Logger.d(LOG_TAG, "Setting title: $text on title view: $titleView")
        titleView?.let {
            it.text = text
            // Null or empty text hides the view with GONE, so it takes up no space in the stack.
            it.visibility = if (!text.isNullOrEmpty()) VISIBLE else GONE
            Logger.d(LOG_TAG, "Title view visibility: ${it.visibility}")
        }
    }

    fun setSubTitle(text: String?) {
        subtitleView?.let {
            it.text = text
            it.visibility = if (!text.isNullOrEmpty()) VISIBLE else GONE
        }
    }

    fun loadImageURL(url: String?, onImageLoaded: ((Bitmap) -> Unit)? = null) {
        Logger.d(LOG_TAG, "Loading image from URL: $url")

        url?.let { imageUrl ->
            imageView?.setImageUrl(imageUrl, object : ICommandCallback<Bitmap> {
                // A null bitmap does nothing here, so no extend button is added in that case.
                override fun onSuccess(bitmap: Bitmap?) {
                    Logger.d(LOG_TAG, "Image loaded successfully - bitmap: $bitmap")
                    bitmap?.let {
                        // The caller's callback runs before the bitmap is shown and the image is
                        // resized.
                        onImageLoaded?.invoke(it)
                        layoutUpdated = false
                        imageView?.setImageBitmap(it)
                        adjustImageSize(it)
                        videoStatusView?.visibility = VISIBLE
                        // The button is re-added after every successful bitmap, after a failure
                        // and after a null URL.
                        addExtendButton()
                    }
                }

                override fun onFailure(error: BelsarioError) {
                    Logger.e(LOG_TAG, "Failed to load image: ${error.message}")
                    addExtendButton()
                }
            })
        } ?: run {
            Logger.d(LOG_TAG, "Image URL is null, setting default poster image")
            addExtendButton()
        }
    }

    /**
     * Any earlier button is removed first, so repeated loads leave only one button in the
     * container.
     */
    internal fun addExtendButton() {
        extendButton?.let {
            imageContainer?.removeView(it)
        }

        extendButton = BelsarioImageButton(
            context, null,
            R.attr.vzb_playerExtendButtonStyle
        ).apply {
            // The new button takes the current flag and listener, so an earlier hideExtendButton
            // or setOnExtendButtonClickListener call still applies after it is recreated.
            visibility = if (shouldShowExtendButton) VISIBLE else GONE
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vzb_ic_extend))
            setOnClickListener(extendButtonClickListener)
            layoutParams = RelativeLayout.LayoutParams(
                dpToPx(EXTEND_BUTTON_SIZE_DP),
                dpToPx(EXTEND_BUTTON_SIZE_DP)
            ).apply {
                // Together with the next rule, this pins the button to the container's
                // bottom-right corner.
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
        imageContainer?.addView(extendButton)
    }

    fun hideExtendButton() {
        // The flag is stored so that buttons created later by addExtendButton also start hidden.
        shouldShowExtendButton = false
        extendButton?.visibility = GONE
    }

    fun setOnExtendButtonClickListener(listener: OnClickListener?) {
        // The listener is stored for buttons created later and is also set on the current button,
        // if one exists.
        extendButtonClickListener = listener
        extendButton?.setOnClickListener(listener)
    }
}
