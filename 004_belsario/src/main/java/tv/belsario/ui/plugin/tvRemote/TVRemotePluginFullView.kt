package tv.belsario.ui.plugin.tvRemote

import android.content.Context
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.MarginLayoutParamsCompat
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.ui.presentations.views.DPadView

/**
 * Full-size remote: a D-pad centred, with a back button in the bottom-end corner that sends a BACK
 * event.
 */
class TVRemotePluginFullView(context: Context) : FrameLayout(context) {
    
    private val dpadView: DPadView
    private val backButton: AppCompatImageButton
    
    companion object {
        private const val TAG = "SimpleDPadPluginFullView"
    }
    
    init {
        dpadView = DPadView(context, null, R.attr.vzb_dpadViewStyle)
        backButton = AppCompatImageButton(context)
        setupViews()
    }
    
    private fun setupViews() {
        // Add D-pad view to center
        val dpadLayoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }
        addView(dpadView, dpadLayoutParams)
        
        // Add back button to bottom-right
        val backButtonLayoutParams = LayoutParams(
            resources.getDimensionPixelSize(R.dimen.back_button_size),
            resources.getDimensionPixelSize(R.dimen.back_button_size)
        ).apply {
            // Gravity END follows layout direction; the margin insets the button from the bottom
            // and end edges.
            gravity = Gravity.BOTTOM or Gravity.END
            val margin = resources.getDimensionPixelSize(R.dimen.back_button_margin)
            setMargins(0, 0, 0, margin)
            MarginLayoutParamsCompat.setMarginEnd(this, margin)
        }
        addView(backButton, backButtonLayoutParams)
        
        setupBackButton()
    }
    
    private fun setupBackButton() {
        // Set borderless selectable background
        val outValue = TypedValue()
        // resolveRefs is true so resourceId names the borderless ripple drawable itself, not a
        // theme reference.
        backButton.context.theme.resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless, outValue, true
        )
        backButton.setBackgroundResource(outValue.resourceId)
        
        // Set icon with tint
        backButton.setImageResource(R.drawable.back_on_tv_icon)
        // imageTintList exists only from API 21, so older devices show the icon untinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backButton.imageTintList = ContextCompat.getColorStateList(
                backButton.context, R.color.vzb_dpad_back_button_tint_color
            )
        }
        
        // Set padding
        val padding = backButton.resources.getDimensionPixelSize(R.dimen.back_button_padding)
        backButton.setPadding(padding, padding, padding, padding)
        
        // Set content description for accessibility
        backButton.contentDescription = backButton.context.getString(android.R.string.cancel)
        
        backButton.setOnClickListener {
            Log.d(TAG, "Back button clicked")
            sendDPadEvent("BACK")
        }
    }
    
    /**
     * Sends on the "tv.belsario.dpad" channel with a one-field payload. For example, the back button
     * sends {"direction":"BACK"}.
     */
    private fun sendDPadEvent(directionName: String) {
        // Get the plugin manager
        val pluginManager = BelsarioContext.getInstance().pluginManager
        
        // Construct the message for the D-pad event
        val messageData = JSONObject().apply {
            put("direction", directionName)
        }
        
        // Send the event through the plugin manager
        pluginManager.sendEvent(
            "tv.belsario.dpad",
            messageData
        )
    }
}
