/*
 * Hosts the device card and lets plugins fill a container view inside it. onViewCreated finds the
 * container and content views and builds a layout engine and sanitizer. On the first global layout
 * it hands the engine the container plus the height left after system insets, then tells the
 * plugin manager the card was shown. Inset changes arrive as local broadcasts and are reapplied to
 * the content view. onFinishing reports cardHiding; onDestroyView unregisters the receiver,
 * reports cardHidden, then empties the engine and the container.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceCard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginPosition
import tv.belsario.sdkutils.EdgeUtils
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.plugin.MultiViewPluginLayoutEngine
import tv.belsario.ui.plugin.MultiViewPluginLayoutSanitizer
import tv.belsario.ui.presentations.cards.base.BaseFragment
import tv.belsario.utils.Logger

class PluggableDeviceCardFragment : BaseFragment<DeviceCardContract.Controller>(), DeviceCardContract.View {

    companion object {
        private const val LOG_TAG = "PluggableDeviceCardFragment"
    }

    /**
     * Set in onViewCreated; the receiver, the insets code and onDestroyView read these lateinit
     * fields, so none of them may run before that point.
     */
    private lateinit var pluginContainerView: LinearLayout
    private lateinit var rootView: View
    private lateinit var contentView: View

    // Layout engine for managing plugin views
    private lateinit var layoutEngine: MultiViewPluginLayoutEngine
    /**
     * Built with the core device card id and the TOP position, and passed together with the engine
     * to cardShown.
     */
    private lateinit var layoutSanitizer: MultiViewPluginLayoutSanitizer

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger.d(LOG_TAG, "onCreateView")
        return inflater.inflate(R.layout.vzb_fragment_device_card_pluggable, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val swDp = resources.configuration.smallestScreenWidthDp
        Logger.d(LOG_TAG, "onViewCreated, activity: " + activity + ", swDp: " + swDp)

        // Find plugin container and set up layout engine
        pluginContainerView = view.findViewById<LinearLayout>(R.id.vzb_device_card_plugins_container_view)
        rootView = view.findViewById<View>(R.id.vzb_device_card)
        contentView = view.findViewById<View>(R.id.vzb_device_card_content_view)
        layoutEngine = MultiViewPluginLayoutEngine()
        layoutSanitizer = MultiViewPluginLayoutSanitizer("core_device_card", CardPluginPosition.TOP)

        // Set up dismiss button click listener
        val dismissButton = view.findViewById<View>(R.id.device_card_content_dismiss)
        // Closing goes through the shared stack manager's back handling rather than dismissing
        // this fragment directly.
        dismissButton.setOnClickListener { v: View? ->
            Logger.d(LOG_TAG, "Dismiss button clicked, triggering card close")
            BelsarioUi.getStackManager().onBackPressed()
        }

        // Trigger cardShown for plugins after layout is complete with correct height calculation
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val totalHeight = view.height

                // Calculate usable height accounting for system insets
                val systemInsets = EdgeUtils.getActivityInsets()
                // Example: a 2000 px view with a top inset of 80 and a bottom inset of 120 gives
                // 1800; with no cached insets the full height is used.
                val usableHeight = if (systemInsets != null) {
                    totalHeight - systemInsets.top - systemInsets.bottom
                } else {
                    totalHeight
                }
                Logger.d(
                    LOG_TAG,
                    "Triggering card shown " + "- Total height: " + totalHeight + ", System insets: " + systemInsets + ", Usable height: " + usableHeight
                )

                layoutEngine.setRootView(pluginContainerView, usableHeight)
                val pluginManager = BelsarioContext.getInstance().pluginManager
                pluginManager.cardShown(
                    layoutEngine,
                    layoutSanitizer,
                    CardPluginEvent.OnDeviceCardInitialRendering
                )
                // Removing the listener makes cardShown fire once per view; later layout passes
                // would otherwise report it again.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Register for insets
        applyInsets()
        // Insets that are already cached are applied right away, and the receiver handles later
        // changes.
        registerForInsets()
    }

    private fun registerForInsets() {
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first")
        // Unregistering first keeps a receiver left from an earlier view from being registered
        // twice, which would run onReceive twice per broadcast.
        unregisterForInsets()
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event")
        val activityInsetsFilter = IntentFilter("tv.belsario.action.INSETS_CHANGED")

        LocalBroadcastManager.getInstance(contentView.context).registerReceiver(receiver, activityInsetsFilter)
    }

    private fun unregisterForInsets() {
        // context is null once the fragment is detached, and then nothing is unregistered.
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
        }
    }

    /**
     * Created at construction so the same instance is both registered and later unregistered.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val extras = intent.extras
            val view: View = rootView
            Logger.d(LOG_TAG, "onReceive: $action - $extras rootView: $view")
            contentView.let {
                applyInsets()
            }
        }
    }

    private fun applyInsets() {
        // Does nothing while no insets are cached; the flags passed to EdgeUtils.applyInsets match
        // the ones the player card uses.
        if (EdgeUtils.getActivityInsets() != null) {
            Logger.d(
                LOG_TAG,
                "onViewCreated: Applying cached insets: " + EdgeUtils.getActivityInsets()
            )
            EdgeUtils.applyInsets(contentView, 0, 0, 0, 0, false, true, false, true, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Logger.d(LOG_TAG, "onDestroyView - triggering card hidden")

        // Unregistering first stops broadcasts from touching views that are being torn down.
        unregisterForInsets()

        // Trigger cardHidden for plugins before cleanup
        val pluginManager = BelsarioContext.getInstance().pluginManager
        // Plugins are told the card is hidden before the engine is cleared, while their views are
        // still in the container.
        pluginManager.cardHidden()

        // Clean up layout engine
        layoutEngine.clear()
        pluginContainerView.removeAllViews()
    }

    override fun onDeviceStateChanged() {
        // No-op for device card
    }

    /**
     * Reports cardHiding once the card starts finishing, separate from the cardHidden call in
     * onDestroyView.
     */
    override fun onFinishing() {
        // Trigger cardHiding for plugins on finishing.
        val pluginManager = BelsarioContext.getInstance().pluginManager
        pluginManager.cardHiding()
    }
}
