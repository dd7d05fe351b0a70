/*
 * Builds a centered completion screen in code: a background layer fills the frame, and a vertical
 * column on top stacks a check icon, an app logo, a title, a subtitle and a device name. The
 * constructor reads sizes, spacings and child style resources from the styled attributes, falling
 * back to density-scaled defaults, then creates and adds the children in display order. Callers
 * then fill in the content through setTitle, setSubtitle, setAppLogo and setDevice, in any order;
 * each setter changes only its own child.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import tv.belsario.R
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils

/**
 * Completion status view.
 * Built programmatically from vzb_completionStatusViewStyle theme attributes.
 * Shows: [success icon] -> app logo -> title -> subtitle -> device name
 */
class CompletionStatusView : FrameLayout {

    companion object {
        private const val TAG = "CompletionStatusView"
    }

    private val successIconView: BelsarioImageView
    private val appLogoView: ImageView
    private val titleLabel: BelsarioTextView
    private val subtitleLabel: BelsarioTextView
    private val deviceNameLabel: BelsarioTextView

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.vzb_completionStatusViewStyle
    ) : super(context, attrs, defStyleAttr) {
        // Used to turn the dp fallbacks into pixels; at density 2.0 the 120 dp icon default
        // becomes 240 px.
        val density = resources.displayMetrics.density

        // Read theme attributes
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.VZBCompletionStatusView, defStyleAttr, 0
        )

        // getResourceId returns 0 when an attribute is absent, and that 0 is passed unchanged to
        // the ContextThemeWrapper for that child.
        val successIconStyle = typedArray.getResourceId(R.styleable.VZBCompletionStatusView_vzb_completionSuccessIconStyle, 0)
        val titleLabelStyle = typedArray.getResourceId(R.styleable.VZBCompletionStatusView_vzb_completionTitleLabelStyle, 0)
        val subtitleLabelStyle = typedArray.getResourceId(R.styleable.VZBCompletionStatusView_vzb_completionSubtitleLabelStyle, 0)
        val deviceNameLabelStyle = typedArray.getResourceId(R.styleable.VZBCompletionStatusView_vzb_completionDeviceNameLabelStyle, 0)

        // Each fallback is scaled by density and truncated by toInt; at density 1.5 the 18 dp logo
        // gap gives 27 px and the 2 dp title gap gives 3 px.
        val iconSize = typedArray.getDimensionPixelSize(R.styleable.VZBCompletionStatusView_vzb_completionIconSize, (120 * density).toInt())
        val iconToLogoSpacing = typedArray.getDimensionPixelSize(R.styleable.VZBCompletionStatusView_vzb_completionIconToLogoSpacing, (24 * density).toInt())
        val logoToTitleSpacing = typedArray.getDimensionPixelSize(R.styleable.VZBCompletionStatusView_vzb_completionLogoToTitleSpacing, (18 * density).toInt())
        val titleToSubtitleSpacing = typedArray.getDimensionPixelSize(R.styleable.VZBCompletionStatusView_vzb_completionTitleToSubtitleSpacing, (2 * density).toInt())
        val subtitleToDeviceNameSpacing = typedArray.getDimensionPixelSize(R.styleable.VZBCompletionStatusView_vzb_completionSubtitleToDeviceNameSpacing, (4 * density).toInt())
        val subtitleHorizontalPadding = typedArray.getDimensionPixelSize(R.styleable.VZBCompletionStatusView_vzb_completionSubtitleHorizontalPadding, (32 * density).toInt())
        val appLogoWidth = typedArray.getDimensionPixelSize(R.styleable.VZBCompletionStatusView_vzb_completionAppLogoWidth, (160 * density).toInt())
        val appLogoHeight = typedArray.getDimensionPixelSize(R.styleable.VZBCompletionStatusView_vzb_completionAppLogoHeight, (48 * density).toInt())

        // Recycling only after every read is safe, because the code below uses the copied ints and
        // never the array.
        typedArray.recycle()

        // 1. Background layer
        val bgLayer = BackgroundLayer(context)
        // Added first so that FrameLayout, which draws children in the order they were added,
        // paints it beneath the content column.
        addView(bgLayer, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ))

        // 2. Vertical content column
        val contentColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // CENTER centers the whole stack vertically and each row horizontally inside the
            // full-size column.
            gravity = Gravity.CENTER
        }
        addView(contentColumn, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ))

        // 3. Success check icon
        successIconView = BelsarioImageView(ContextThemeWrapper(context, successIconStyle), null, 0)
        val iconParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        contentColumn.addView(successIconView, iconParams)

        // 4. App logo
        appLogoView = ImageView(context).apply {
            // FIT_CENTER scales the loaded logo to fit inside the fixed appLogoWidth by
            // appLogoHeight box, keeping its aspect ratio and without cropping.
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val logoParams = LinearLayout.LayoutParams(appLogoWidth, appLogoHeight).apply {
            topMargin = iconToLogoSpacing
            gravity = Gravity.CENTER_HORIZONTAL
        }
        contentColumn.addView(appLogoView, logoParams)

        // 5. Title label
        titleLabel = BelsarioTextView(ContextThemeWrapper(context, titleLabelStyle), null, 0)
        val titleParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = logoToTitleSpacing
            gravity = Gravity.CENTER_HORIZONTAL
        }
        contentColumn.addView(titleLabel, titleParams)

        // 6. Subtitle label
        subtitleLabel = BelsarioTextView(ContextThemeWrapper(context, subtitleLabelStyle), null, 0)
        // Unlike the other rows, the subtitle spans the full column width, and the padding below
        // insets its text on both sides. No gravity is set here, so its text alignment comes from
        // its style.
        val subtitleParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = titleToSubtitleSpacing
        }
        subtitleLabel.setPadding(
            subtitleHorizontalPadding, 0,
            subtitleHorizontalPadding, 0
        )
        contentColumn.addView(subtitleLabel, subtitleParams)

        // 7. Device name label
        deviceNameLabel = BelsarioTextView(ContextThemeWrapper(context, deviceNameLabelStyle), null, 0)
        val deviceNameParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = subtitleToDeviceNameSpacing
            gravity = Gravity.CENTER_HORIZONTAL
        }
        contentColumn.addView(deviceNameLabel, deviceNameParams)
    }

    /** Set the device whose name is shown in the device name label. */
    fun setDevice(device: DeviceInstance?) {
        // A null device leaves the label as it was, so an earlier name stays visible. A device
        // with a null mFriendlyName shows "TV.", and one named "Den" shows "Den."
        device?.let {
            val deviceName = it.mFriendlyName ?: "TV"
            deviceNameLabel.text = "$deviceName."
        }
    }

    /** Set the app logo URL image. */
    fun setAppLogo(logoUrl: String?) {
        // A null or empty URL is ignored, and the view keeps any image it already has. Otherwise
        // loading is handed to UiUtils.getImageAsync with this view as the target.
        if (!logoUrl.isNullOrEmpty()) {
            UiUtils.getImageAsync(appLogoView, logoUrl)
        }
    }

    /** Set title text. */
    fun setTitle(title: String?) {
        // Null becomes an empty string, so it clears the earlier title instead of keeping it.
        titleLabel.text = title ?: ""
    }

    /** Set subtitle text. */
    fun setSubtitle(subtitle: String?) {
        subtitleLabel.text = subtitle ?: ""
    }
}
