/*
 * Hosts one container that swaps between a cast bar view and a mini player view, driven by the
 * cast state that an activity-scoped view model publishes. onStart subscribes to that state and
 * starts the view model and both child layouts. onStop hides everything, stops them and drops the
 * subscription, so state changes reach the views only between those two calls. For each state, a
 * UI config flag decides whether its view is shown or the fragment is hidden, and each visibility
 * change is reported to the view model and to an optional listener.
 */
package tv.belsario.api

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.belsario.R
import tv.belsario.api.session.VideoStatus
import tv.belsario.ui.castbar.view.CastBarLayout
import tv.belsario.ui.castbar.view.MiniPlayerLayout
import tv.belsario.ui.castbar.viewmodel.CastBarFragmentViewModel
import tv.belsario.ui.castbar.viewmodel.CastBarState
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.Logger

/**
 * Shows the Cast Bar or the Mini Player depending on the current cast state.
 */
class CastBarFragment : Fragment(), View.OnClickListener {

    /**
     * Lazy and scoped to the activity, so the first access must happen while the fragment is
     * attached; the cast throws if activity is null or is not a FragmentActivity.
     */
    private val viewModel: CastBarFragmentViewModel by lazy {
        ViewModelProviders.of(activity as FragmentActivity).get(CastBarFragmentViewModel::class.java)
    }

    private lateinit var fragmentView: View
    private lateinit var baseLayout: FrameLayout

    /**
     * The mini player is cleared on every hide, so the next PLAYING state builds it again from the
     * current video status, while the cast bar, once built, is kept and reused.
     */
    private var miniPlayerLayout: MiniPlayerLayout? = null
    private var castBarLayout: CastBarLayout? = null

    /**
     * User of this class can intercept the visibility of the cast bar
     */
    private var callback: CastBarVisibilityListener? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.vzb_cast_bar_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(LOG_TAG, "onViewCreated")

        this.fragmentView = view

        // baseLayout is not assigned yet at this point, so hideCastBar skips clearing the
        // container but still sets the view GONE and resets the view model's last state.
        createCastBarLayout() // default cast bar
        hideCastBar() // hide by default

        baseLayout = view.findViewById(R.id.base_layout)

        // A tap anywhere on the fragment's root view goes to onClick.
        fragmentView.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        Logger.d(LOG_TAG, "onStart")

        // A new observer is added on every start; the removeObservers call in onStop keeps these
        // from piling up across start/stop cycles.
        observeState()

        viewModel.onStart()

        castBarLayout?.onStart()
        miniPlayerLayout?.onStart()
    }

    override fun onStop() {
        super.onStop()
        Logger.d(LOG_TAG, "onStop")

        hideCastBar()

        viewModel.onStop()
        viewModel.stateLiveData.removeObservers(this)

        castBarLayout?.onStop()
        miniPlayerLayout?.onStop()
    }

    override fun onClick(v: View) {
        Logger.d(LOG_TAG, "onClick")
        // Clicks that arrive while the fragment is detached are ignored.
        val activity = activity ?: return
        viewModel.sessionManager?.onCastIconClicked(activity)
    }

    private fun observeState() {
        // Update Views
        viewModel.stateLiveData.observe(this, Observer { state ->
            when (state) {
                // All four connection states follow the same pattern: reuse or build the cast bar,
                // put it alone in the container and show it, or hide the fragment when their flag
                // is off.
                CastBarState.NO_DEVICE_AVAILABLE -> {
                    Logger.d(LOG_TAG, "NO_DEVICE_AVAILABLE")
                    // create the default cast bar if config is set
                    if (UiConfigManager.getInstance().flowCastBarNoDeviceAvailableVisibility) {
                        createCastBarLayout()
                        castBarLayout?.let { addViewToBaseLayout(it) }
                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }
                CastBarState.NOT_CONNECTED -> {
                    Logger.d(LOG_TAG, "NOT_CONNECTED")
                    // create the default cast bar if config is set
                    if (UiConfigManager.getInstance().flowCastBarNotConnectedVisibility) {
                        createCastBarLayout()
                        castBarLayout?.let { addViewToBaseLayout(it) }
                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }
                CastBarState.CONNECTING -> {
                    Logger.d(LOG_TAG, "CONNECTING")
                    // create the default cast bar if config is set
                    if (UiConfigManager.getInstance().flowCastBarConnectingVisibility) {
                        createCastBarLayout()
                        castBarLayout?.let { addViewToBaseLayout(it) }
                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }
                CastBarState.CONNECTED -> {
                    Logger.d(LOG_TAG, "CONNECTED")
                    // create the default cast bar if config is set
                    if (UiConfigManager.getInstance().flowCastBarConnectedVisibility) {
                        createCastBarLayout()
                        castBarLayout?.let { addViewToBaseLayout(it) }
                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }
                CastBarState.PLAYING -> {
                    Logger.d(LOG_TAG, "PLAYING")
                    // Show the Mini Player if config is set
                    if (UiConfigManager.getInstance().flowCastBarPlayingVisibility) {
                        // A mini player that already exists keeps the video status it was built
                        // with, because createMiniPlayer only builds when the field is null. If
                        // videoStatus is null and no mini player exists, the container keeps its
                        // previous content, yet the fragment is still shown.
                        viewModel.videoStatus?.let {
                            createMiniPlayer(it)
                        }
                        miniPlayerLayout?.let { addViewToBaseLayout(it) }
                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }
                else -> {}
            }
        })
    }

    private fun addViewToBaseLayout(view: View) {
        // This is a silent no-op if it is called before onViewCreated has assigned baseLayout.
        if (this::baseLayout.isInitialized) {
            Logger.d(LOG_TAG, "addViewToBaseLayout")
            // reset the container
            baseLayout.removeAllViews()
            baseLayout.addView(view)
        }
    }

    private fun showCastBar() {
        Logger.d(LOG_TAG, "showCastBarFragment")

        if (this::fragmentView.isInitialized) {
            // Only an actual change of visibility updates the view model and calls the listener,
            // so repeated shows fire onCastBarShown once.
            if (fragmentView.visibility != View.VISIBLE) {
                fragmentView.visibility = View.VISIBLE

                viewModel.setCastBarVisible(true)

                // UI on visibility of castbar
                if (callback != null) {
                    callback?.onCastBarShown()
                }
            }
        }
    }

    private fun hideCastBar() {
        Logger.d(LOG_TAG, "hideCastBarFragment")

        miniPlayerLayout = null

        if (this::baseLayout.isInitialized) {
            // reset the container
            baseLayout.removeAllViews()
        }

        // The stored state is reset on every hide, including the one in onStop.
        viewModel.setLastCastBarState(CastBarState.NO_DEVICE_AVAILABLE)

        if (this::fragmentView.isInitialized) {
            if (fragmentView.visibility != View.GONE) {
                fragmentView.visibility = View.GONE

                viewModel.setCastBarVisible(false)

                // UI on visibility of castbar
                if (callback != null) {
                    callback?.onCastBarHidden()
                }
            }
        }
    }

    private fun createCastBarLayout() {
        // The isAdded check avoids building a layout with a detached fragment's context.
        if (castBarLayout == null && isAdded) {
            val activity = activity ?: return
            castBarLayout = CastBarLayout(activity)
        }
    }

    private fun createMiniPlayer(videoStatus: VideoStatus) {
        if (miniPlayerLayout == null && isAdded) {
            val activity = activity ?: return
            miniPlayerLayout = MiniPlayerLayout(activity, videoStatus)
        }
    }

    /**
     * Despite its name, this reports the flag set by showCastBar and hideCastBar, which covers the
     * cast bar as well as the mini player.
     */
    fun isMiniPlayerVisible(): Boolean {
        return viewModel.isCastBarVisible()
    }

    fun getMiniPlayerHeight(): Int {
        // This returns the fixed cast bar dimension whether or not anything is currently visible.
        return resources.getDimensionPixelOffset(R.dimen.belsario_castbar_height)
    }

    fun setCallback(callback: CastBarVisibilityListener) {
        this.callback = callback
    }

    companion object {
        const val LOG_TAG = "VZBSDK_CastBarFragment"
    }
}
