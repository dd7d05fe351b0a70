package tv.belsario.ui.plugin.deviceStatus

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.presentations.views.DeviceStatusViewV2

/**
 * Wrapper around [DeviceStatusViewV2] that provides a clean API
 * for the plugin without exposing view internals.
 */
class CoreDeviceCardFullView(context: Context) : FrameLayout(context) {

  /**
   * Lazy only in form: addView in init reads it, so the child is built as soon as this wrapper is.
   */
  private val deviceStatusView: DeviceStatusViewV2 by lazy {
    DeviceStatusViewV2(context)
  }

  init {
    val params = LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
    // With WRAP_CONTENT height, any extra height the frame is given stays below the card, not
    // above it.
    params.gravity = Gravity.TOP
    addView(deviceStatusView, params)
  }

  /**
   * Update the device information displayed.
   */
  fun setDevice(device: DeviceInstance?) {
    deviceStatusView.setDevice(device)
  }

  /**
   * Update the device state.
   */
  fun setState(deviceState: CurrentDeviceModel.DeviceState?) {
    deviceStatusView.setState(deviceState)
  }

  /**
   * Set the listener for the action button click.
   */
  fun setOnActionButtonClickListener(listener: OnClickListener) {
    deviceStatusView.setOnActionButtonClickListener(listener)
  }

  /**
   * Get the underlying view for animation purposes.
   */
  val animatableView: DeviceStatusViewV2
    get() = deviceStatusView
}
