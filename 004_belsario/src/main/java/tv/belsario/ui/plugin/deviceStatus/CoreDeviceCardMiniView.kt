package tv.belsario.ui.plugin.deviceStatus

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance

/**
 * Wrapper around [DeviceStatusMiniViewV2] that provides a clean API
 * for the plugin without exposing view internals.
 */
class CoreDeviceCardMiniView(context: Context) : FrameLayout(context) {

  private val deviceStatusMiniView: DeviceStatusMiniViewV2 by lazy {
    DeviceStatusMiniViewV2(context)
  }

  init {
    val params = LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
    // START follows layout direction, so the card sits top-right in right-to-left layouts.
    params.gravity = Gravity.START or Gravity.TOP
    addView(deviceStatusMiniView, params)
    
    // Enable clickable & focusable for the mini view
    isClickable = true
    // This wrapper gets no click listener of its own. The tap handler from
    // setOnActionButtonClickListener goes to the inner view instead.
    isFocusable = true
  }

  /**
   * Update the device information displayed.
   */
  fun setDevice(device: DeviceInstance?) {
    deviceStatusMiniView.setDevice(device)
  }

  /**
   * Update the device state.
   */
  fun setState(deviceState: CurrentDeviceModel.DeviceState?) {
    deviceStatusMiniView.setState(deviceState)
  }

  /**
   * Set the listener for the action button click.
   */
  fun setOnActionButtonClickListener(listener: OnClickListener) {
    deviceStatusMiniView.setOnActionButtonClickListener(listener)
  }

  /**
   * Get the underlying view for animation purposes.
   */
  val animatableView: DeviceStatusMiniViewV2
    get() = deviceStatusMiniView
}
