package tv.belsario.ui.presentations.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.LinearLayoutCompat
import tv.belsario.R
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * View for arranging a hero image (with a progress spinner on top of it) above a
 * header stack view.
 *
 * Style : Attribute
 * R.attr.vzb_imageHeaderStackViewStyle
 */
class ImageHeaderStackView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.vzb_imageHeaderStackViewStyle,
        defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val heroImageView: HeroImageView
    val progressBar: BelsarioProgressSpinner
    val headerStackView: HeaderStackView

    private val density = resources.displayMetrics.density

    companion object {
        private const val TAG = "ImageHeaderStackView"
    }

    /**
     * Children are added in a fixed order: the image container with the spinner, then an optional
     * spacer, then the header stack. Index-based access to children depends on this order.
     */
    init {
        orientation = VERTICAL
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The 12dp corner radius is converted to pixels with the screen density. The 3dp
            // padding below keeps the children inside those rounded corners.
            cornerRadius = 12f * density
            setColor(Color.TRANSPARENT)
        }

        // Set padding directly in the view
        val padding = (3 * density).toInt()
        setPadding(padding, padding, padding, padding)

        // Get style values
        val imageViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBImageHeaderStackView_vzb_heroImageViewStyle,
            context, attrs, R.styleable.VZBImageHeaderStackView, defStyleAttr
        )

        // Initialize hero image view with the style directly
        heroImageView = if (imageViewStyle != 0) {
            // The resolved style is applied as a theme overlay and defStyleAttr is 0, so the hero
            // image takes its attributes from that style rather than from a default style
            // attribute.
            ContextThemeWrapper(context, imageViewStyle).let {
                HeroImageView(it, null, 0)
            }
        } else {
            HeroImageView(context)
        }

        // Create layout params for the ImageView with match_parent width
        heroImageView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // CENTER_CROP fills the container's fixed aspect ratio and crops whatever does not fit.
        heroImageView.scaleType = ImageView.ScaleType.CENTER_CROP

        // Add the image view to a container for the rounded rectangle stroke
        val imageContainer = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The radius is copied once, at construction, so that the white stroke follows the
                // image's corners. Changing heroImageView.cornerRadius later does not update the
                // stroke.
                cornerRadius = heroImageView.cornerRadius
                setColor(Color.TRANSPARENT)
                setStroke((2 * density).toInt(), Color.WHITE)
            }
            // The 2dp padding matches the 2dp stroke width, so the image sits inside the stroke
            // instead of being drawn over it.
            setPadding(
                (2 * density).toInt(),
                (2 * density).toInt(),
                (2 * density).toInt(),
                (2 * density).toInt()
            )
            // In a FrameLayout, later children draw on top. The image is added before the spinner,
            // so the spinner appears over the image.
            addView(heroImageView)
        }

        // Get progress spinner style
        val progressStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBImageHeaderStackView_vzb_progressSpinnerStyle,
            context, attrs, R.styleable.VZBImageHeaderStackView, defStyleAttr
        )

        // Set progress spinner size
        val progressSize = resources.getDimensionPixelOffset(
            R.dimen.vzb_devicestatus_progress_spinner_dimension
        )

        // Initialize progress spinner with style
        progressBar = if (progressStyle != 0) {
            ContextThemeWrapper(context, progressStyle).let {
                BelsarioProgressSpinner(it, null, 0)
            }
        } else {
            // Without a configured style, the spinner falls back to the device status spinner
            // style attribute.
            BelsarioProgressSpinner(
                    context,
                    null,
                    R.attr.vzb_deviceStatusViewProgressSpinnerStyle
            )
        }.apply {
            id = R.id.devicestatus_progress_spinner
            layoutParams = FrameLayout.LayoutParams(
                progressSize,
                progressSize
            ).apply {
                gravity = Gravity.CENTER
            }
            isIndeterminate = true
        }

        // Add the container with the image view to the ImageHeaderStackView
        imageContainer.addView(progressBar)
        // The height starts as WRAP_CONTENT. The real width and height are set in the posted block
        // below, after the first layout.
        addView(imageContainer, LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))

        // Constrain the image container size once its width is known
        imageContainer.post {
            // Width is only known after layout, which is why this runs in post. If the width is
            // still 0, nothing is changed and the container keeps its initial params.
            val parentWidth = imageContainer.width
            Logger.v("ImageHeaderStackView", "Parent width: $parentWidth")

            if (parentWidth > 0) {
                val constrainedWidth = if (UiUtils.isTablet(context)) {
                    // Limit the width to a fraction of the smallest screen width
                    val widthFraction = if (UiUtils.isLandscape(context)) 0.4 else 0.6
                    // For example, with smallestScreenWidthDp 800, density 2 and landscape, the
                    // cap is 800 × 2 × 0.4 = 640px. In portrait it is 960px.
                    val maxAllowedWidth = (resources.configuration.smallestScreenWidthDp * density * widthFraction).toInt()
                    parentWidth.coerceAtMost(maxAllowedWidth)
                } else {
                    parentWidth // Maintain full width on non-tablet devices
                }

                // Height is 1.12 times the width
                val height = (constrainedWidth * 1.12).toInt()

                Logger.v("ImageHeaderStackView",
                    "Parent width: $parentWidth, constrained width: $constrainedWidth, " +
                    "height: $height, isTablet: ${UiUtils.isTablet(context)}, " +
                    "smallestScreenWidthDp: ${resources.configuration.smallestScreenWidthDp}, " +
                    "density: $density"
                )

                val layoutParams = imageContainer.layoutParams as LinearLayout.LayoutParams
                layoutParams.width = constrainedWidth
                layoutParams.height = height

                // Center the container if width is constrained
                if (constrainedWidth < parentWidth) {
                    // Centering is applied only when the width was reduced, because a full-width
                    // container needs no horizontal gravity.
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                }

                // The params are reassigned and a layout is requested so that the new size takes
                // effect after the first layout pass.
                imageContainer.layoutParams = layoutParams
                imageContainer.requestLayout()
            }
        }

        // Add spacing between image and header
        val spacingDp = StyleResHelper.getDimensionPixelSize(
            R.styleable.VZBImageHeaderStackView_vzb_childSpacing,
            context, attrs, R.styleable.VZBImageHeaderStackView, defStyleAttr,
            (22 * density).toInt() // Default 22dp
        )
        Logger.d(TAG, "Final child spacing: $spacingDp")

        // A spacing of 0 or less adds no spacer. The image and header are then adjacent.
        if (spacingDp > 0) {
            val spacer = Space(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                    spacingDp
                )
            }
            addView(spacer)
        }

        // Get header stack view style
        val headerStackViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBImageHeaderStackView_vzb_headerStackViewStyle,
            context, attrs, R.styleable.VZBImageHeaderStackView, defStyleAttr
        )

        headerStackView = if (headerStackViewStyle != 0) {
            ContextThemeWrapper(context, headerStackViewStyle).let {
                HeaderStackView(it, null, 0)
            }
        } else {
            HeaderStackView(context)
        }
        headerStackView.setLayoutOption(0)


        addView(headerStackView, LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))


    }

    /**
     * Set the image of the image view using the provided url.
     * The progressbar will be hidden once the image is fetched and loaded or there is an error.
     */
    fun setImageUrl(url: String) {
        Logger.v(TAG, "setImageUrl: $url")
        progressBar.visibility = View.VISIBLE
        heroImageView.setImageUrl(url, object : ICommandCallback<Bitmap> {
            override fun onSuccess(info: Bitmap?) {
                Logger.d(TAG, "Image loaded successfully from url: $url")
                // The bitmap may be null. On both success and failure the spinner is hidden, so it
                // never stays visible after a result.
                heroImageView.setImageBitmap(info)
                progressBar.visibility = View.GONE
            }

            override fun onFailure(error: BelsarioError?) {
                Logger.d(TAG, "Failed to load image from url: $url")
                progressBar.visibility = View.GONE
            }

        })
    }
}
