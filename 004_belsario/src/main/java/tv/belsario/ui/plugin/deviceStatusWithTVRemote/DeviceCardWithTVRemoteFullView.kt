package tv.belsario.ui.plugin.deviceStatusWithTVRemote

import android.content.Context
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.presentations.views.DPadView
import tv.belsario.ui.presentations.views.DeviceStatusViewV2

/**
 * DeviceCardWithTVRemoteFullView presents a device card with TV remote
 * controls: a D-pad for navigation and a back button.
 */
class DeviceCardWithTVRemoteFullView(context: Context) : FrameLayout(context) {

    private val deviceStatusView: DeviceStatusViewV2 = DeviceStatusViewV2(context)
    private val dpadView: DPadView = DPadView(context, null, R.attr.vzb_dpadViewStyle)
    private val backButton: AppCompatImageButton = AppCompatImageButton(context)

    init {
        // Runs after the three view properties above because Kotlin runs initializers in
        // declaration order, so none of them is uninitialized here.
        setupViews()
    }

    private fun setupViews() {
        // Add device status view at the top
        val deviceStatusParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = android.view.Gravity.TOP
        }
        addView(deviceStatusView, deviceStatusParams)

        // Add D-pad view in the center
        val dpadParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        addView(dpadView, dpadParams)

        // Add back button at the bottom right
        val backButtonParams = LayoutParams(
            resources.getDimensionPixelSize(R.dimen.back_button_size),
            resources.getDimensionPixelSize(R.dimen.back_button_size)
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            val backButtonMargin = resources.getDimensionPixelSize(R.dimen.back_button_margin)
            setMargins(0, 0, 0, backButtonMargin)
            marginEnd = backButtonMargin
        }
        // Added last, so FrameLayout draws it above the D-pad and status view wherever they
        // overlap.
        addView(backButton, backButtonParams)

        setupBackButton()
    }

    private fun setupBackButton() {
        backButton.apply {
            // Set background with focus highlight
            val outValue = TypedValue()
            // Resolving references makes resourceId point at the ripple drawable, which gives the
            // button press and focus feedback without a box outline.
            context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
            setBackgroundResource(outValue.resourceId)
            
            setImageResource(R.drawable.back_on_tv_icon)
            
            // imageTintList exists only from API 21; below that the icon keeps its own colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageTintList = ContextCompat.getColorStateList(context, R.color.vzb_dpad_back_button_tint_color)
            }
            
            val padding = resources.getDimensionPixelSize(R.dimen.back_button_padding)
            setPadding(padding, padding, padding, padding)
            contentDescription = context.getString(android.R.string.cancel)
            
            setOnClickListener {
                Log.d(TAG, "Back button clicked")
                // Back goes out as a D-pad event, e.g. "tv.belsario.dpad" with {"direction":"BACK"},
                // through the shared plugin manager.
                sendDPadEvent("BACK")
            }
        }
    }

    private fun sendDPadEvent(directionName: String) {
        val belsarioPluginManager = BelsarioContext.getInstance().pluginManager
        val dpadEventData = JSONObject().apply {
            put("direction", directionName)
        }
        belsarioPluginManager.sendEvent("tv.belsario.dpad", dpadEventData)
    }

    /**
     * Sets the device instance to be displayed
     * @param deviceInfo The device information to display
     */
    fun setDevice(deviceInfo: DeviceInstance?) {
        deviceStatusView.setDevice(deviceInfo)
    }

    /**
     * Sets the device state
     * @param deviceState The current state of the device
     */
    fun setState(deviceState: CurrentDeviceModel.DeviceState?) {
        deviceStatusView.setState(deviceState)
    }

    /**
     * Sets a click listener for the action button
     * @param listener The click listener to be invoked when the action button is clicked
     */
    fun setOnActionButtonClickListener(listener: View.OnClickListener) {
        // The action button belongs to the inner status view, so the listener is forwarded there,
        // not set on this card.
        deviceStatusView.setOnActionButtonClickListener(listener)
    }

    /**
     * Gets the underlying DeviceStatusViewV2 for animation purposes
     * @return The DeviceStatusViewV2 instance
     */
    fun getAnimatableView(): DeviceStatusViewV2 {
        // Returns the live child view, so animations applied to it move it inside this card.
        return deviceStatusView
    }

    companion object {
        private const val TAG = "DeviceCardWithDPadFullView"
    }
}
