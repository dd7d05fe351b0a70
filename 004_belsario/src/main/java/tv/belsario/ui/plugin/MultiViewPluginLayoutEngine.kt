package tv.belsario.ui.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.transition.TransitionManager
import com.google.android.material.transition.MaterialContainerTransform
import java.util.Collections
import kotlin.math.max
import tv.belsario.R
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginPosition
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.api.plugin.LayoutAction
import tv.belsario.sdkutils.EdgeUtils
import tv.belsario.utils.Logger

/**
 * A layout engine that manages the view layout and transitions between different view types.
 * This class handles view creation, layout updates, and animations based on IME visibility.
 */
class MultiViewPluginLayoutEngine : MultiViewLayoutEngine {

    companion object {
        private const val LOG_TAG = "MultiViewPluginLayoutEngine"
    }

    private var rootView: LinearLayout? = null
    private var activityHeight = 0
    private var plugins: Map<String, CardPlugin> = emptyMap()
    private val currentViews = Collections.synchronizedMap(mutableMapOf<String, View>())

    private var imeInsetsReceiver: BroadcastReceiver? = null
    private var applicationContext: Context? = null

    private var currentLayout: Map<String, LayoutAction> = emptyMap()

    private val enabledTransitions: MutableSet<PluginLayoutTransitionType> =
        PluginLayoutTransitionType.values().toMutableSet()

    override fun setRootView(view: LinearLayout, fullHeight: Int) {
        this.rootView = view
        this.activityHeight = fullHeight
        this.applicationContext = view.context.applicationContext
        setupIMEBroadcastReceiver()
    }

    private fun setupIMEBroadcastReceiver() {
        imeInsetsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "tv.belsario.ime.insets.changed") {
                    // Posted to the root view's queue, so resizing runs after the broadcast
                    // returns and only while a root view is set.
                    rootView?.post {
                        // Update heights of all current views
                        currentViews.forEach { (pluginId, view) ->
                            val parent = view.parent as? LinearLayout
                            val childIndex = parent?.indexOfChild(view)
                            // Only views still attached to a LinearLayout are resized.
                            if (parent != null && childIndex != null && childIndex >= 0) {
                                val layoutAction = currentLayout[pluginId]
                                // Views whose id is absent from currentLayout keep their old
                                // params.
                                if (layoutAction != null) {
                                    // Update layout params for the view without recreating it
                                    val newLayoutParams = getLayoutParams(layoutAction.viewType)
                                    // The existing view is kept, so plugin view state survives the
                                    // keyboard change. Only its height is recomputed from the
                                    // current IME height.
                                    view.layoutParams = newLayoutParams
                                }
                            }
                        }
                    }
                }
            }
        }

        applicationContext?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(
                imeInsetsReceiver!!,
                IntentFilter("tv.belsario.ime.insets.changed")
            )
        }
    }

    /**
     * The receiver is unregistered before applicationContext is nulled, because unregistering
     * needs that context.
     */
    override fun clear() {
        imeInsetsReceiver?.let {
            applicationContext?.let { ctx ->
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(it)
            }
        }
        imeInsetsReceiver = null
        applicationContext = null

        rootView?.removeAllViews()
        rootView = null
        currentLayout = emptyMap()
        currentViews.clear()
    }

    override fun setPlugins(plugins: Map<String, CardPlugin>) {
        this.plugins = plugins
    }

    /**
     * Disabling a type only affects later updateLayout calls with animate set; matching updates
     * are then applied without animation.
     */
    fun setTransitionEnabled(transitionType: PluginLayoutTransitionType, enabled: Boolean) {
        if (enabled) {
            enabledTransitions.add(transitionType)
        } else {
            enabledTransitions.remove(transitionType)
        }
    }

    override fun updateLayout(
        previousLayout: Map<String, LayoutAction>,
        newLayout: Map<String, LayoutAction>,
        animate: Boolean
    ) {
        // Stored before the rootView check, so the IME receiver resizes against the latest
        // requested layout even if nothing was drawn.
        currentLayout = newLayout

        rootView?.let {
            Logger.d(
                LOG_TAG,
                "Updating layout from $previousLayout to $newLayout, animate: $animate",
            )

            // Handle lifecycle methods
            previousLayout.keys.forEach { pluginId ->
                plugins[pluginId]?.onHide()
                Logger.d(
                    LOG_TAG,
                    "Called onHide() on plugin: ${plugins[pluginId]} with id $pluginId",
                )
            }
            newLayout.keys.forEach { pluginId ->
                plugins[pluginId]?.onShow(it.context)
                Logger.d(
                    LOG_TAG,
                    "Called onShow() on plugin: ${plugins[pluginId]} with id $pluginId",
                )
            }

            // Lifecycle callbacks have already run, so they fire whether or not the update is
            // animated.
            if (!animate) {
                applyLayoutWithoutAnimation(newLayout)
                return
            }

            val animationResult = determineIMEAwareAnimation(previousLayout, newLayout)
            // Every transition type starts enabled. A disabled or undetected type falls back to an
            // unanimated layout.
            if (animationResult != null && enabledTransitions.contains(animationResult.transitionType)) {
                applyLayoutWithIMEAwareAnimation(previousLayout, newLayout, animationResult)
            } else {
                applyLayoutWithoutAnimation(newLayout)
            }
        }
    }

    /**
     * Determines if the layout update should use IME-aware animation logic.
     *
     * The animation is applied to a non-IME plugin that takes part in the detected
     * view type transition.
     *
     * @param previousLayout The previous layout state
     * @param newLayout The new layout state
     * @return Animation result if IME-aware logic should be applied, null otherwise
     */
    private fun determineIMEAwareAnimation(
        previousLayout: Map<String, LayoutAction>,
        newLayout: Map<String, LayoutAction>
    ): IMEAwareAnimationResult? {
        // Find plugins that have IME
        val imePlugins = plugins.filterValues { it.hasIME() }.keys
        // Ids in a layout but not in plugins belong to neither set, so they are never chosen for
        // animation.
        val nonIMEPlugins = plugins.filterValues { !it.hasIME() }.keys

        Logger.d(
            LOG_TAG,
            "IME plugins: $imePlugins, Non-IME plugins: $nonIMEPlugins",
        )

        // Determine what the normal transition would be
        val transitionType = determineTransitionType(previousLayout, newLayout) ?: return null

        // Find ANY non-IME plugin that's involved in a view type transition
        val animatablePluginId = findAnimatableNonIMEPlugin(
            previousLayout,
            newLayout,
            nonIMEPlugins,
            transitionType
        )

        if (animatablePluginId == null) {
            Logger.d(LOG_TAG, "No animatable non-IME plugin found")
            return null
        }

        Logger.d(LOG_TAG, "Will animate non-IME plugin: $animatablePluginId")
        return IMEAwareAnimationResult(transitionType, animatablePluginId)
    }

    /**
     * Find any non-IME plugin that's involved in the specified transition
     */
    private fun findAnimatableNonIMEPlugin(
        previousLayout: Map<String, LayoutAction>,
        newLayout: Map<String, LayoutAction>,
        nonIMEPlugins: Set<String>,
        transitionType: PluginLayoutTransitionType
    ): String? {
        // find returns the first qualifying entry in previousLayout iteration order. If several
        // plugins qualify, only that one is animated.
        return when (transitionType) {
            PluginLayoutTransitionType.MINI_TO_FULL_MINUS_MINI -> {
                // Find a non-IME plugin that's involved in MINI ↔ FULL_MINUS_MINI transition
                previousLayout.entries.find { (pluginId, prevAction) ->
                    pluginId in nonIMEPlugins &&
                        newLayout[pluginId]?.let { newAction ->
                            (prevAction.viewType == CardPluginViewType.MINI && newAction.viewType == CardPluginViewType.FULL_MINUS_MINI) ||
                                (prevAction.viewType == CardPluginViewType.FULL_MINUS_MINI && newAction.viewType == CardPluginViewType.MINI)
                        } == true
                }?.key
            }
            PluginLayoutTransitionType.FULL_TO_MINI -> {
                // Find a non-IME plugin that's involved in FULL → MINI transition
                previousLayout.entries.find { (pluginId, prevAction) ->
                    pluginId in nonIMEPlugins &&
                        prevAction.viewType == CardPluginViewType.FULL &&
                        newLayout[pluginId]?.viewType == CardPluginViewType.MINI
                }?.key
            }
            PluginLayoutTransitionType.MINI_TO_FULL -> {
                // Find a non-IME plugin that's involved in MINI → FULL transition
                previousLayout.entries.find { (pluginId, prevAction) ->
                    pluginId in nonIMEPlugins &&
                        prevAction.viewType == CardPluginViewType.MINI &&
                        newLayout[pluginId]?.viewType == CardPluginViewType.FULL
                }?.key
            }
        }
    }

    /**
     * Determines the transition type based on previous and new layouts.
     * Handles specific transition patterns for different plugin combinations.
     */
    private fun determineTransitionType(
        previousLayout: Map<String, LayoutAction>,
        newLayout: Map<String, LayoutAction>,
    ): PluginLayoutTransitionType? {
        // Checks run in a fixed order: a MINI/FULL_MINUS_MINI swap first, then entering
        // multi-view, then leaving it. The first match wins.
        val prevViewTypes = previousLayout.mapValues { it.value.viewType }
        val newViewTypes = newLayout.mapValues { it.value.viewType }

        // Special case: MINI ↔ FULL_MINUS_MINI transitions (can transition in either direction)
        if (isMiniAndFullMinusMiniTransition(prevViewTypes, newViewTypes)) {
            // Find a plugin that's involved in a valid transition
            val hasValidTransition =
                previousLayout.any { (pluginId, prevAction) ->
                    val newAction = newLayout[pluginId]
                    (prevAction.viewType == CardPluginViewType.MINI && newAction?.viewType == CardPluginViewType.FULL_MINUS_MINI) ||
                        (prevAction.viewType == CardPluginViewType.FULL_MINUS_MINI && newAction?.viewType == CardPluginViewType.MINI)
                }

            // Both layouts having the two types is not enough. At least one plugin must itself
            // move between MINI and FULL_MINUS_MINI.
            if (hasValidTransition) {
                return PluginLayoutTransitionType.MINI_TO_FULL_MINUS_MINI
            }
        }

        // Case: FULL -> FULL_MINUS_MINI + MINI (transitioning to multi-view mode)
        if (previousLayout.size == 1 &&
            prevViewTypes.values.contains(CardPluginViewType.FULL) &&
            newLayout.size == 2 &&
            newViewTypes.values.contains(CardPluginViewType.FULL_MINUS_MINI) &&
            newViewTypes.values.contains(CardPluginViewType.MINI)
        ) {
            // Find which plugin was FULL and now is MINI
            val fullPluginId = previousLayout.entries.first { it.value.viewType == CardPluginViewType.FULL }.key
            // If the former FULL plugin became FULL_MINUS_MINI instead, no case matches and the
            // update is not animated.
            if (newLayout[fullPluginId]?.viewType == CardPluginViewType.MINI) {
                return PluginLayoutTransitionType.FULL_TO_MINI
            }
        }

        // Case: FULL_MINUS_MINI + MINI -> FULL (transitioning back to single view mode)
        if (previousLayout.size == 2 &&
            prevViewTypes.values.contains(CardPluginViewType.FULL_MINUS_MINI) &&
            prevViewTypes.values.contains(CardPluginViewType.MINI) &&
            newLayout.size == 1 &&
            newViewTypes.values.contains(CardPluginViewType.FULL)
        ) {
            // Find which plugin was MINI and now is FULL
            val miniPluginId = previousLayout.entries.first { it.value.viewType == CardPluginViewType.MINI }.key
            if (newLayout[miniPluginId]?.viewType == CardPluginViewType.FULL) {
                return PluginLayoutTransitionType.MINI_TO_FULL
            }
        }

        return null
    }

    /**
     * Checks if both layouts contain a MINI and a FULL_MINUS_MINI view type.
     */
    private fun isMiniAndFullMinusMiniTransition(
        previousLayout: Map<String, CardPluginViewType>,
        newLayout: Map<String, CardPluginViewType>
    ): Boolean {
        // Check if both layouts contain at least one MINI and one FULL_MINUS_MINI
        val prevHasMiniAndFullMinusMini =
            previousLayout.values.contains(CardPluginViewType.MINI) &&
                previousLayout.values.contains(CardPluginViewType.FULL_MINUS_MINI)

        val newHasMiniAndFullMinusMini =
            newLayout.values.contains(CardPluginViewType.MINI) &&
                newLayout.values.contains(CardPluginViewType.FULL_MINUS_MINI)

        // Both layouts must hold both types. For example, {A: MINI, B: FULL_MINUS_MINI} → {A:
        // FULL_MINUS_MINI, B: MINI} qualifies.
        return prevHasMiniAndFullMinusMini && newHasMiniAndFullMinusMini
    }

    /**
     * Applies layout update with IME-aware animation logic.
     * This method handles the special case where a non-IME plugin's view type transition
     * should be animated instead of showing the normal behavior.
     *
     * Uses the animation result to determine which plugin to animate.
     */
    private fun applyLayoutWithIMEAwareAnimation(
        previousLayout: Map<String, LayoutAction>,
        newLayout: Map<String, LayoutAction>,
        animationResult: IMEAwareAnimationResult
    ) {
        // New views are built before the transition begins, so plugin view creation is not part of
        // the captured change.
        rootView?.let { rootView ->
            // Create new views
            val newViews = createNewViews(newLayout)

            // Get the animatable views from the plugin
            val animatablePluginId = animationResult.animatablePluginId
            val previousAnimatableView =
                plugins[animatablePluginId]?.getAnimatableView(
                    previousLayout[animatablePluginId]?.viewType ?: CardPluginViewType.FULL,
                )
            val newAnimatableView =
                plugins[animatablePluginId]?.getAnimatableView(
                    newLayout[animatablePluginId]?.viewType ?: CardPluginViewType.FULL,
                )

            if (previousAnimatableView != null && newAnimatableView != null) {
                // Create container transform from previous animatable view to new animatable view
                val transform = PluginAnimationHelper.createContainerTransform()
                transform.setStartView(previousAnimatableView)
                transform.setEndView(newAnimatableView)
                // Limits the container transform to the new animatable view, so the other views in
                // the root change without it.
                transform.addTarget(newAnimatableView)

                Logger.d(
                    LOG_TAG,
                    "Starting animatable view transform for plugin: $animatablePluginId",
                )
                // Must run before updateViewHierarchy so the current hierarchy is captured as the
                // start state. The remove and add calls that follow are then animated on the next
                // frame.
                TransitionManager.beginDelayedTransition(rootView, transform)
            } else {
                Logger.w(
                    LOG_TAG,
                    "Could not find animatable views for plugin: $animatablePluginId",
                )
            }

            // Update the view hierarchy
            updateViewHierarchy(rootView, newLayout, newViews)
        }
    }

    private fun applyLayoutWithoutAnimation(newLayout: Map<String, LayoutAction>) {
        rootView?.let { rootView ->
            // Create new views
            val newViews = createNewViews(newLayout)

            // Update the view hierarchy
            updateViewHierarchy(rootView, newLayout, newViews)
        }
    }

    private fun updateViewHierarchy(
        rootView: LinearLayout,
        newLayout: Map<String, LayoutAction>,
        newViews: Map<String, View>,
    ) {
        // All children are removed and re-added on every update, including views whose plugin kept
        // the same view type.
        rootView.removeAllViews()

        // sortedBy is stable, so TOP comes before BOTTOM and entries with equal position keep the
        // map's order.
        val sortedLayout =
            newLayout.toList().sortedBy { (_, action) ->
                when (action.position) {
                    CardPluginPosition.TOP -> 0
                    CardPluginPosition.BOTTOM -> 1
                }
            }

        Logger.d(
            LOG_TAG,
            "new layout: $sortedLayout, new views: $newViews",
        )
        // Add views in the correct order
        sortedLayout.forEach { (pluginId, action) ->
            newViews[pluginId]?.let { view ->
                // Remove from current parent if exists
                (view.parent as? ViewGroup)?.removeView(view)
                // Layout params come from the view type and the current keyboard height. The same
                // type can therefore get different heights on different calls.
                rootView.addView(
                    view,
                    getLayoutParams(action.viewType),
                )
            }
        }

        // Update current state
        currentViews.clear()
        currentViews.putAll(newViews)
    }

    private fun createNewViews(layout: Map<String, LayoutAction>): Map<String, View> {
        // Plugins missing from plugins, or returning no view for the requested type, are left out.
        // Their ids never reach currentViews.
        return layout.mapNotNull { (pluginId, action) ->
            plugins[pluginId]?.getView(action.viewType)?.let { view ->
                pluginId to view
            }
        }.toMap()
    }

    // region Layout params
    private fun getLayoutParams(viewType: CardPluginViewType): LinearLayout.LayoutParams {
        rootView?.let {
            val miniComponentHeight =
                it.resources.getDimension(R.dimen.plugin_mini_view_height).toInt()
            val keyboardHeight = EdgeUtils.getIMEHeight()
            val bottomInset = tv.belsario.sdkutils.EdgeUtils.getActivityInsets()?.bottom ?: 0

            // When IME is active, reduce the available height by the keyboard height
            val availableHeight =
                if (keyboardHeight > 0) {
                    // Adds the bottom inset back after subtracting the keyboard height. For
                    // example, activityHeight 2000, keyboard 800 and bottom inset 48 give 1248;
                    // with a 300 px mini view, FULL_MINUS_MINI then gets 948.
                    activityHeight - keyboardHeight + bottomInset
                } else {
                    // Without a keyboard, the bottom inset is not added and the full activity
                    // height is used.
                    activityHeight // Use original height when no keyboard
                }

            // FULL_MINUS_MINI takes the remaining available space after MINI
            val fullMinusMiniComponentHeight = availableHeight - miniComponentHeight

            // FULL takes all available height. MINI has a fixed dimension. FULL_MINUS_MINI takes
            // the remainder, so together they fill availableHeight.
            return when (viewType) {
                CardPluginViewType.FULL ->
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        availableHeight,
                    )
                CardPluginViewType.MINI ->
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        miniComponentHeight,
                    )
                CardPluginViewType.FULL_MINUS_MINI ->
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        max(fullMinusMiniComponentHeight, 0),
                    )
            }
        }

        // Fallback if rootView is null
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }
    // endregion
}
