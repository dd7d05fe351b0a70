package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import tv.belsario.R
import tv.belsario.core.VideoInfo
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.EdgeUtils
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.base.BaseFragment
import tv.belsario.ui.presentations.views.DeviceStatusView
import tv.belsario.ui.presentations.views.playerV4.UnextendedPlayerCardV4Layout
import tv.belsario.utils.Logger

/**
 * V4 Unextended Player Card Fragment.
 *
 * This fragment displays the unextended player card UI with the device status, the current
 * video information and the extend/disconnect action buttons.
 */
class UnextendedPlayerCardFragmentV4 : BaseFragment<UnextendedPlayerCardContract.Controller?>(), UnextendedPlayerCardContract.View {

    private var unextendedPlayerCardLayout: UnextendedPlayerCardV4Layout? = null
    /**
     * Read only in onViewCreated, so a change after the view exists has no effect. The button is
     * only ever hidden here, never shown again.
     */
    private var showExtendButton = true // Default to showing extend button
    private var contentView: View? = null // Store reference for insets updates

    companion object {
        private val LOG_TAG: String = "UnextendedPlayerCardFgmtV4"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.vzb_fragment_unextended_player_card_v4, container, false)
    }

    private fun applyInsets() {
        val insets = EdgeUtils.getActivityInsets()
        // Without cached activity insets the view keeps its current padding.
        if (insets != null) {
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: $insets")
            contentView?.let { rootView ->
                EdgeUtils.applyInsets(
                    rootView,
                    0,
                    0,
                    0,
                    0,
                    false,
                    true,
                    false,
                    true,
                    false
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        unextendedPlayerCardLayout =
            view.findViewById<UnextendedPlayerCardV4Layout?>(R.id.unextended_player_card)

        // Configure extend button visibility
        unextendedPlayerCardLayout?.apply {
            // Set whether to show the extend button
            if (!showExtendButton) {
                hideExtendButton()
            }

            // Set extend button click listener
            setOnExtendButtonClickListener {
                handleExtendButtonClick()
            }

            // Set disconnect button click listener
            setOnDisconnectButtonClickListener {
                handleDisconnectButtonClick()
            }
        }

        // Handle dismiss button clicks
        view.findViewById<View>(R.id.unextended_player_card_content_dismiss)
            .setOnClickListener(View.OnClickListener {
                Logger.d(
                    LOG_TAG,
                    "Dismiss button clicked, triggering card close"
                )
                // Closing goes through the stack manager's back handling rather than removing this
                // fragment directly.
                BelsarioUi.getStackManager().onBackPressed()
            })

        // Store reference to the content view for insets updates
        contentView = view.findViewById<View?>(R.id.vzb_unextended_player_card_content_view)

        // Apply the current insets and listen for runtime insets changes
        applyInsets()
        registerForInsets()
    }

    // Setup BroadcastReceiver for dynamic insets changes
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(
                LOG_TAG,
                "onReceive: " + intent.action + " - " + intent.extras + " rootView: " + contentView
            )

            // Broadcasts can arrive before onViewCreated has set the content view, or when the
            // layout has no view with that id. There is nothing to pad then.
            if (contentView == null) {
                Logger.w(LOG_TAG, "rootView is null")
                return
            }

            applyInsets()
        }
    }

    private fun registerForInsets() {
        // Unregister first to avoid duplicates
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first")
        // Unregistering first keeps this receiver registered at most once, so a repeated
        // onViewCreated does not deliver each insets broadcast twice. Unregistering a receiver
        // that is not registered does nothing.
        unregisterForInsets()

        // Register - use the context from the view itself
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event")
        // LocalBroadcastManager keeps one process-wide instance, so registering through the view's
        // context and unregistering through the fragment's context reach the same manager.
        val filter = IntentFilter("tv.belsario.action.INSETS_CHANGED")
        contentView?.context?.let { context ->
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        }
    }

    private fun unregisterForInsets() {
        // Always unregister from context, not view
        context?.let { ctx ->
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver)
        }
    }

    /**
     * Re-reads device, state and video on every resume, because changes made while paused are not
     * pushed to this card.
     */
    override fun onResume() {
        super.onResume()

        // Set the current device instance
        setCurrentDevice()

        // Set the current device state
        setCurrentDeviceState()

        // Set the current video information
        setCurrentVideo()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unregister receiver - always use context, not view
        Logger.d(
            LOG_TAG,
            "onDestroyView: unregistering receiver, context = $context"
        )
        // Stops insets broadcasts for this view, which would otherwise keep reaching the receiver
        // after the view is gone.
        unregisterForInsets()
    }

    override fun onSelectedDeviceStateChanged() {
        // A change of selected device can also change the device, not just its state, so both are
        // refreshed.
        setCurrentDevice()
        setCurrentDeviceState()
    }

    override fun onVideoInfoUpdated() {
        setCurrentVideo()
    }

    /**
     * Set the current device instance on the device status view.
     */
    private fun setCurrentDevice() {
        val device: DeviceInstance? =
            CurrentDeviceModelFactory.getInstance().selectedDevice
        unextendedPlayerCardLayout?.deviceStatusView?.setDevice(device)
    }

    /**
     * Set the current device state on the device status view.
     */
    private fun setCurrentDeviceState() {
        val deviceState: CurrentDeviceModel.DeviceState? =
            CurrentDeviceModelFactory.getInstance().selectedDeviceState
        // A null state leaves the previously shown state in place.
        if (deviceState == null) {
            return
        }
        unextendedPlayerCardLayout?.deviceStatusView?.setState(deviceState)
    }

    /**
     * Set the current video information on the card and the playing state
     * on the device status view.
     */
    private fun setCurrentVideo() {
        val currentVideo: VideoInfo? =
            CurrentVideoModel.getInstance().currentVideo

        // Update video-related information if available
        if (currentVideo != null) {
            unextendedPlayerCardLayout?.apply {
                setTitle(currentVideo.getTitle())
                setSubTitle(currentVideo.getSubTitle())
                loadImageURL(currentVideo.getImageURL())
            }
        }

        // Update playing state based on whether video is available
        unextendedPlayerCardLayout?.deviceStatusView?.setIsPlayingVideo(currentVideo != null)
    }

    /**
     * Handle extend player button click.
     * Notify the card controller that user wants to extend local player.
     */
    private fun handleExtendButtonClick() {
        // Clicks are ignored when no card controller is attached.
        getCardController()?.userDidPressExtendPlayer()
    }

    /**
     * Handle disconnect button click.
     * Notify the card controller that user wants to disconnect from device.
     */
    private fun handleDisconnectButtonClick() {
        getCardController()?.userDidPressDisconnect()
    }
}
