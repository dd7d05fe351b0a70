/*
 * Builds a five-button directional pad from an inflated layout, styles it from theme attributes,
 * and sends each button click to the plugin manager held by BelsarioContext as a named direction
 * event. Construction runs in a fixed order: inflate the layout, bind the lateinit views, read
 * attributes and style, then attach listeners and accessibility text. Every step after findViews
 * depends on those bindings. A click on any button goes through onDirectionClicked to
 * sendDPadEvent, while touches on the four arrow buttons separately brighten and enlarge their
 * icons while held. Public methods let callers enable, hide or programmatically click a button by
 * its direction constant.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.api.BelsarioContext

class DPadView : FrameLayout {

    companion object {
        const val DIRECTION_UP = 0
        const val DIRECTION_DOWN = 1
        const val DIRECTION_LEFT = 2
        const val DIRECTION_RIGHT = 3
        const val DIRECTION_CENTER = 4
        /**
         * Arrow icons rest at 0.4 alpha and rise to 1.0 while their button is held.
         * setButtonEnabled reuses NORMAL_ALPHA for enabled buttons and 0.2 for disabled ones.
         */
        private const val NORMAL_ALPHA = 0.4f
        private const val SELECTED_ALPHA = 1.0f
    }

    /**
     * Source retention means this only lets lint check direction arguments; nothing enforces it at
     * runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(DIRECTION_UP, DIRECTION_DOWN, DIRECTION_LEFT, DIRECTION_RIGHT, DIRECTION_CENTER)
    annotation class Direction

    // Views
    private lateinit var upButton: View
    private lateinit var downButton: View
    private lateinit var leftButton: View
    private lateinit var rightButton: View
    /**
     * The center button has no matching icon view, so the icon-based helpers and the touch
     * feedback leave the center direction out.
     */
    private lateinit var centerButton: View

    // Icon views
    private lateinit var upIcon: ImageView
    private lateinit var downIcon: ImageView
    private lateinit var leftIcon: ImageView
    private lateinit var rightIcon: ImageView

    // Attributes
    @ColorInt
    private var buttonColor: Int = 0
    /**
     * For each color field, 0 means "not set", so a color attribute that resolves to 0 is treated
     * as absent and leaves the layout's own background or tint.
     */
    @ColorInt
    private var buttonPressedColor: Int = 0
    @ColorInt
    private var iconColor: Int = 0
    @DrawableRes
    private var customUpDrawable: Int = 0
    @DrawableRes
    private var customDownDrawable: Int = 0
    @DrawableRes
    private var customLeftDrawable: Int = 0
    @DrawableRes
    private var customRightDrawable: Int = 0
    @DrawableRes
    private var customCenterDrawable: Int = 0
    /**
     * Sizes are pixel values from getDimension; 0 keeps the layout's size.
     */
    private var buttonSize: Float = 0f
    private var centerButtonSize: Float = 0f
    /**
     * Defaults to true, so the center button shows unless the attribute is explicitly false.
     */
    private var showCenterButton: Boolean = true

    constructor(context: Context) : this(context, null)
    /**
     * Passes the library's own theme attribute as defStyleAttr, so a theme can style every
     * instance that is inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.attr.vzb_dpadViewStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // defStyleRes is always 0 here, so only the XML attributes and the theme style supply
        // values.
        init(context, attrs, defStyleAttr, 0)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // With attachToRoot set to true, the layout's children become children of this
        // FrameLayout, which is what findViews searches.
        LayoutInflater.from(context).inflate(R.layout.vzb_view_dpad, this, true)
        
        findViews()
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes)
        setupClickListeners()
        setupAccessibility()
        
        // isInEditMode is true only in the layout editor; there the preview alpha overrides the
        // 0.4 set by applyStyles.
        if (isInEditMode) {
            setupPreviewMode()
        }
    }

    private fun findViews() {
        upButton = findViewById(R.id.dpad_button_up)
        downButton = findViewById(R.id.dpad_button_down)
        leftButton = findViewById(R.id.dpad_button_left)
        rightButton = findViewById(R.id.dpad_button_right)
        centerButton = findViewById(R.id.dpad_button_center)

        upIcon = findViewById(R.id.dpad_icon_up)
        downIcon = findViewById(R.id.dpad_icon_down)
        leftIcon = findViewById(R.id.dpad_icon_left)
        rightIcon = findViewById(R.id.dpad_icon_right)
    }

    private fun applyAttributeSet(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // The TypedArray must be recycled once read, hence the finally block. The fields copied
        // out of it stay valid after recycling.
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.VZBDPadView, defStyleAttr, defStyleRes)

        try {
            // Iterating indexCount visits only attributes that actually have a value, so any field
            // that is not set keeps its initial default.
            for (i in 0 until attributes.indexCount) {
                when (val attr = attributes.getIndex(i)) {
                    R.styleable.VZBDPadView_vzb_dpadButtonColor -> 
                        buttonColor = attributes.getColor(attr, 0)
                    R.styleable.VZBDPadView_vzb_dpadButtonPressedColor -> 
                        buttonPressedColor = attributes.getColor(attr, 0)
                    R.styleable.VZBDPadView_vzb_dpadIconColor -> 
                        iconColor = attributes.getColor(attr, 0)
                    R.styleable.VZBDPadView_vzb_dpadButtonSize -> 
                        buttonSize = attributes.getDimension(attr, 0f)
                    R.styleable.VZBDPadView_vzb_dpadCenterButtonSize -> 
                        centerButtonSize = attributes.getDimension(attr, 0f)
                    R.styleable.VZBDPadView_vzb_dpadShowCenterButton -> 
                        showCenterButton = attributes.getBoolean(attr, true)
                    R.styleable.VZBDPadView_vzb_dpadUpDrawable -> 
                        customUpDrawable = attributes.getResourceId(attr, 0)
                    R.styleable.VZBDPadView_vzb_dpadDownDrawable -> 
                        customDownDrawable = attributes.getResourceId(attr, 0)
                    R.styleable.VZBDPadView_vzb_dpadLeftDrawable -> 
                        customLeftDrawable = attributes.getResourceId(attr, 0)
                    R.styleable.VZBDPadView_vzb_dpadRightDrawable -> 
                        customRightDrawable = attributes.getResourceId(attr, 0)
                    R.styleable.VZBDPadView_vzb_dpadCenterDrawable -> 
                        customCenterDrawable = attributes.getResourceId(attr, 0)
                }
            }
        } finally {
            attributes.recycle()
        }

        // Runs after recycle and reads only the copied fields.
        applyStyles()
    }

    private fun applyStyles() {
        // Apply custom drawables
        if (customUpDrawable != 0) upIcon.setImageResource(customUpDrawable)
        if (customDownDrawable != 0) downIcon.setImageResource(customDownDrawable)
        if (customLeftDrawable != 0) leftIcon.setImageResource(customLeftDrawable)
        if (customRightDrawable != 0) rightIcon.setImageResource(customRightDrawable)

        // Apply button colors (the pressed one while held), icon color and button sizes; unset
        // ones keep the layout's own
        val buttons = listOf(upButton, downButton, leftButton, rightButton, centerButton)
        // A state list is built only when at least one color is set. The pressed entry goes first
        // because a StateListDrawable picks the first matching state, and the empty state set
        // matches every state. For example, if only buttonColor is set, the list holds just the
        // normal color.
        if (buttonColor != 0 || buttonPressedColor != 0) {
            buttons.forEach { button ->
                val normal = if (buttonColor != 0) ColorDrawable(buttonColor) else button.background ?: ColorDrawable(0)
                button.background = StateListDrawable().apply {
                    if (buttonPressedColor != 0) addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(buttonPressedColor))
                    addState(intArrayOf(), normal)
                }
            }
        }
        // Tints all four arrow icons with the same color.
        if (iconColor != 0) listOf(upIcon, downIcon, leftIcon, rightIcon).forEach { it.setColorFilter(iconColor) }
        buttons.forEach { button ->
            val size = (if (button == centerButton) centerButtonSize else buttonSize).toInt()
            if (size > 0) button.layoutParams.apply { width = size; height = size }
        }

        // Apply center button visibility
        centerButton.visibility = if (showCenterButton) View.VISIBLE else View.GONE
        
        // Apply initial alpha values
        setIconAlpha(upIcon, NORMAL_ALPHA)
        setIconAlpha(downIcon, NORMAL_ALPHA)
        setIconAlpha(leftIcon, NORMAL_ALPHA)
        setIconAlpha(rightIcon, NORMAL_ALPHA)
    }

    private fun setupClickListeners() {
        // Every button routes through onDirectionClicked, so all five send events the same way.
        upButton.setOnClickListener { onDirectionClicked(DIRECTION_UP) }
        downButton.setOnClickListener { onDirectionClicked(DIRECTION_DOWN) }
        leftButton.setOnClickListener { onDirectionClicked(DIRECTION_LEFT) }
        rightButton.setOnClickListener { onDirectionClicked(DIRECTION_RIGHT) }
        centerButton.setOnClickListener { onDirectionClicked(DIRECTION_CENTER) }

        // Add press feedback
        setupTouchFeedback()
    }

    /**
     * The name string chosen here becomes the event payload, so renaming a case changes what
     * plugins receive.
     */
    private fun onDirectionClicked(@Direction direction: Int) {
        val directionName = when (direction) {
            DIRECTION_UP -> "UP"
            DIRECTION_DOWN -> "DOWN"
            DIRECTION_LEFT -> "LEFT"
            DIRECTION_RIGHT -> "RIGHT"
            DIRECTION_CENTER -> "CENTER"
            else -> "UNKNOWN"
        }
        Log.d("SearchDPad", "DPAD Direction clicked: $directionName")
        
        // Send event via Belsario plugin manager
        sendDPadEvent(directionName)
    }
    
    private fun sendDPadEvent(directionName: String) {
        // Each click builds a fresh object such as {"direction":"UP"} and sends it under the event
        // name "tv.belsario.dpad".
        val pluginManager = BelsarioContext.getInstance().pluginManager
        
        // Create a JSONObject with the direction data
        val eventData = JSONObject().apply {
            put("direction", directionName)
        }
        
        // Send the event through the plugin manager
        pluginManager.sendEvent("tv.belsario.dpad", eventData)
    }

    /**
     * The center button is absent from this map, so it gets no touch listener and no icon effect.
     */
    private fun setupTouchFeedback() {
        // Map buttons to their corresponding icons for alpha changes
        val touchToIconMap = mapOf(
            upButton to upIcon,
            downButton to downIcon,
            leftButton to leftIcon,
            rightButton to rightIcon
        )
        
        touchToIconMap.forEach { (button, icon) ->
            button.setOnTouchListener { _, event ->
                when (event.action) {
                    // Other actions, such as ACTION_MOVE, leave the icon as it is. ACTION_CANCEL
                    // restores the icon so it does not stay highlighted when the gesture is taken
                    // away.
                    MotionEvent.ACTION_DOWN -> {
                        setIconAlpha(icon, SELECTED_ALPHA)
                        icon.scaleX = 1.1f
                        icon.scaleY = 1.1f
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        setIconAlpha(icon, NORMAL_ALPHA)
                        icon.scaleX = 1.0f
                        icon.scaleY = 1.0f
                    }
                }
                // Returning false lets the button's own onTouchEvent run. That sets the pressed
                // state, which drives the StateListDrawable, and fires the click listener.
                false // Let the click listener handle the actual click
            }
        }
    }
    
    /**
     * Single place where icon alpha is changed.
     */
    private fun setIconAlpha(icon: ImageView, alpha: Float) {
        icon.alpha = alpha
    }

    private fun setupAccessibility() {
        // These are fixed English strings, not string resources.
        upButton.contentDescription = "Navigate up"
        downButton.contentDescription = "Navigate down"
        leftButton.contentDescription = "Navigate left"
        rightButton.contentDescription = "Navigate right"
        centerButton.contentDescription = "Select"
    }

    /**
     * Uses 0.7 instead of the 0.4 rest alpha, but only in the editor.
     */
    private fun setupPreviewMode() {
        // Show some sample configuration in preview mode
        setIconAlpha(upIcon, 0.7f)
        setIconAlpha(downIcon, 0.7f)
        setIconAlpha(leftIcon, 0.7f)
        setIconAlpha(rightIcon, 0.7f)
    }

    /**
     * Enable or disable a specific D-pad direction button
     */
    fun setButtonEnabled(@Direction direction: Int, enabled: Boolean) {
        // The platform does not deliver clicks or touch-listener calls to a disabled view, so a
        // disabled arrow neither sends events nor highlights. Re-enabling resets its icon to 0.4.
        // The center direction changes only its button, since it has no icon.
        getButtonForDirection(direction)?.isEnabled = enabled
        getIconForDirection(direction)?.alpha = if (enabled) NORMAL_ALPHA else 0.2f
    }

    /**
     * Show or hide a specific D-pad direction button
     */
    fun setButtonVisible(@Direction direction: Int, visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        // GONE removes the button and its icon from layout.
        getButtonForDirection(direction)?.visibility = visibility
        getIconForDirection(direction)?.visibility = visibility
    }
    
    /**
     * Perform a click on a specific D-pad direction button
     */
    fun performDirectionClick(@Direction direction: Int) {
        // This invokes the same click listener as a tap, so it sends the same event, but it skips
        // the touch feedback.
        getButtonForDirection(direction)?.performClick()
    }

    /**
     * Returns null for values outside the constants, so the public methods quietly do nothing for
     * them.
     */
    private fun getButtonForDirection(@Direction direction: Int): View? {
        return when (direction) {
            DIRECTION_UP -> upButton
            DIRECTION_DOWN -> downButton
            DIRECTION_LEFT -> leftButton
            DIRECTION_RIGHT -> rightButton
            DIRECTION_CENTER -> centerButton
            else -> null
        }
    }

    /**
     * The center and unknown directions return null, so the icon updates skip them.
     */
    private fun getIconForDirection(@Direction direction: Int): ImageView? {
        return when (direction) {
            DIRECTION_UP -> upIcon
            DIRECTION_DOWN -> downIcon
            DIRECTION_LEFT -> leftIcon
            DIRECTION_RIGHT -> rightIcon
            else -> null
        }
    }
}
