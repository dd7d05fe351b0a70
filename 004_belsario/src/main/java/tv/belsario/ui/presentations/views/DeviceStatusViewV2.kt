/*
 * Shows one device's connection progress as a card: a status line, a spinner, the device's icon
 * and name, and an action button. The layout is inflated into the view itself at construction, and
 * its children are looked up once. After that, callers push data in through setDevice and setState
 * and attach the button's handler with setOnActionButtonClickListener. setState picks both texts
 * from UiConfigManager and toggles the spinner, so the screen reflects whatever state the last
 * call passed in.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.UiConfigManager

class DeviceStatusViewV2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Child references stay null until initViews runs, and stay null if the inflated layout lacks
     * the matching id; updates to such a child are then skipped by the ?. calls.
     */
    private var connectionStatus: BelsarioTextView? = null
    private var progressBar: ProgressBar? = null
    private var deviceIcon: BelsarioImageView? = null
    private var deviceName: BelsarioTextView? = null
    private var actionButton: BelsarioTextView? = null

    init {
        // Passing this as the root attaches the inflated children directly to this FrameLayout,
        // which initViews relies on when it searches its own hierarchy.
        LayoutInflater.from(context).inflate(R.layout.vzb_view_device_status_v2, this)
        initViews()
    }

    private fun initViews() {
        connectionStatus = findViewById(R.id.device_status_v2_connection_status)
        progressBar = findViewById(R.id.device_status_v2_progress_bar)
        deviceIcon = findViewById(R.id.device_status_v2_device_icon)
        deviceName = findViewById(R.id.device_status_v2_device_name)
        actionButton = findViewById(R.id.device_status_v2_action_button)
    }

    /**
     * A null device changes nothing, so the icon and name of the previous device remain on screen.
     */
    fun setDevice(device: DeviceInstance?) {
        device?.let {
            // UiUtils chooses the thumbnail resource from the device instance, and ContextCompat
            // loads the drawable against this view's context.
            deviceIcon?.setImageDrawable(ContextCompat.getDrawable(context, UiUtils.getDeviceInstanceThumbnailResource(it)))
            deviceName?.text = it.mFriendlyName
        }
    }

    /**
     * Each call rewrites both the status text and the button text; for example,
     * SCREEN_PAIRING_STARTED shows the spinner, the pairing text and the cancel label.
     */
    fun setState(deviceState: CurrentDeviceModel.DeviceState?) {
        var connectionStatusText: String
        var actionButtonText: String

        val uiCfg = UiConfigManager.getInstance()

        // A mapping from Belsario's internal state to UI
        when (deviceState) {
            CurrentDeviceModel.DeviceState.SCREEN_SELECTED -> {
                showSpinner()
                connectionStatusText = uiCfg.getCardDeviceStatusSelectedText()
            }

                CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED -> {
                showSpinner()
                connectionStatusText = uiCfg.getCardDeviceStatusPoweringOnText()
            }

            CurrentDeviceModel.DeviceState.SCREEN_PAIRING_STARTED -> {
                showSpinner()
                connectionStatusText = uiCfg.getCardDeviceStatusPairingText()
            }

            CurrentDeviceModel.DeviceState.SCREEN_INSTALL_STARTED -> {
                showSpinner()
                connectionStatusText = uiCfg.getCardDeviceStatusInstallingText()
            }

            CurrentDeviceModel.DeviceState.SCREEN_APP_LAUNCH_STARTED -> {
                showSpinner()
                connectionStatusText = uiCfg.getCardLDeviceStatusLaunchingText()
            }

            CurrentDeviceModel.DeviceState.SCREEN_CONNECTION_STARTED -> {
                showSpinner()
                connectionStatusText = uiCfg.getCardDeviceStatusConnectingText()
            }

            CurrentDeviceModel.DeviceState.SCREEN_CONNECTED -> {
                hideSpinner()
                connectionStatusText = uiCfg.getCardDeviceStatusConnectedText()
            }

            // PHONE_CONNECTED is displayed the same as DISCONNECTED: spinner hidden and the
            // not-connected text.
            CurrentDeviceModel.DeviceState.DISCONNECTED,
            CurrentDeviceModel.DeviceState.PHONE_CONNECTED -> {
                hideSpinner()
                connectionStatusText = uiCfg.getCardDeviceStatusNotConnectedText()
            }

            else -> {
                // Any other state, including a null argument, is shown as an in-progress
                // connection with the spinner running.
                showSpinner()
                connectionStatusText = uiCfg.getCardDeviceStatusConnectingText()
            }
        }

        // If connected, show 'Disconnect' as the action button, else 'Cancel'
        if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            // Only SCREEN_CONNECTED gets the disconnect label; every other state, DISCONNECTED and
            // null included, gets the cancel label.
            actionButtonText = uiCfg.getCardDeviceStatusDisconnectButtonText()
        } else {
            actionButtonText = uiCfg.getCardDeviceStatusCancelButtonText()
        }

        connectionStatus?.text = connectionStatusText
        actionButton?.text = actionButtonText
    }

    /**
     * Passing null clears any listener previously set on the button.
     */
    fun setOnActionButtonClickListener(listener: View.OnClickListener?) {
        actionButton?.setOnClickListener(listener)
    }

    private fun showSpinner() {
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * GONE rather than INVISIBLE removes the spinner from layout, so it takes no space while
     * hidden.
     */
    private fun hideSpinner() {
        progressBar?.visibility = View.GONE
    }
}
