/*
 * Overlay card that lists app-installable devices and lets the user pick one. When it is created,
 * it records a shown metric. Once the view exists, it asks the controller for devices through a
 * callback. Each callback result is stored, but it is drawn only the first time, or while the
 * bottom sheet is expanded or collapsed. A later move to either of those states redraws from the
 * stored list. Picking a device tells the controller and records a dismissal metric that carries
 * the stored list.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.Collections
import tv.belsario.R
import tv.belsario.metrics.MetricsAdapter
import tv.belsario.model.controllers.devices.base.DeviceController
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.config.source.UiConfigTextEnricher
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment
import tv.belsario.ui.presentations.views.DeviceListView
import tv.belsario.ui.presentations.views.MultiDeviceSmartInstallView
import tv.belsario.utils.Logger

class MultiDeviceSmartInstallCardOverlayFragment : OverlayFragment<SmartInstallCardContract.Controller>(), SmartInstallCardContract.View {

    companion object {
        private const val LOG_TAG = "MultiDeviceSmartInstallCardOverlayFragment"
    }

    private var multiDeviceSmartInstallView: MultiDeviceSmartInstallView? =null
    private var deviceList: List<DeviceInstance> = emptyList()
    /**
     * Starts hidden. It is forced to expanded when the card is not a bottom sheet; otherwise
     * onBottomSheetStateChanged keeps it current.
     */
    private var bottomSheetState: Int = BottomSheetBehavior.STATE_HIDDEN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shown metric gets a one-element list with the controller's install device, or an
        // empty list when there is no controller.
        if (getCardController() != null) {
            MetricsAdapter.multiDeviceSmartInstallCardShown(Collections.singletonList(getCardController()!!.getAppInstallDevice()))
        } else {
            MetricsAdapter.multiDeviceSmartInstallCardShown(Collections.emptyList())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setContentView(R.layout.vzb_fragment_multi_device_smart_install)
        multiDeviceSmartInstallView = view.findViewById(R.id.vzb_multi_device_smart_install_view)
        var isBottomSheet = addBottomSheetStatusListener()
        if(!isBottomSheet){
            bottomSheetState = BottomSheetBehavior.STATE_EXPANDED
        }
        // Runs after the view lookup so that the first callback can render straight away.
        setDeviceListView()
    }

    /**
     * Picks header texts by device count. A single device whose controller can launch the app
     * store gets the smart install texts. A single device with any other controller gets the
     * guided texts. A single device without a controller, and any other count including zero, gets
     * the multi-device texts. Only the single-device case is enriched, and only while a context is
     * attached.
     */
    private fun setHeaderStackView(devices: List<DeviceInstance>) {
        val uiConfigManager = UiConfigManager.getInstance()
        var pair: Pair<String, CharSequence>

        if (devices.size == 1) {
            val deviceController: DeviceController? = devices[0].mDeviceController
            pair = if (deviceController != null && deviceController.canLaunchAppStore()) {
                // Device can launch the app store, use smart install title and subtitle.
                 Pair(uiConfigManager.getCardSmartInstallTitle(),
                     uiConfigManager.getCardSmartInstallSubtitle())

            }else  if (deviceController != null) {
                Pair(uiConfigManager.getCardSmartInstallGuidedTitle(),
                    uiConfigManager.getCardSmartInstallGuidedSubtitle())
            }else{
                Pair(uiConfigManager.getCardSmartInstallMultiDeviceTitle().toString(),
                    uiConfigManager.getCardSmartInstallMultiDeviceSubtitle())
            }
            val context: Context? = context
            if (context != null) {
                // Enrich title and subtitle with device details.
                val uiConfigTextEnricher =
                    UiConfigTextEnricher(context)
                // Both texts are enriched as plain Strings, so the subtitle loses any spans it had
                // before this point.
                pair = Pair(
                    uiConfigTextEnricher.enrichText(pair.first, devices[0]),
                    uiConfigTextEnricher.enrichText(pair.second.toString(), devices[0]))
            }
        } else {
            pair = Pair(uiConfigManager.getCardSmartInstallMultiDeviceTitle().toString(),
                uiConfigManager.getCardSmartInstallMultiDeviceSubtitle())
        }
        val title: String = pair.first
        val subTitle: CharSequence = pair.second
        multiDeviceSmartInstallView?.headerStackView?.let {
            it.titleTextView.text = title
            // The SPANNABLE buffer lets the subtitle's spans be changed after it is set.
            it.subTitleTextView.setText(subTitle, TextView.BufferType.SPANNABLE)
        }
    }

    private fun setDeviceListView() {
        multiDeviceSmartInstallView?.deviceListView?.setOnDeviceClickListener(onDeviceClickListener)
        // The callback may fire repeatedly. While the stored list is empty, every result is
        // rendered. After that, a result is rendered only while the sheet is expanded or
        // collapsed; in hidden, dragging or other states it is skipped.
        getCardController()?.getAppInstallableDevices {
            if(deviceList.isEmpty()){
                onDeviceListUpdated(it)
            }else if(bottomSheetState == BottomSheetBehavior.STATE_EXPANDED || bottomSheetState == BottomSheetBehavior.STATE_COLLAPSED){
                onDeviceListUpdated(it)
            }
            // The list is stored even when it was not rendered, so a later sheet state change can
            // draw the latest one.
            deviceList = it
         }
    }

    private val onDeviceClickListener =
        DeviceListView.OnDeviceClickListener { deviceInstance: DeviceInstance ->
            selectDevice(deviceInstance)
        }

        private fun selectDevice(deviceInstance: DeviceInstance) {
            getCardController()?.userDidSelectDevice(deviceInstance)
            // The dismissal metric reports the whole stored list, not just the selected device.
            sendCardDismissedEvent("USER_SELECTED_DEVICE")
        }

        private fun onDeviceListUpdated(list: List<DeviceInstance>) {
            Logger.v(LOG_TAG, "Received updated devices, list = $list")
            // Without the install view, nothing is updated, including the header.
            if (null != multiDeviceSmartInstallView) {
                setHeaderStackView(list)
                multiDeviceSmartInstallView?.deviceListView?.updateData(list)
            }
        }

        override fun getCardName(): String {
            return "MULTI_DEVICE_SMART_INSTALL_OVERLAY_CARD"
        }

        override fun sendCardDismissedEvent(userAction: String) {
            MetricsAdapter.cardDismissed(
                getCardName(),
                userAction,
                deviceList
            )
        }

        override fun onBottomSheetStateChanged(newState: Int) {
            bottomSheetState = newState
            when(bottomSheetState){
                BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED ->{
                    // Draws a fresh copy of the stored list. Other states only record the new
                    // state.
                    onDeviceListUpdated(ArrayList(deviceList))
                }
            }
        }

    }
