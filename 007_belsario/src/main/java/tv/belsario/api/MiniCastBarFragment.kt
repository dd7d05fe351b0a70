/*
 * Shows or hides a mini cast bar whose content comes from LiveData in a view model. onViewCreated
 * gets the view model, hides the bar, builds a mini player and then observes two streams: the
 * controller state and a visibility flag. A CASTING state puts the mini player into the base
 * layout and shows the bar; every other non-null state hides it, which also drops the mini player
 * and clears the base layout. Visibility is held in the root view's visibility, copied into the
 * view model flag, and reported to the callback only when it actually changes.
 */
package tv.belsario.api

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import tv.belsario.R
import tv.belsario.ui.minicontroller.MiniPlayerLayout
import tv.belsario.ui.minicontroller.viewmodel.MiniCastBarViewModel
import tv.belsario.ui.minicontroller.viewmodel.MiniControllerState
import tv.belsario.utils.Logger

class MiniCastBarFragment : Fragment(), View.OnClickListener {

    private lateinit var viewModel: MiniCastBarViewModel
    private lateinit var fragmentView: View
    private lateinit var baseLayout: FrameLayout
    /**
     * Set to null by hideMiniCastBar and rebuilt lazily by createMiniPlayer, so each CASTING state
     * after a hide gets a new instance.
     */
    private var miniPlayerLayout: MiniPlayerLayout? = null
    /**
     * Stays null until setCallback is called; until then, visibility changes are not reported to
     * anyone.
     */
    private var callback: MiniCastBarVisibilityListener? = null

    companion object {
        const val LOG_TAG = "MiniCastBarFragment"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d(LOG_TAG, "onActivityCreated")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.d(LOG_TAG, "onCreateView")
        return inflater.inflate(R.layout.vzb_mini_cast_bar_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(LOG_TAG, "onViewCreated")

        // Retrieve or create view model
        viewModel = ViewModelProvider(
                this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        ).get(MiniCastBarViewModel::class.java)

        fragmentView = view

        // Runs before baseLayout is assigned, so only the root view is set to GONE and the mini
        // player reference is cleared. createMiniPlayer below then builds a new one.
        hideMiniCastBar() // Initial visibility
        baseLayout = view.findViewById(R.id.base_layout)
        fragmentView.setOnClickListener(this)
        createMiniPlayer()

        // Observe state livedata and update fragment view
        viewModel.stateLiveData.observe(viewLifecycleOwner, object : Observer<MiniControllerState?> {
            override fun onChanged(state: MiniControllerState?) {
                when (state) {
                    MiniControllerState.NOT_CONNECTED -> hideMiniCastBar()
                    MiniControllerState.CONNECTED -> hideMiniCastBar()
                    MiniControllerState.CASTING -> {
                        createMiniPlayer()
                        // The mini player is added when the base layout is empty, or when its
                        // first child's tag differs from the root view's tag. childLayout is null
                        // when the layout is empty, but it is only read in the else branch.
                        if (this@MiniCastBarFragment::baseLayout.isInitialized) {
                            val childLayout = baseLayout.getChildAt(0)
                            if (baseLayout.childCount == 0) {
                                Logger.d(LOG_TAG, "addLayoutView view added")
                                baseLayout.addView(miniPlayerLayout)
                            } else {
                                if (childLayout.tag != view.tag) {
                                    Logger.d(LOG_TAG, "addLayoutView view added")
                                    baseLayout.addView(miniPlayerLayout)
                                }
                            }
                        }
                        // Called after the add so the bar becomes visible with its content already
                        // in place.
                        showMiniCastBar()
                    }
                    MiniControllerState.INSTALLABLE_DEVICE_DISCOVERED -> hideMiniCastBar()
                    null -> {}
                }
            }
        })

        // Observe visibility livedata and update fragment view
        viewModel.showMiniCastBarLiveData.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(visible: Boolean?) {
                // A null value hides the bar, the same as false.
                if (visible == true) {
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        Logger.d(LOG_TAG, "onStart")
        viewModel.onStart()
    }

    override fun onStop() {
        super.onStop()
        Logger.d(LOG_TAG, "onStop")
        // Hiding here clears the base layout and drops the mini player while the fragment is
        // stopped. The bar only comes back when an observer receives a new CASTING state or a true
        // visibility value.
        hideMiniCastBar()
        viewModel.onStop()
    }

    override fun onClick(v: View) {
        Logger.d(LOG_TAG, "onClick")
        // If sessionManager is null, the safe call skips the click.
        viewModel.sessionManager?.onCastIconClicked(requireActivity())
    }

    fun showMiniCastBar() {
        Logger.d(LOG_TAG, "showMiniCastBarFragment")
        if (this::fragmentView.isInitialized) {
            // This check makes the flag update and the callback fire only on a real change from
            // hidden to visible.
            if (fragmentView.visibility != View.VISIBLE) {
                fragmentView.visibility = (View.VISIBLE)
                viewModel.isMiniCastBarVisible = true
                callback?.miniCastBarVisible()
            }
        }
    }

    fun hideMiniCastBar() {
        Logger.d(LOG_TAG, "hideMiniCastBarFragment")
        // The mini player is cleared before the initialization checks, so it is dropped even when
        // no views exist yet.
        miniPlayerLayout = null
        if (this::baseLayout.isInitialized) {
            baseLayout.removeAllViews()
        }
        if (this::fragmentView.isInitialized) {
            if (fragmentView.visibility != View.GONE) {
                fragmentView.visibility = (View.GONE)
                viewModel.isMiniCastBarVisible = false
                callback?.miniCastBarHidden()
            }
        }
    }

    fun createMiniPlayer()
    {
        if (miniPlayerLayout == null)
        {
            miniPlayerLayout = MiniPlayerLayout(requireActivity() as Activity, viewLifecycleOwner, this)
        }
    }

    val isMiniPlayerVisible: Boolean
        get() {
            Logger.d(LOG_TAG, "isMiniPlayerVisible = " + fragmentView.visibility)
            // The result comes from the view model flag, not from the view's visibility, which is
            // only logged.
            return viewModel.isMiniCastBarVisible
        }

    val miniPlayerHeight: Int
        get() = resources.getDimensionPixelOffset(R.dimen.BELSARIO_MINI_CASTBAR_height)

    fun setCallback(callback: MiniCastBarVisibilityListener) {
        this.callback = callback
    }

}
