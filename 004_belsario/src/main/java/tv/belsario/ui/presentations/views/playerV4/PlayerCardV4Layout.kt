/*
 * Builds a vertical player card from two stacked children: a titled image on top and a player
 * controls stack below it. Construction pads the card, reads the internal margin attribute, and
 * then creates each child in a ContextThemeWrapper. Each wrapper is built from a style resource
 * looked up through StyleResHelper, so the child takes its look from that style rather than from
 * XML attributes. Afterwards the card forwards title, subtitle and image loading to the titled
 * image, and exposes the nested status, device, playback and seek bar views through getters.
 */
package tv.belsario.ui.presentations.views.playerV4

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.ui.presentations.views.AudioControlSeekBar
import tv.belsario.ui.presentations.views.DeviceInfoView
import tv.belsario.ui.presentations.views.PlaybackControlsView
import tv.belsario.ui.presentations.views.VideoControlSeekBar
import tv.belsario.ui.presentations.views.VideoStatusView

/**
 * The default style attribute vzb_playerCardV4Style lets a theme supply card attributes when the
 * XML gives none.
 */
class PlayerCardV4Layout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_playerCardV4Style
) : LinearLayout(context, attrs, defStyleAttr) {

    private var titledImageView: TitledImageViewV4? = null
    private var controlsStackView: PlayerControlsStackViewV4? = null

    /**
     * Pixel gap above the controls stack; applyAttributes must set it before createViews reads it.
     */
    private var internalMargin: Int = 0

    companion object {
        private const val INTERNAL_MARGIN = 20
    }

    init {
        // Padding always comes from the 20 dp constant, not from the styled attribute; at density
        // 2.0 this is 40 px on every side.
        val padding = (INTERNAL_MARGIN * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        orientation = VERTICAL

        // applyAttributes must run before createViews, because the controls stack's top margin is
        // read from internalMargin.
        applyAttributes(context, attrs, defStyleAttr)
        createViews(context, attrs, defStyleAttr)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.VZBPlayerCardV4Layout, defStyleAttr, 0
        )
        try {
            // Falls back to 20 dp in pixels when neither the XML nor the style defines
            // vzb_internalMargin.
            internalMargin = a.getDimensionPixelSize(
                R.styleable.VZBPlayerCardV4Layout_vzb_internalMargin,
                dpToPx(INTERNAL_MARGIN),
            )
        } finally {
            // Recycling in finally returns the TypedArray even if reading the dimension throws.
            a.recycle()
        }
    }

    private fun createViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Titled Image
        run {
            val styleResId = StyleResHelper.getStyleResource(
                R.styleable.VZBPlayerCardV4Layout_vzb_titledImageV4Style,
                context,
                attrs,
                R.styleable.VZBPlayerCardV4Layout,
                defStyleAttr
            )
            // Null attrs and a 0 style make the child read its styling only from the wrapped
            // theme.
            val titledImage = TitledImageViewV4(
                ContextThemeWrapper(context, styleResId), null, 0
            )
            titledImage.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            titledImage.hideExtendButton()
            titledImageView = titledImage
            // It is added first, so in vertical orientation it sits above the controls stack.
            addView(titledImage)
        }

        // Controls Stack
        run {
            val styleResId = StyleResHelper.getStyleResource(
                R.styleable.VZBPlayerCardV4Layout_vzb_playerControlsStackV4Style,
                context,
                attrs,
                R.styleable.VZBPlayerCardV4Layout,
                defStyleAttr
            )
            val controlsStack = PlayerControlsStackViewV4(
                ContextThemeWrapper(context, styleResId),null, 0
            )
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // Only the top margin is set, which separates the stack from the image above it.
            lp.setMargins(0, internalMargin, 0, 0)
            controlsStack.layoutParams = lp
            controlsStackView = controlsStack
            addView(controlsStack)
        }
    }

    /**
     * The conversion truncates toward zero: 20 dp at density 1.33 gives 26.6, stored as 26.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    // Title / SubTitle
    fun setTitle(text: String?): Unit? =
        titledImageView?.setTitle(text)

    /**
     * Like setTitle, this returns null instead of Unit when the titled image is absent.
     */
    fun setSubTitle(text: String?): Unit? =
        titledImageView?.setSubTitle(text)

    // Image loader
    fun loadImageURL(url: String?, onImageLoaded: ((Bitmap?) -> Unit)? = null): Unit? =
        titledImageView?.loadImageURL(url, onImageLoaded)

    // Getters for internal views
    val videoStatusView: VideoStatusView? get() = titledImageView?.videoStatusView
    /**
     * Each getter reads through to the child on every access and yields null if that child is
     * null.
     */
    val deviceInfoView: DeviceInfoView? get() = controlsStackView?.deviceInfoView
    val playbackControlsView: PlaybackControlsView? get() = controlsStackView?.playbackControlsView
    val videoControlSeekBar: VideoControlSeekBar? get() = controlsStackView?.videoControlSeekBar
    val audioControlSeekBar: AudioControlSeekBar? get() = controlsStackView?.audioControlSeekBar
}
