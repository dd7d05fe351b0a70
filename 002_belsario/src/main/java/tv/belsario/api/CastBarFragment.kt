/*
 * Hosts a cast status bar whose content follows the CastBarState published by an activity-scoped
 * CastBarFragmentViewModel. The state is observed only between onStart and onStop. Each change
 * does one of two things, depending on a per-state flag in UiConfigManager. If the flag is on, a
 * CastBarLayout, or a MiniPlayerLayout while playing, is swapped into the single base_layout
 * container and the fragment's root view is made visible. If it is off, the container is emptied
 * and the root view is set GONE. Visibility changes are recorded in the view model and reported to
 * an optional CastBarVisibilityListener, and a tap anywhere on the root view is passed to the
 * session manager.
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
 * Must be hosted by a FragmentActivity, because the view model lookup casts the activity to one.
 */
class CastBarFragment : Fragment(), View.OnClickListener {

    /* ************************************************************** */
    /* ************************************************************** */
    /* ******************************** UI ************************** */
    /* ************************************************************** */
    /* ************************************************************** */
    private lateinit var fragmentView: View

    /**
     * Holds at most one child after each swap. It is assigned in onViewCreated only after the
     * first hideCastBar, so the helpers check isInitialized before touching it.
     */
    private lateinit var baseLayout: FrameLayout
    /**
     * Dropped on every hide, so the next PLAYING state builds a fresh one from the view model's
     * current VideoStatus.
     */
    private var miniPlayerLayout: MiniPlayerLayout? = null
    /**
     * Built once per fragment instance and reused for every non-playing state, even after the bar
     * has been hidden.
     */
    private var castBarLayout: CastBarLayout? = null

    /* ************************************************************** */
    /* ************************************************************** */
    /* ******************************* State ************************ */
    /* ************************************************************** */
    /* ************************************************************** */
    private val viewModel: CastBarFragmentViewModel by lazy {
        // Scoped to the host activity, so the state outlives this fragment's views. It is first
        // resolved when hideCastBar runs from onViewCreated.
        ViewModelProviders.of(activity as FragmentActivity).get(CastBarFragmentViewModel::class.java)
    }

    /* ************************************************************** */
    /* ************************************************************** */
    /* **************************** Listener ************************** */
    /* ************************************************************** */
    /* ************************************************************** */
    private var callback: CastBarVisibilityListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.vzb_cast_bar_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(LOG_TAG, "onViewCreated")

        // Stored before hideCastBar so the root view can be set GONE straight away.
        fragmentView = view

        // Built before any state arrives. On first creation baseLayout is not yet assigned, so
        // hideCastBar below only sets the root view GONE, telling the callback if the view was not
        // GONE already.
        createCastBarLayout()
        hideCastBar()

        baseLayout = view.findViewById(R.id.base_layout)

        // The whole root view is the tap target, not just the views inside it.
        fragmentView.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()

        Logger.d(LOG_TAG, "onStart")
        // Registered again on each start. Once the fragment is started, the LiveData gives the new
        // observer the latest state, which redraws the bar after a stop.
        observeState()
        viewModel.onStart()

        castBarLayout?.onStart()
        miniPlayerLayout?.onStart()
    }

    override fun onStop() {
        super.onStop()

        Logger.d(LOG_TAG, "onStop")
        // Pairs with the registration in onStart so that observers do not pile up across start and
        // stop cycles.
        viewModel.stateLiveData.removeObservers(this)
        // The bar stays hidden while stopped, and the next start rebuilds it from the current
        // state.
        hideCastBar()
        viewModel.onStop()

        castBarLayout?.onStop()
        miniPlayerLayout?.onStop()
    }

    // ************************************************************* //
    // ************************************************************* //
    // **************************** Clicks ************************** //
    // ************************************************************* //
    // ************************************************************* //
    override fun onClick(v: View) {
        Logger.d(LOG_TAG, "onClick")

        // Does nothing when the fragment is detached or the view model has no session manager.
        activity?.let { activity ->
            viewModel.sessionManager?.onCastIconClicked(activity)
        }
    }

    // ************************************************************* //
    // ************************************************************* //
    // ************************* UI State ************************* //
    // ************************************************************* //
    // ************************************************************* //

    private fun observeState() {
        // Bound to the fragment's lifecycle rather than its view's lifecycle.
        viewModel.stateLiveData.observe(this, Observer { newState ->
            if (newState == null) {
                return@Observer
            }
            when (newState) {
                CastBarState.NOT_CONNECTED -> {
                    Logger.d(LOG_TAG, "NOT_CONNECTED")
                    // Every non-playing state follows the same pattern. If its flag is on, the
                    // cast bar is made to exist, swapped in and shown. Otherwise the bar is
                    // hidden, which also empties the container.
                    if (UiConfigManager.getInstance().flowCastBarNotConnectedVisibility) {
                        createCastBarLayout()
                        castBarLayout?.let {
                            addViewToBaseLayout(it)
                        }

                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }

                CastBarState.CONNECTING -> {
                    Logger.d(LOG_TAG, "CONNECTING")
                    if (UiConfigManager.getInstance().flowCastBarConnectingVisibility) {
                        createCastBarLayout()
                        castBarLayout?.let {
                            addViewToBaseLayout(it)
                        }

                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }

                CastBarState.CONNECTED -> {
                    Logger.d(LOG_TAG, "CONNECTED")
                    if (UiConfigManager.getInstance().flowCastBarConnectedVisibility) {
                        createCastBarLayout()
                        castBarLayout?.let {
                            addViewToBaseLayout(it)
                        }

                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }
                CastBarState.PLAYING -> {
                    Logger.d(LOG_TAG, "PLAYING")
                    if (UiConfigManager.getInstance().flowCastBarPlayingVisibility) {
                        // An existing mini player is reused and keeps the VideoStatus it was built
                        // with. If none exists and videoStatus is null, nothing is swapped in and
                        // the container keeps its previous child, while the bar is still shown.
                        viewModel.videoStatus?.let { videoStatus ->
                            createMiniPlayer(videoStatus)
                        }

                        miniPlayerLayout?.let { addViewToBaseLayout(it) }

                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }

                CastBarState.NO_DEVICE_AVAILABLE -> {
                    Logger.d(LOG_TAG, "NO_DEVICE_AVAILABLE")
                    if (UiConfigManager.getInstance().flowCastBarNoDeviceAvailableVisibility) {
                        createCastBarLayout()
                        castBarLayout?.let {
                            addViewToBaseLayout(it)
                        }

                        showCastBar()
                    } else {
                        hideCastBar()
                    }
                }
            }
        })
    }

    private fun addViewToBaseLayout(view: View) {
        if (::baseLayout.isInitialized) {
            Logger.d(LOG_TAG, "addViewToBaseLayout")
            // Clearing first lets the same reused layout be added again, since addView throws for
            // a child that still has a parent.
            baseLayout.removeAllViews()
            baseLayout.addView(view)
        }
    }

    private fun showCastBar() {
        // Make container visible
        Logger.d(LOG_TAG, "showCastBarFragment")
        // Acts only on a real change, so the flag update and onCastBarShown happen once per
        // transition, not on every state update.
        if (::fragmentView.isInitialized && fragmentView.visibility != View.VISIBLE) {
            fragmentView.visibility = View.VISIBLE
            viewModel.isCastBarVisible = true
            callback?.onCastBarShown()
        }
    }

    private fun hideCastBar() {
        // Make container gone
        Logger.d(LOG_TAG, "hideCastBarFragment")
        // Makes the next PLAYING state build a new mini player.
        miniPlayerLayout = null
        if (::baseLayout.isInitialized) {
            baseLayout.removeAllViews()
        }
        // Reset on every hide, whichever state caused it.
        viewModel.lastCastBarState = CastBarState.NO_DEVICE_AVAILABLE

        // Uses the same once-per-transition guard as showCastBar.
        if (::fragmentView.isInitialized && fragmentView.visibility != View.GONE) {
            fragmentView.visibility = View.GONE
            viewModel.isCastBarVisible = false
            callback?.onCastBarHidden()
        }
    }

    private fun createCastBarLayout() {
        // isAdded stops views from being built for a detached fragment.
        if (castBarLayout == null && isAdded) {
            activity?.let {
                castBarLayout = CastBarLayout(it)
            }
        }
    }

    private fun createMiniPlayer(videoStatus: VideoStatus) {
        // videoStatus only takes effect when a new player is built.
        if (miniPlayerLayout == null && isAdded) {
            activity?.let {
                miniPlayerLayout = MiniPlayerLayout(it, videoStatus)
            }
        }
    }

    /**
     * @return true if the mini player bar is visible.
     */
    fun isMiniPlayerVisible(): Boolean {
        // The flag is set for any shown state, so this also returns true when the plain cast bar,
        // not the mini player, is showing.
        return viewModel.isCastBarVisible
    }

    /**
     * @return the height in pixels.
     */
    fun getMiniPlayerHeight(): Int {
        // A fixed dimension, returned whether or not the bar is shown. The fragment must be
        // attached to reach its resources.
        return resources.getDimensionPixelOffset(R.dimen.belsario_castbar_height)
    }

    fun setCallback(callback: CastBarVisibilityListener) {
        // Holds a single listener, and a later call replaces it.
        this.callback = callback
    }

    companion object {
        const val LOG_TAG = "VZBSDK_CastBarFragment"
    }
}
