/*
 * Builds a vertical stack of player controls whose members and order come from an array resource
 * named by a styleable attribute, with a default array as fallback. Construction reads the
 * internal margin and the order array. It then walks the order and, for each known id, creates a
 * child themed by its own style attribute, stores it in the matching property and appends it.
 * Device info and playback controls get a bottom margin, while the seek bars fill the width with
 * none. A property whose id is absent from the order stays null.
 */
package tv.belsario.ui.presentations.views.playerV4

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.LinearLayout
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.ui.presentations.views.AudioControlSeekBar
import tv.belsario.ui.presentations.views.DeviceInfoView
import tv.belsario.ui.presentations.views.PlaybackControlsView
import tv.belsario.ui.presentations.views.VideoControlSeekBar

/**
 * defStyleAttr defaults to vzb_playerControlsStackV4Style, so a theme can style every instance,
 * and the same value is passed on to each child's style lookup.
 */
class PlayerControlsStackViewV4 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_playerControlsStackV4Style
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Fallback margin in dp, converted to pixels by dpToPx when vzb_internalMargin is not set.
         */
        private const val INTERNAL_MARGIN = 30
    }

    // control widgets order
    private var controlsWidgetOrder: IntArray =
        IntArray(0)

    /**
     * Only this class assigns these children, and each one stays null unless its id appears in the
     * order array.
     */
    var deviceInfoView: DeviceInfoView? = null
        private set

    var playbackControlsView: PlaybackControlsView? = null
        private set

    var videoControlSeekBar: VideoControlSeekBar? = null
        private set

    var audioControlSeekBar: AudioControlSeekBar? = null
        private set

    /**
     * Declared above init so its initializer runs first: Kotlin runs property initializers and
     * init blocks in declaration order, so moving it below init would reset the parsed margin to
     * 0.
     */
    private var internalMargin: Int = 0

    init {

        // set orientation
        orientation = VERTICAL

        // All children are created here, so they exist as soon as the constructor returns.
        applyAttributes(context, attrs, defStyleAttr)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray =
            context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.VZBPlayerControlsStackV4,
                defStyleAttr,
                0
            )
        // Margin and order must be read before createControlsBasedOnOrder, because the create
        // methods read internalMargin and the loop reads controlsWidgetOrder.
        try {
            // internal margin
            internalMargin =
                typedArray.getDimensionPixelSize(
                    R.styleable.VZBPlayerControlsStackV4_vzb_internalMargin,
                    this.dpToPx(INTERNAL_MARGIN)
                )

            // control widgets order
            val orderResId = typedArray.getResourceId(
                R.styleable.VZBPlayerControlsStackV4_vzb_controlsWidgetOrder,
                R.array.belsario_player_control_widgets_default
            )
            // orderResId names an array resource, and getWidgetOrder turns its entries into ids.
            controlsWidgetOrder = getWidgetOrder(context, orderResId)

            // create control widgets
            createControlsBasedOnOrder(context, attrs, defStyleAttr)

        } finally {
            // Recycled only after the children are built; the creators read attrs again through
            // StyleResHelper rather than this typed array.
            typedArray.recycle()
        }
    }

    private fun createControlsBasedOnOrder(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Children are added in array order, so the array decides their top-to-bottom placement.
        // Unknown ids, including 0 from entries that are not references, match no branch and are
        // skipped. A repeated id builds and adds a second view, and the property keeps only the
        // last one.
        for (id in controlsWidgetOrder) {
            when (id) {
                R.id.vzb_player_control_device_details -> createDeviceInfoView(context, attrs, defStyleAttr)
                R.id.vzb_player_control_playback_buttons -> createPlaybackControlsView(context, attrs, defStyleAttr)
                R.id.vzb_player_control_video_seek_bar -> createVideoControlSeekBar(context, attrs, defStyleAttr)
                R.id.vzb_player_control_audio_seek_bar -> createAudioControlSeekBar(context, attrs, defStyleAttr)
            }
        }
    }

    /**
     * Resolves the child's style through StyleResHelper from vzb_deviceInfoViewStyle, using the
     * stack's own attrs and default style attribute.
     */
    private fun createDeviceInfoView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val deviceInfoStyleId =
            StyleResHelper.getStyleResource(
                R.styleable.VZBPlayerControlsStackV4_vzb_deviceInfoViewStyle,
                context,
                attrs,
                R.styleable.VZBPlayerControlsStackV4,
                defStyleAttr
            )
        // apply the child style by wrapping the context in its theme
        val deviceInfoCW: Context = ContextThemeWrapper(context, deviceInfoStyleId)
        // Built from the wrapped context alone, so it takes its look from that theme overlay and
        // not from attrs.
        deviceInfoView = DeviceInfoView(deviceInfoCW)

        val layoutParams =
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        // Bottom margin only, which separates this view from the next child in the stack.
        layoutParams.setMargins(0, 0, 0, internalMargin)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL

        deviceInfoView!!.layoutParams = layoutParams
        this.addView(deviceInfoView)
    }

    private fun createPlaybackControlsView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val playbackControlsStyleId =
            StyleResHelper.getStyleResource(
                R.styleable.VZBPlayerControlsStackV4_vzb_playbackControlsViewStyle,
                context,
                attrs,
                R.styleable.VZBPlayerControlsStackV4,
                defStyleAttr
            )
        val playbackControlsCW: Context = ContextThemeWrapper(context, playbackControlsStyleId)
        playbackControlsView = PlaybackControlsView(playbackControlsCW)

        val layoutParams =
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        // subtract the paddingVertical value of seekbar since that is mostly transparent and
        // internal margin will be a white space
        val margin =
            internalMargin - playbackControlsView!!.resources.getDimensionPixelSize(R.dimen.vzb_seekbar_paddingVertical)
        // Worked number: with a 60px internal margin and a seekbar paddingVertical of 20px, the
        // bottom margin is 40px. If the padding is larger than the margin, the result is negative
        // and pulls the next child upward.
        layoutParams.setMargins(0, 0, 0, margin)
        layoutParams.gravity = Gravity.CENTER
        playbackControlsView!!.layoutParams = layoutParams
        addView(playbackControlsView)
    }

    private fun createVideoControlSeekBar(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val videoControlSeekBarStyleId =
            StyleResHelper.getStyleResource(
                R.styleable.VZBPlayerControlsStackV4_vzb_videoControlSeekBarStyle,
                context,
                attrs,
                R.styleable.VZBPlayerControlsStackV4,
                defStyleAttr
            )
        val videoControlSeekBarCW: Context = ContextThemeWrapper(context, videoControlSeekBarStyleId)
        videoControlSeekBar = VideoControlSeekBar(videoControlSeekBarCW)

        // Full width with no margins, so the seek bar spans the stack and sits directly against
        // the next child.
        val layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL

        videoControlSeekBar!!.layoutParams = layoutParams
        addView(videoControlSeekBar)
    }

    /**
     * Same steps as createVideoControlSeekBar, but it reads the audio style attribute and fills
     * audioControlSeekBar.
     */
    private fun createAudioControlSeekBar(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val audioControlSeekBarStyleId =
            StyleResHelper.getStyleResource(
                R.styleable.VZBPlayerControlsStackV4_vzb_audioControlSeekBarStyle,
                context,
                attrs,
                R.styleable.VZBPlayerControlsStackV4,
                defStyleAttr
            )
        val audioControlSeekBarCW: Context = ContextThemeWrapper(context, audioControlSeekBarStyleId)
        audioControlSeekBar = AudioControlSeekBar(audioControlSeekBarCW)

        val layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL

        audioControlSeekBar!!.layoutParams = layoutParams
        addView(audioControlSeekBar)
    }

    /**
     * Reads each entry of the array resource as a resource id. An entry that is not a reference
     * gives 0, which createControlsBasedOnOrder ignores, and an empty array gives no children.
     */
    private fun getWidgetOrder(context: Context, attrRes: Int): IntArray {
        val typedArray: TypedArray = context.resources.obtainTypedArray(attrRes)
        val length = typedArray.length()
        val order = IntArray(length)
        for (i in 0 until length) {
            order[i] = typedArray.getResourceId(i, 0)
        }
        typedArray.recycle()
        return order
    }

    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        // Truncates instead of rounding: 30 dp at density 2.625 is 78.75, returned as 78.
        return (dp * displayMetrics.density).toInt()
    }
}
