/*
 * Shows the smart handoff overlay: a creative header image with a title and subtitle above a
 * clickable list of devices. When the view is created, it asks the controller for the selected
 * campaign and, if one exists, loads its creative image and renders its devices; later lists
 * arrive through onDeviceListUpdated. A device click passes the device to the controller and sends
 * a dismissed event, which uses handoff metrics when a campaign is held and the base event
 * otherwise. Closing the card also puts the last workflow state into casting continuity mode, and
 * resume and pause report the UI as shown or hidden to the discovery manager.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoff

import android.os.Bundle
import android.widget.TextView

import java.util.ArrayList

import tv.belsario.R
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.metrics.MetricsAdapter
import tv.belsario.model.discovery.manager.DiscoveryManager
import tv.belsario.model.session.ContinuityMode
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffCampaign
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment
import tv.belsario.ui.presentations.views.DeviceListView
import tv.belsario.ui.presentations.views.SmartHandoffView
import tv.belsario.utils.Logger

class SmartHandoffOverlayFragment : OverlayFragment<SmartHandoffCardContract.Controller>(),
    SmartHandoffCardContract.View {

    companion object {
        private const val LOG_TAG = "SmartHandoffOverlayFragment"
    }

    // Reference to the smart handoff view
    private var smartHandoffView: SmartHandoffView?= null

    /**
     * Fetched from the controller in onViewCreated. It stays null if the controller is missing or
     * returns none, and that changes both the header text and the dismissal metrics.
     */
    private var campaign: SmartHandoffCampaign? = null

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setContentView(R.layout.vzb_fragment_smart_handoff)

        smartHandoffView = view.findViewById(R.id.vzb_smart_handoff_view)
        // The listener is attached before any list is shown, so clicks on the first devices
        // rendered already reach selectDevice.
        smartHandoffView?.deviceListView?.setOnDeviceClickListener(onDeviceClickListener)
        campaign = getCardController()?.getSelectedCampaign()

        // Without a campaign nothing is loaded here, and the header text and list stay as they are
        // until onDeviceListUpdated is called.
        campaign?.let {
            loadCreative(it.config)
            onDeviceListUpdated(it.devices)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume. The matching hidden report is sent from onPause.
        DiscoveryManager.getInstance().onBelsarioUIShown()
    }

    override fun onPause() {
        super.onPause()
        DiscoveryManager.getInstance().onBelsarioUIHidden()
    }

    /**
     * Initialized when the fragment is constructed, so it is ready before onViewCreated attaches
     * it to the device list.
     */
    private val onDeviceClickListener =
        DeviceListView.OnDeviceClickListener { deviceInstance ->
            selectDevice(
                deviceInstance
            )
        }

    /**
     * Hands the choice to the controller first, then records the dismissal with
     * USER_SELECTED_DEVICE as the user action.
     */
    private fun selectDevice(deviceInstance: DeviceInstance) {
        Logger.d(
            LOG_TAG,
            "User selected device = $deviceInstance"
        )
        getCardController()?.userDidSelectDevice(deviceInstance)
        sendCardDismissedEvent(
            "USER_SELECTED_DEVICE"
        )
    }

    /**
     * Asks the config manager to resolve the image URL from the campaign config and sets it on the
     * header; nothing happens if the handoff view was not found.
     */
    private fun loadCreative(campaignConfig: SmartHandoffCampaignConfig) {
        smartHandoffView?.imageHeaderStackView?.setImageUrl(
            SmartHandoffConfigManager.getInstance().getCampaignCreativeImageUrl(campaignConfig)
        )
    }

    /**
     * Called from onViewCreated with the campaign's devices and, through the view contract, for
     * later updates. The header text is refreshed before the list, so both reflect the same list.
     */
    override fun onDeviceListUpdated(devices: ArrayList<SmartHandoffDeviceInstance>) {

        Logger.v(
            LOG_TAG,
            "Received updated devices, list = $devices"
        )

        updateText(devices)

        updateDeviceListView(devices)
    }

    /**
     * Picks the header text by whether the list is empty. An empty list uses the no-devices title
     * and subtitle even when a campaign is held.
     */
    private fun updateText(devices: ArrayList<SmartHandoffDeviceInstance>) {
        smartHandoffView?.imageHeaderStackView?.let { imageHeaderStackView ->
            if (devices.isEmpty()) {
                val title: String =
                    SmartHandoffConfigManager.getInstance().deviceSelectionNoDevicesTitle
                val subtitle: String =
                    SmartHandoffConfigManager.getInstance().deviceSelectionNoDevicesSubtitle

                // Layout option 0 hides the subtitle, 1 shows it
                if (subtitle.isEmpty()) {
                    imageHeaderStackView.headerStackView.setLayoutOption(
                        0
                    )
                } else {
                    imageHeaderStackView.headerStackView.setLayoutOption(
                        1
                    )
                    imageHeaderStackView.headerStackView.subTitleTextView.setText(
                        subtitle,
                        TextView.BufferType.SPANNABLE
                    )
                }

                imageHeaderStackView.headerStackView.titleTextView.text = title
            } else {
                // With devices but no campaign, the header text is left unchanged.
                campaign?.let { campaign ->
                    val config: SmartHandoffConfigManager =
                        SmartHandoffConfigManager.getInstance()

                    // Each text falls back from the campaign creative to the generic
                    // device-selection text; for example, an empty creative title with a non-empty
                    // default title shows the default.
                    var title = config.getCampaignCreativeTitle(campaign.config)
                    if (title.isEmpty()) {
                        title = config.deviceSelectionTitle
                    }

                    var subtitle: String? =
                        config.getCampaignCreativeSubtitle(campaign.config)
                    if (subtitle!!.isEmpty()) {
                        subtitle = config.deviceSelectionSubtitle
                    }

                    // The subtitle checked here may come from either source, so the subtitle row
                    // is hidden only when both are empty.
                    if (subtitle!!.isEmpty()) {
                        imageHeaderStackView.headerStackView.setLayoutOption(
                            0
                        )
                    } else {
                        imageHeaderStackView.headerStackView.setLayoutOption(
                            1
                        )
                        imageHeaderStackView.headerStackView.subTitleTextView.setText(
                            subtitle, TextView.BufferType.SPANNABLE
                        )
                    }

                    imageHeaderStackView.headerStackView.titleTextView.text = title
                }
            }
        }
    }

    /**
     * Empty lists hide the header and footer dividers; otherwise the styles decide whether they
     * show. The view is handed a separate List made by toList rather than the caller's ArrayList.
     */
    private fun updateDeviceListView(devices: ArrayList<SmartHandoffDeviceInstance>) {
        smartHandoffView?.deviceListView?.let { deviceListView ->
            deviceListView.let { deviceListView ->
                if (devices.isEmpty()) {
                    deviceListView.hideHeaderAndFooterDividers()
                } else {
                    deviceListView.showHeaderAndFooterBasedOnStyles()
                }

                deviceListView.updateData(devices.toList())
            }
        }
    }

    /**
     * After the base close, the last workflow state, if there is one, is switched to casting
     * continuity mode.
     */
    override fun closeCard(userAction: String?) {
        super.closeCard(userAction)

        val lastWorkflowState = BelsarioUi.getWorkflowManager().lastWorkflowState
        lastWorkflowState?.setContinuityMode(
            ContinuityMode.CASTING
        )
    }

    /**
     * For example, a device click while a campaign is held goes to handoffCardDismissed with the
     * card name, the action and the campaign; with no campaign the base event is sent.
     */
    override fun sendCardDismissedEvent(userAction: String) {
        // For handoff, use handoff events
        campaign?.let {
            MetricsAdapter.handoffCardDismissed(
                cardName, userAction, it
            )
        } ?: run {
            super.sendCardDismissedEvent(userAction)
        }
    }

    /**
     * A fixed name that identifies this card and is read as cardName in the dismissal metrics
     * above.
     */
    override fun getCardName(): String {
        return "SMART_HANDOFF_OVERLAY_CARD"
    }

    /**
     * A null controller is ignored, so any controller already set is kept rather than cleared.
     */
    override fun setController(controller: SmartHandoffCardContract.Controller?) {
        controller?.let{
            super.setController(it)
        }
    }
}
