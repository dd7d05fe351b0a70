/*
 * Inflates a cast bar, reads per-state label styles and an icon scale type from a default style,
 * and redraws its title, subtitle and device icon whenever the cast state or priority device from
 * an activity-scoped view model changes. The constructor sets the activity before init runs, and
 * init works in a fixed order: inflate, bind views, set up the tap handler, initialise the view
 * model, read styles, then observe. The host is expected to forward onStart and onStop so the view
 * model is released on stop and registered again on the next start. Tapping the bar passes the
 * activity to the workflow entry point manager.
 */
package tv.belsario.ui.castbar.view

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.view.LayoutInflater
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModelProviders
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.castbar.viewmodel.CastBarLayoutViewModel
import tv.belsario.ui.castbar.viewmodel.CastBarState
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.Logger

class CastBarLayout : RelativeLayout {

    /**
     * Lazy, so it is first resolved in init after the constructor has assigned activity; the
     * activity must be a FragmentActivity or the cast fails.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this.activity as FragmentActivity).get(CastBarLayoutViewModel::class.java)
    }

    private lateinit var baseView: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleLabelView: TextView
    private lateinit var subtitleLabelView: TextView
    private lateinit var activity: Activity

    /**
     * Each style field holds -1 until applyAttributeSet stores a resource id there, or 0 when the
     * attribute is absent.
     */
    private var notConnectedTitleStyle = -1
    private var notConnectedSubtitleStyle = -1

    private var connectingTitleStyle = -1
    private var connectingSubtitleStyle = -1

    private var connectedTitleStyle = -1
    private var connectedSubtitleStyle = -1

    /**
     * Stays -1 when the scale type attribute is absent, and is passed unchanged to the view
     * model's getScaleType.
     */
    private var scaleTypeIndex = -1

    /**
     * Set by onStop and cleared by onStart, so the view model is initialised again only after a
     * real stop.
     */
    private var stopped = false

    constructor(activity: Activity) : super(activity) {
        this.activity = activity
        init()
    }

    private fun init() {
        Logger.d(LOG_TAG, "init")

        // Attaches the inflated layout to this view, so the findViewById calls below search that
        // layout.
        LayoutInflater.from(context).inflate(R.layout.vzb_cast_bar_layout, this)

        baseView = findViewById(R.id.rl_cast_bar)
        thumbnailView = findViewById(R.id.thumbnail_view)
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)

        baseView.setOnClickListener {
            val epm = BelsarioUi.getWorkflowManager().getEntryPointManager()
            epm.castBar(this.activity)
        }

        // Runs before observeLiveData subscribes to the view model's live data.
        viewModel.init(context)

        applyAttributeSet(context)

        observeLiveData()
    }

    fun applyAttributeSet(context: Context) {
        // With no attribute set and no default style attribute, values come from the given default
        // style, with the theme as fallback.
        val ta = context.obtainStyledAttributes(null, R.styleable.VZBCastBar, 0, R.style.Widget_Belsario_Futura_BelsarioCastBar)
        notConnectedTitleStyle = ta.getResourceId(R.styleable.VZBCastBar_vzb_castBarNotConnectedTitleLabelStyle, 0)
        notConnectedSubtitleStyle = ta.getResourceId(R.styleable.VZBCastBar_vzb_castBarNotConnectedSubtitleLabelStyle, 0)

        connectingTitleStyle = ta.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectingTitleLabelStyle, 0)
        connectingSubtitleStyle = ta.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectingSubtitleLabelStyle, 0)

        connectedTitleStyle = ta.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectedTitleLabelStyle, 0)
        connectedSubtitleStyle = ta.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectedSubtitleLabelStyle, 0)

        scaleTypeIndex = ta.getInt(R.styleable.VZBCastBar_vzb_castBarDeviceIconImageScaleType, -1)

        // Must follow the last read; the typed array cannot be used after recycling.
        ta.recycle()
    }

    private fun observeLiveData() {
        // Throws ClassCastException if the hosting activity is not a LifecycleOwner.
        val owner = context as LifecycleOwner

        // Combines the cast bar state and the priority device into a single stream
        val mediatorLiveData: MediatorLiveData<Pair<CastBarState?, DeviceInstance?>> = MediatorLiveData()
        // Each source pairs its new value with the other source's current value, so a change to
        // either one emits a fresh pair.
        mediatorLiveData.addSource(viewModel.stateLiveData) { castBarState ->
            mediatorLiveData.value = Pair(castBarState, viewModel.priorityDeviceLiveData.value)
        }

        mediatorLiveData.addSource(viewModel.priorityDeviceLiveData) { priorityDevice ->
            mediatorLiveData.value = Pair(viewModel.stateLiveData.value, priorityDevice)
        }

        // A state that arrives before any device, such as (CONNECTED, null), is dropped; once the
        // device arrives, the pair is complete and handleStates runs.
        mediatorLiveData.observe(owner) { (castBarState, priorityDevice) ->
            if (castBarState != null && priorityDevice != null) {
                handleStates(castBarState, priorityDevice)
            }
        }
    }

    /**
     * NOT_CONNECTED shows the priority device from the stream, while CONNECTING and CONNECTED
     * ignore it and show the currently selected device. When a state's visibility flag is false,
     * the view keeps whatever it last showed.
     */
    private fun handleStates(castBarState: CastBarState, deviceInstance: DeviceInstance) {
        when (castBarState) {
            CastBarState.NOT_CONNECTED -> {
                val show = UiConfigManager.getInstance().flowCastBarNotConnectedVisibility
                if (show) {
                    val title = viewModel.getTitle(castBarState, deviceInstance, context)
                    val subTitle = viewModel.getSubTitle(castBarState, deviceInstance, context)
                    updateView(title, subTitle, deviceInstance, notConnectedTitleStyle, notConnectedSubtitleStyle)
                }
            }
            CastBarState.CONNECTING -> {
                val show = UiConfigManager.getInstance().flowCastBarConnectingVisibility
                if (show) {
                    val selectedDevice: DeviceInstance = CurrentDeviceModelFactory.getInstance().selectedDevice
                    val title = viewModel.getTitle(castBarState, selectedDevice, context)
                    val subTitle = viewModel.getSubTitle(castBarState, selectedDevice, context)
                    updateView(title, subTitle, selectedDevice, connectingTitleStyle, connectingSubtitleStyle)
                }
            }
            CastBarState.CONNECTED -> {
                val show = UiConfigManager.getInstance().flowCastBarConnectedVisibility
                if (show) {
                    val selectedDevice: DeviceInstance = CurrentDeviceModelFactory.getInstance().selectedDevice
                    val title = viewModel.getTitle(castBarState, selectedDevice, context)
                    val subTitle = viewModel.getSubTitle(castBarState, selectedDevice, context)
                    updateView(title, subTitle, selectedDevice, connectedTitleStyle, connectedSubtitleStyle)
                }
            }
            else -> {}
        }
    }

    /**
     * Resets each label's text appearance to the given style before it sets the text, so styles
     * from a previous state do not carry over. A style of 0 comes from a missing attribute.
     */
    private fun updateView(title: String, subTitle: String, deviceInstance: DeviceInstance, titleStyle: Int, subTitleStyle: Int) {
        Logger.d(LOG_TAG, "updateView")

        TextViewCompat.setTextAppearance(titleLabelView, titleStyle)
        TextViewCompat.setTextAppearance(subtitleLabelView, subTitleStyle)

        titleLabelView.text = title
        subtitleLabelView.text = subTitle
        thumbnailView.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(deviceInstance))
        thumbnailView.scaleType = viewModel.getScaleType(scaleTypeIndex)
    }

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
        // init() registered the view model once; a start after a stop registers it again
        if (stopped) {
            // Cleared before the view model is initialised, so a repeated onStart without an
            // onStop does not initialise it twice.
            stopped = false
            viewModel.init(context)
        }
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        // Marks the stop so the next onStart initialises the view model again.
        stopped = true
        viewModel.onStop(context)
    }

    companion object {
        private const val LOG_TAG = "VZBSDK_CastBarLayout"
    }
}
