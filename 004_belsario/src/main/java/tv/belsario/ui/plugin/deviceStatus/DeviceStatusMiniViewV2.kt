package tv.belsario.ui.plugin.deviceStatus

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.ui.presentations.views.BelsarioTextView

/**
 * Compact device status view showing the device icon and name
 */
class DeviceStatusMiniViewV2 : FrameLayout {
    private var deviceIcon: BelsarioImageView? = null
    private var deviceName: BelsarioTextView? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // Load the mini layout
        LayoutInflater.from(context).inflate(R.layout.vzb_view_device_status_mini_v2, this)

        initViews()
    }

    /**
     * Initialize widgets
     */
    private fun initViews() {
        // Get handles on views
        deviceIcon = findViewById<BelsarioImageView>(R.id.device_status_mini_device_icon)
        deviceName = findViewById<BelsarioTextView>(R.id.device_status_mini_device_name)

    }

    /**
     * Accepts the same state calls as the full status view so callers can treat both alike; any
     * state, including null, is ignored here.
     */
    fun setState(deviceState: CurrentDeviceModel.DeviceState?) {
        // No action button or media info section for the mini view
    }

    /**
     * Set the device
     * @param deviceInfo The device info object
     */
    fun setDevice(deviceInfo: DeviceInstance?) {
        // A null device leaves the icon and name from the previous call on screen.
        if (deviceInfo != null) {
            // Set the device icon

            if (deviceIcon != null) {
                deviceIcon!!.setImageDrawable(ContextCompat.getDrawable(context, UiUtils.getDeviceInstanceThumbnailResource(deviceInfo)))
            }

            // Set the device name
            if (deviceName != null) {
                deviceName!!.text = deviceInfo.mFriendlyName
            }
        }
    }

    /**
     * With no action button in this layout, the listener is attached to the whole view; passing
     * null clears it.
     */
    fun setOnActionButtonClickListener(listener: View.OnClickListener?) {
        setOnClickListener(listener)
    }
}
