package tv.belsario.repackaged

import android.os.Bundle
import android.view.View
import android.widget.TextView
import tv.belsario.R
import tv.belsario.ui.presentations.views.DeviceListView
import tv.belsario.ui.presentations.views.MultiDeviceSmartInstallView
import tv.belsario.utils.Logger

/**
 * Overlay card fragment for multi-device smart install.
 *
 * Shows a list of devices and lets the user select one. Updates the header
 * text based on device count and setup status. Hosts a
 * [MultiDeviceSmartInstallView] as its content.
 *
 */
class SmartInstallOverlayCardFragment:
    BaseCardFragment<SmartInstallContract.CardPresenter>(),
    SmartInstallContract.CardView {

    companion object {
        private val TAG = "MultiDeviceSmartInstallCardOverlayFragment"
    }

    private var smartInstallView: MultiDeviceSmartInstallView? = null

    private var devices: List<DeviceInstance> = listOf()

    /**
     * Starts at 5. onViewCreated sets 3 when there is no sheet, and onStateChanged overwrites it
     * afterwards. Only states 3 and 4 let device updates redraw the view.
     */
    private var sheetState = 5

    private val deviceClickListener: DeviceListView.OnDeviceClickListener = DeviceListView.OnDeviceClickListener {
            deviceInstance -> onDeviceSelected(deviceInstance)
    }

    private fun updateHeader(devices: List<DeviceInstance>) {
        val strings = LocalizedStrings.getInstance()
        // A device-specific header is shown only for exactly one device. Zero or several devices
        // use the default strings.
        val (title, message) =
            if (devices.size == 1) {
                val device = devices.first()
                val setupInfo = device.setupInfo

                // Determine which strings to use for the header
                val (titleTemplate, messageTemplate) =
                    if (setupInfo != null && setupInfo.isSetupComplete()) {
                        // If setup is complete, show the ready message
                        Pair(strings.readyTitle(), strings.readyMessage())
                    } else if (setupInfo != null) {
                        // If setup is not complete, show the setup message
                        Pair(strings.setupTitle(), strings.setupMessage())
                    } else {
                        // If SetupInfo not found, show the default message
                        Pair(strings.defaultTitle().toString(), strings.defaultMessage())
                    }

                // Format the strings with device-specific information if context is available
                var title = titleTemplate
                var message = messageTemplate
                // Without a context the templates are shown unformatted.
                context?.let { ctx ->
                    val deviceStringFormatter = DeviceStringFormatter(ctx)
                    title = deviceStringFormatter.format(title, device)
                    message = deviceStringFormatter.format(message.toString(), device)
                }

                // Return the formatted title and message
                Pair(title, message)

            } else {
                // For multiple devices or no devices, show the default message
                Pair(strings.defaultTitle().toString(), strings.defaultMessage())
            }

        // Update UI with the display message
        smartInstallView?.headerStackView?.apply {
            titleTextView.text = title
            subTitleTextView.setText(message, TextView.BufferType.SPANNABLE)
        }
    }

    private fun bindListeners() {
        smartInstallView?.deviceListView?.setOnDeviceClickListener(deviceClickListener)
        // Every list is stored in devices. It is drawn only while the stored list is empty or the
        // state is 3 or 4. Otherwise it waits until onStateChanged enters 3 or 4.
        this.presenter?.addDevicesListener { list ->
            // Show the list right away if none was received yet or in states 3 and 4
            if (devices.isEmpty() || sheetState == 3 || sheetState == 4) {
                showDevices(list)
            }
            devices = list
        }
    }

    private fun onDeviceSelected(deviceInstance: DeviceInstance) {
        this.presenter?.onDeviceSelected(deviceInstance)
        onUserAction("USER_SELECTED_DEVICE")
    }

    private fun showDevices(devices: List<DeviceInstance>) {
        Logger.v(TAG, "Received updated devices, list = $devices")

        // Before onViewCreated finds the view, updates are not drawn, though the caller still
        // stores them.
        if (smartInstallView != null) {
            // Update the header
            updateHeader(devices)
            // Update ListView
            smartInstallView?.deviceListView?.updateDevices(devices)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = this.presenter
        if (presenter != null) {
            // Reports a one-element list wrapping presenter.devices, or an empty list when there
            // is no presenter.
            MetricsReporter.reportDevices(listOf(presenter.devices))
        } else {
            MetricsReporter.reportDevices(listOf())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the content layout
        setContentLayout(R.layout.vzb_fragment_multi_device_smart_install)

        // find the main view
        smartInstallView = view.findViewById(R.id.vzb_multi_device_smart_install_view)

        // Without a sheet the card behaves as state 3, so device updates are drawn as soon as they
        // arrive.
        if (!hasSheet()) {
            sheetState = 3
        }

        // Bind the device updates, listeners, data to the UI
        bindListeners()
    }

    override fun getCardName(): String {
        return "MULTI_DEVICE_SMART_INSTALL_OVERLAY_CARD"
    }

    override fun onUserAction(userAction: String) {
        // Reports with the last stored list, which may differ from the one currently drawn.
        MetricsReporter.reportUserAction(getCardName(), userAction, devices)
    }

    override fun onStateChanged(newState: Int) {
        sheetState = newState
        if (newState == 3 || newState == 4) {
            // Redraws with the last stored list, which may have arrived while drawing was held
            // back.
            showDevices(devices.toMutableList())
        }
    }

}
