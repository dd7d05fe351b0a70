/*
 * Shows the handoff device's status in a card and forwards disconnect clicks to the card
 * controller. Both onResume and onDeviceStateChanged read the device and its state from the
 * controller first, and fall back to the handoff model instance when there is no controller or it
 * returns null. Both then show the two screen-connection states as SCREEN_APP_LAUNCH_STARTED.
 * Nothing is drawn until onViewCreated has found the status view.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.presentations.cards.base.BaseFragment
import tv.belsario.ui.presentations.views.SmartHandoffDeviceStatusView

/**
 * The UI part of the card that shows the status of the handoff device.
 * Clicking the disconnect button asks the controller to disconnect.
 */
class SmartHandoffDeviceCardFragment : BaseFragment<SmartHandoffDeviceCardContract.Controller>(), SmartHandoffDeviceCardContract.View {

    /**
     * Null until onViewCreated runs, and null if the layout lacks the view. Every update goes
     * through a safe call, so state changes that arrive earlier are dropped.
     */
    private var mDeviceStatusView: SmartHandoffDeviceStatusView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.vzb_fragment_smart_handoff_device_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mDeviceStatusView = view.findViewById(R.id.deviceCard_device_status)
        mDeviceStatusView?.setOnDisconnectionButtonClickListener(mDisconnectButtonClickListener)
    }

    override fun onResume() {
        super.onResume()
        val controller = getCardController()
        // The handoff model is used only when the controller is absent or has no last device. The
        // state on the next line follows the same rule, separately.
        val device =
            controller?.getLastDevice() ?: CurrentDeviceModelFactory.getHandoffModelInstance().selectedDevice
        var deviceState = controller?.getLastDeviceState()
            ?: CurrentDeviceModelFactory.getHandoffModelInstance().selectedDeviceState

        // Screen connection states are shown as app launch started.
        if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED ||
            deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTION_STARTED) {
            // For example, SCREEN_CONNECTED and SCREEN_CONNECTION_STARTED both become
            // SCREEN_APP_LAUNCH_STARTED. Every other state passes through unchanged.
            deviceState = CurrentDeviceModel.DeviceState.SCREEN_APP_LAUNCH_STARTED
        }
        // Only onResume sets the device itself; later state changes only call setState.
        mDeviceStatusView?.setDevice(device)
        mDeviceStatusView?.setState(deviceState, device)
    }

    override fun onDeviceStateChanged() {
        // Skips the update entirely before the view exists; onResume will redraw from the latest
        // values anyway.
        if (null != mDeviceStatusView) {
            val controller = getCardController()
            val device =
                controller?.getLastDevice() ?: CurrentDeviceModelFactory.getHandoffModelInstance().selectedDevice
            var deviceState = controller?.getLastDeviceState()
                ?: CurrentDeviceModelFactory.getHandoffModelInstance().selectedDeviceState

            // Screen connection states are shown as app launch started.
            if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED
                || deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTION_STARTED) {
                deviceState = CurrentDeviceModel.DeviceState.SCREEN_APP_LAUNCH_STARTED
            }
            mDeviceStatusView?.setState(deviceState, device)
        }
    }

    /**
     * Initialised when the fragment is constructed, so it is already non-null when onViewCreated
     * attaches it.
     */
    private val mDisconnectButtonClickListener = View.OnClickListener {
        val controller = getCardController()
        controller?.userDidPressDisconnect();
    }
}
