/*
 * Builds a vertical card with a titled image on top and a player controls stack below it, and
 * passes calls on to those two children. Construction runs in a fixed order: padding and
 * orientation are set, then the style attributes are read, then the children are created. Reading
 * the attributes must come first because that step sets the margin between the two children. Each
 * child is styled on its own, through a theme wrapper that is resolved from the card's attributes.
 * The public methods and properties then forward title, subtitle, image and control access to the
 * matching child.
 */
package tv.belsario.ui.presentations.views.playerV4

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.LinearLayout
import tv.belsario.R
import tv.belsario.repackaged.PlayerControlsStackV4View
import tv.belsario.repackaged.TitledImageV4View
import tv.belsario.repackaged.VideoStatusView
import tv.belsario.repackaged.ViewStyleResolver
import tv.belsario.ui.presentations.views.AudioControlSeekBar
import tv.belsario.ui.presentations.views.DeviceInfoView
import tv.belsario.ui.presentations.views.PlaybackControlsView
import tv.belsario.ui.presentations.views.VideoControlSeekBar

/**
 * Card layout stacking a titled image above the player controls.
 */
class PlayerCardV4Layout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_playerCardV4Style
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Created in addChildViews during construction, so the forwarding members below return null
     * only if that step has not run.
     */
    private var titledImage: TitledImageV4View? = null
    private var playerControlsStack: PlayerControlsStackV4View? = null

    init {
        // Converts the 20 dp base to pixels and drops the fraction, so a density of 1.5 gives 30
        // px on every side.
        setPadding(
            (basePaddingDp * resources.displayMetrics.density).toInt(),
            (basePaddingDp * resources.displayMetrics.density).toInt(),
            (basePaddingDp * resources.displayMetrics.density).toInt(),
            (basePaddingDp * resources.displayMetrics.density).toInt()
        )
        orientation = VERTICAL

        // This must run before addChildViews, because that step reads internalMargin when it sets
        // the top margin of the controls stack.
        readAttributes(context, attrs, defStyleAttr)
        addChildViews(context, attrs, defStyleAttr)
    }

    /**
     * Read by addChildViews during construction as the gap, in pixels, above the controls stack.
     */
    private var internalMargin = 0
    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VZBPlayerCardV4Layout,
            defStyleAttr,
            0
        )
        try {
            // If the style does not set vzb_internalMargin, the margin falls back to the same 20
            // dp base as the padding, which is 40 px at density 2.0.
            internalMargin = typedArray.getDimensionPixelSize(
                R.styleable.VZBPlayerCardV4Layout_vzb_internalMargin,
                dpToPx(basePaddingDp)
            )
        } finally {
            // Recycling in finally releases the typed array even when reading the dimension
            // throws.
            typedArray.recycle()
        }
    }

    private fun addChildViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // child views have their own customizable styles so that they can be changed independently
        // of view specific styling. So we create their style by extracting them from PlayerCardV4Layout
        var style: Int = ViewStyleResolver.resolveStyle(
            R.styleable.VZBPlayerCardV4Layout_vzb_titledImageV4Style,
            context,
            attrs, R.styleable.VZBPlayerCardV4Layout, defStyleAttr
        )
        // The child gets null attrs and no default style attribute, so its look comes only from
        // the resolved style applied as the wrapper theme.
        titledImage = TitledImageV4View(ContextThemeWrapper(context, style), null, 0)
        titledImage!!.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        titledImage!!.reset()
        addView(titledImage)

        style = ViewStyleResolver.resolveStyle(
            R.styleable.VZBPlayerCardV4Layout_vzb_playerControlsStackV4Style,
            context,
            attrs, R.styleable.VZBPlayerCardV4Layout, defStyleAttr
        )
        // The controls stack is styled the same way, with a style resolved from its own attribute
        // on the card.
        playerControlsStack =
            PlayerControlsStackV4View(ContextThemeWrapper(context, style), null, 0)
        val mlp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Only the top margin is set, which puts internalMargin between the image and the
        // controls.
        mlp.setMargins(0, internalMargin, 0, 0)
        playerControlsStack!!.layoutParams = mlp
        addView(playerControlsStack)
    }

    /**
     * Truncates toward zero, so 20 dp at density 2.625 gives 52 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // section: TitledImageV4View
    fun setTitle(title: String?) = titledImage?.setTitle(title)

    fun setSubTitle(subtitle: String?) = titledImage?.setSubTitle(subtitle)

    /**
     * onLoaded is optional and is passed to the titled image unchanged.
     */
    fun loadImage(url: String?, onLoaded: ((Bitmap) -> Unit)? = null) =
        titledImage?.loadImage(url, onLoaded)

    /**
     * Each getter below reads the child's current view on every access rather than caching it.
     */
    val videoStatusView: VideoStatusView?
        // end section: TitledImageV4View
        get() = titledImage?.videoStatusView

    // section: PlayerControlsStackV4View
    val deviceInfoView: DeviceInfoView?
        get() = playerControlsStack?.deviceInfoView
    val playbackControlsView: PlaybackControlsView?
        get() = playerControlsStack?.playbackControlsView
    val videoControlSeekBar: VideoControlSeekBar?
        get() = playerControlsStack?.videoControlSeekBar
    val audioControlSeekBar: AudioControlSeekBar?
        get() = playerControlsStack?.audioControlSeekBar

    companion object {
        // default padding and internal margin, in dp
        private const val basePaddingDp = 20
    }
}
