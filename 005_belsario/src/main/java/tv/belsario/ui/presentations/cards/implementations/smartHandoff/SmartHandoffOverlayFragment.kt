/*
 * Shows the smart handoff card as an overlay and routes the user's device choice to the card
 * controller. Creating the fragment records a metric. Creating the view inflates the layout,
 * resolves the handoff view, settles the bottom sheet state and renders a list of virtual devices
 * from SmartHandoffDeviceManager. Rendering has two parts. The hero/header area is hidden for an
 * empty list and otherwise filled from the selected app's config. The device list shows no-devices
 * texts from UiConfigManager or the selected app's card texts. Clicking a device notifies the
 * controller and sends a dismissed event.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoff

import android.os.Bundle
import android.view.View

import tv.belsario.R
import tv.belsario.metrics.MetricsAdapter
import tv.belsario.model.discovery.manager.DiscoveryManager
import tv.belsario.model.smartHandoff.SmartHandoffDeviceManager
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment
import tv.belsario.ui.presentations.views.DeviceListView
import tv.belsario.ui.presentations.views.SmartHandoffView
import tv.belsario.utils.Logger

internal class SmartHandoffOverlayFragment :
    OverlayFragment<SmartHandoffCardContract.Controller>(),
    SmartHandoffCardContract.View {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MetricsAdapter.smartHandoffCardShown()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.d(LOG_TAG, "SmartHandoffFragment: onViewCreated")

        setContentView(R.layout.vzb_fragment_smart_handoff)
        // Must be assigned before setDeviceListView runs, because every rendering step is skipped
        // while this view is null.
        smartHandoffView = view.findViewById(R.id.vzb_smart_handoff_view)
        // Without a bottom sheet the card counts as expanded (3)
        if (!addBottomSheetStatusListener()) {
            bottomSheetState = 3
        }

        setDeviceListView()
    }

    private var smartHandoffView: SmartHandoffView? = null

    private var deviceList: List<DeviceInstance> = emptyList()

    // Bottom sheet state, starts as hidden (5)
    private var bottomSheetState = 5

    /**
     * The click listener is attached before the first render, and deviceList is recorded only
     * after rendering.
     */
    private fun setDeviceListView() {
        val list = SmartHandoffDeviceManager.getInstance().createVirtualDevices()
        smartHandoffView?.deviceListView?.setOnDeviceClickListener(onDeviceClickListener)
        // Renders a mutable copy of the list, while the original list is stored in deviceList.
        onDeviceListUpdated(list.toMutableList())
        deviceList = list
    }

    //Listeners
    private val onDeviceClickListener = DeviceListView.OnDeviceClickListener { deviceInstance ->
        selectDevice(
            deviceInstance
        )
    }

    /**
     * The dismissed event is sent even when no controller is set, in which case the selection is
     * dropped.
     */
    private fun selectDevice(device: DeviceInstance) {
        cardController?.userDidSelectDevice(device)
        sendCardDismissedEvent("USER_SELECTED_DEVICE")
    }

    override fun setController(controller: SmartHandoffCardContract.Controller?) {
        // A null controller is ignored, so any controller set earlier stays in place.
        controller?.let { super.setController(it) }
    }

    override fun onDeviceListUpdated(list: List<DeviceInstance>) {
        Logger.v(LOG_TAG, "Received updated devices, list = $list")

        // HeaderView and Footer View
        if (smartHandoffView != null){
            // The header is updated before the list so the hero area's visibility matches the new
            // device count.
            setHeaderStackView(list)
        }

        // Device List View
        smartHandoffView?.deviceListView?.let {
            updateUIBasedOnDeviceCount(
                it,
                list
            )
        }

    }


    internal companion object {
        private const val LOG_TAG = "SmartHandoffCardOverlayFragment"
    }

    /**
     * Fixed name that identifies this card.
     */
    override fun getCardName(): String? {
        return "SMART_HANDOFF_OVERLAY_CARD"
    }

    override fun onResume() {
        super.onResume()
        // Shown is reported on every resume and hidden on every pause.
        DiscoveryManager.getInstance().onBelsarioUIShown()
    }

    override fun onPause() {
        super.onPause()
        DiscoveryManager.getInstance().onBelsarioUIHidden()
    }

    private fun updateUIBasedOnDeviceCount(
        deviceListView: DeviceListView,
        allDevices: List<DeviceInstance>
    ) {
        // An empty list shows the generic no-devices texts and hides the dividers.
        if (allDevices.size == 0) {
            val noDevicesTitle: String = UiConfigManager.getInstance().cardCastIconNoDevicesTitle
            val noDevicesSubTitle: String = UiConfigManager.getInstance().cardCastIconNoDevicesSubTitle
            Logger.v(LOG_TAG, "No available devices - noDevicesTitle = $noDevicesTitle noDevicesSubTitle = $noDevicesSubTitle")
            deviceListView.titleText = noDevicesTitle
            deviceListView.subTitleText = noDevicesSubTitle
            deviceListView.hideHeaderAndFooterDividers()

        } else {
            // Despite the variable names below, this branch shows the selected app's card title
            // and subtitle.
            val smartConfigManager = SmartHandoffConfigManager.getInstance()
            val noDevicesTitle = smartConfigManager.selectedAppCardTitle
            val noDevicesSubTitle= smartConfigManager.selectedAppCardSubtitle
            deviceListView.titleText = noDevicesTitle
            deviceListView.subTitleText = noDevicesSubTitle
            deviceListView.showHeaderAndFooterBasedOnStyles()

            val shouldShowHelpOnAvailableDevices =
                UiConfigManager.getInstance().flowCastIconShouldShowHelpOnAvailableDevices
            Logger.v(LOG_TAG, "shouldShowHelpOnAvailableDevices = $shouldShowHelpOnAvailableDevices")
            // The help button is only ever hidden here and is never made visible again, so a later
            // refresh cannot restore it.
            if (!shouldShowHelpOnAvailableDevices) {
                deviceListView.helpButton?.visibility = View.GONE
            }
        }
        // Runs in both branches, so the list data always follows the latest devices.
        deviceListView.updateData(allDevices)
    }

    private fun setHeaderStackView(devices: List<DeviceInstance>) {
        val stack = smartHandoffView?.getHeroImageContainer()
        // Holds a View visibility constant rather than a size; it is applied to the hero container
        // below.
        var height = 0

        if (stack != null) {

            // Child 1 of the handoff view and the hero container switch together: both are GONE
            // for an empty list and VISIBLE otherwise.
            if(devices.isEmpty()){
                smartHandoffView?.getChildAt( 1)?.visibility = View.GONE
                height = View.GONE
            }else{
                smartHandoffView?.getChildAt( 1)?.visibility = View.VISIBLE
                height = View.VISIBLE
            }

            stack.visibility = height
        }

        // Returning early leaves the image and texts from any earlier render in place while they
        // stay hidden.
        if(devices.isEmpty())
            return

        val smartHandoffConfig = SmartHandoffConfigManager.getInstance()

        // All four values come from the selected app in SmartHandoffConfigManager.
        smartHandoffView?.setImageUrl(smartHandoffConfig.getSelectedAppCardImageUrl())
        smartHandoffView?.imageCardTitleTextView?.text = smartHandoffConfig.getSelectedAppCardImageCardTitle()
        smartHandoffView?.imageCardSubtitleTextView?.text = smartHandoffConfig.getSelectedAppCardImageCardSubtitle()
        smartHandoffView?.imageCardLogoImageView?.setImageUrl(smartHandoffConfig.getSelectedAppCardImageCardLogoUrl())
    }

}
