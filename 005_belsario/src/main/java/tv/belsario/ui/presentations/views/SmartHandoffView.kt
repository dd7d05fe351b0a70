/*
 * Builds, entirely in code, a vertical layout with a bordered hero card on top and a device list
 * below it. The card is a FrameLayout that stacks the hero image, a loading spinner and a
 * bottom-aligned overlay holding a logo, a title and a subtitle. The card's height is fixed to
 * 1.12 times its width once it has been laid out. Child styles are read from this view's
 * attributes or default style attribute and applied as theme overlays. setImageUrl loads the hero
 * image and hides the spinner whether the load succeeds or fails.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * A compound view that displays a hero image and a device list.
 * This view is programmatically initialized and does not use XML inflation.
 */

class SmartHandoffView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_SmartHandoffViewStyle,
    defStyleRes: Int = 0
) : SpacedLinearLayout(context, attrs, defStyleAttr) {

    /**
     * These references are assigned once during init and are public so callers can fill them in.
     * The logo, title and subtitle views start out GONE, so callers must make them visible after
     * setting their content.
     */
    var heroImageContainer: FrameLayout? = null
    var progressBar: RoundedProgressBar? = null
    var heroImageView: RoundedImageView? = null
    var imageCardLogoImageView: RoundedImageView? = null
    var imageCardTitleTextView: BelsarioTextView? = null
    var imageCardSubtitleTextView: BelsarioTextView? = null
    var deviceListView: DeviceListView? = null

    init {
        orientation = VERTICAL
        // The image card is added before the device list, so in this vertical layout the card
        // always sits above the list.
        addImageCard(attrs, defStyleAttr)
        addDeviceListView(attrs, defStyleAttr)
    }

    /**
     * The FrameLayout draws its children in the order they are added: the image is at the back,
     * then the spinner, then the text overlay on top.
     */
    private fun addImageCard(attr: AttributeSet?, defStyleAttr: Int) {
        // Create image card container with border and background
        heroImageContainer = FrameLayout(context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
            // The gradient runs from black at the bottom to transparent at the top and is drawn
            // behind the children. At density 2 the corners are 24px and the white border is 6px.
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(Color.BLACK, Color.TRANSPARENT)
            ).apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12f * context.getResources().displayMetrics.density
                setStroke((3 * context.getResources().displayMetrics.density).toInt(), Color.WHITE) // Border color here
            }
            gravity = Gravity.CENTER_HORIZONTAL
            // The padding equals the border width, so the image sits inside the white border
            // instead of covering it.
            val padding = (3 * context.getResources().displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        // Create and style the hero image view
        heroImageView = RoundedImageView(context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            // This uses the same 12dp radius as the container, so the image's corners follow the
            // border.
            cornerRadius = 12 * context.resources.displayMetrics.density
        }

        // Set placeholder image and add to container
        heroImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.smart_handoff_heroimage_placeholder))
        heroImageContainer?.addView(heroImageView)

        // Create status indicator and add it to the container
        progressBar = createDeviceStatusSpinner(context)
        // The spinner is indeterminate and stays visible until a setImageUrl callback hides it.
        heroImageContainer?.addView(progressBar)

        // Create and add the content container
        val contentContainer = addImageCardContent(attr, defStyleAttr)
        heroImageContainer?.addView(contentContainer)

        // Add container to parent view
        addView(heroImageContainer)

        // Calculate width/height to maintain 1.12 ratio once laid out
        heroImageContainer?.post {
            val containerWidth = heroImageContainer?.getWidth() ?: 0
            val containerHeight = (containerWidth * 1.12).toInt()

            // Update layout params with calculated height
            val layoutParams = LinearLayoutCompat.LayoutParams(containerWidth, containerHeight)
            heroImageContainer?.layoutParams = layoutParams

            heroImageContainer?.requestLayout()
            Logger.d("SmartHandoffView", "Hero Image Container width: $containerWidth, height: $containerHeight")
        }
    }

    /**
     * Creates a consistent device status spinner with standard properties.
     */
    fun createDeviceStatusSpinner(context: Context): RoundedProgressBar {
        // 34dp is converted to pixels, which is 102px at density 3.
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            34f,
            context.resources.displayMetrics
        ).toInt()
        return RoundedProgressBar(context, null, R.attr.vzb_deviceStatusViewProgressSpinnerStyle).apply {
            // The fixed id lets the spinner be found by id within this hierarchy.
            id = R.id.devicestatus_progress_spinner
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
            }
            isIndeterminate = true
            gravity = Gravity.CENTER
        }
    }

    /**
     * The container is returned rather than added here. The caller puts it on top of the image and
     * spinner inside the card.
     */
    private fun addImageCardContent(
        attrs: AttributeSet?,
        defStyleAttr: Int
    ): LinearLayout {
        val contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ).apply {
                // Bottom gravity pins the overlay to the lower edge of the card, over the darker
                // end of the gradient.
                gravity = Gravity.BOTTOM
            }
            val density = context.getResources().getDisplayMetrics().density
            setPadding(
                (15 * density).toInt(),
                (8 * density).toInt(),
                (15 * density).toInt(),
                (20 * density).toInt()
            )
            setBackgroundResource(R.drawable.smart_handoff_image_card_content_bg)
        }

        // Create logo image view
        imageCardLogoImageView = RoundedImageView(context).apply {
            cornerRadius = 12 * context.getResources().displayMetrics.density
            // The logo has a fixed height of 50dp and its width wraps its content.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (50 * context.getResources().displayMetrics.density).toInt()
            )
            visibility = View.GONE
        }
        contentContainer.addView(imageCardLogoImageView)

        // Create title text view
        val titleTextViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBSmartHandoffView_vzb_titleTextViewStyle,
            context,
            attrs,
            R.styleable.VZBSmartHandoffView, defStyleAttr
        )
        // The ContextThemeWrapper comes from AppCompat, not the framework version.
        imageCardTitleTextView = BelsarioTextView(
            androidx.appcompat.view.ContextThemeWrapper(context, titleTextViewStyle),
            null,
            0
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            visibility = View.GONE
        }
        contentContainer.addView(imageCardTitleTextView)

        // This is resolved the same way as the title style, but from the subtitle attribute.
        val subTitleTextViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBSmartHandoffView_vzb_subTitleTextViewStyle,
            context,
            attrs,
            R.styleable.VZBSmartHandoffView, defStyleAttr
        )
        imageCardSubtitleTextView = BelsarioTextView(
            androidx.appcompat.view.ContextThemeWrapper(context, subTitleTextViewStyle),
            null,
            0
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            visibility = View.GONE
        }
        contentContainer.addView(imageCardSubtitleTextView)
        return contentContainer
    }

    /**
     * This follows the same pattern as the text views: the resolved style becomes a theme overlay
     * on the list's context.
     */
    private fun addDeviceListView(attrs: AttributeSet?, defStyleAttr: Int) {
        // Create DeviceListView as a separate component and add it after the hero image
        val deviceListViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBSmartHandoffView_vzb_deviceListViewStyle,
            context,
            attrs,
            R.styleable.VZBSmartHandoffView, defStyleAttr
        )
        deviceListView = DeviceListView(
            androidx.appcompat.view.ContextThemeWrapper(context, deviceListViewStyle),
            null,
            0
        )
        deviceListView?.apply {
            this.setShowPhoneAsOption(false)
            // The visible height is set to two and a half rows, so a partly shown row hints that
            // the list scrolls.
            this.setMaxNumberOfVisibleRow(2.5f)
            this.interceptParentTouchEvents(true)
        }
        // Added after the card with full width and wrapped height, so the list's height follows
        // its own sizing rules.
        addView(deviceListView, LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Each call hides the spinner when it finishes, but never shows it again. A second call after
     * the first has completed therefore loads without a visible spinner.
     */
    fun setImageUrl(url: String) {
        heroImageView?.setImageUrl(
            url,
            object : ICommandCallback<Bitmap> {
                override fun onSuccess(result: Bitmap?) {
                    Logger.d("SmartHandoffView", "Image loaded successfully from url: $url")
                    // The result parameter is nullable and is passed straight to setImageBitmap.
                    heroImageView?.setImageBitmap(result)
                    // Hide progress bar when image is loaded
                    progressBar?.visibility = View.GONE
                }

                // On failure the placeholder image remains, and only the spinner is hidden.
                override fun onFailure(error: BelsarioError?) {
                    Logger.d("SmartHandoffView", "Failed to load image from url: $url")
                    // Hide progress bar even if loading fails
                    progressBar?.visibility = View.GONE
                }
            }
        )
    }
}
