/*
 * Builds the cast bar view: it inflates its layout, loads per-state text styles and an icon scale
 * type from the theme, and forwards taps to the workflow's entry point manager. An activity-scoped
 * CastBarLayoutViewModel supplies two LiveData streams, the connection state and a priority
 * device. A MediatorLiveData merges them into pairs, which are observed against the hosting
 * context's lifecycle. Each complete pair goes through handleStates, which checks a per-state
 * visibility flag in UiConfigManager and then redraws the title, subtitle, thumbnail and scale
 * type. The host must call onStop and onStart so the view model's onStop and init calls stay in
 * step with the activity.
 */
package tv.belsario.ui.castbar.view

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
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

class CastBarLayout constructor(private val activity: Activity) : RelativeLayout(activity){

    companion object{
        private const val LOG_TAG = "VZBSDK_CastBarLayout"
    }

    //viewModel to hold the View related data. Lifecycle-aware component.
    private val viewModel: CastBarLayoutViewModel by lazy {
        // The activity must be a FragmentActivity, or this cast throws on first access, which
        // happens in init(). The view model is shared with anything else that asks the same
        // activity for it.
        ViewModelProviders.of(activity as FragmentActivity).get(CastBarLayoutViewModel::class.java)
    }

    private lateinit var baseView: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleLabelView: TextView
    private lateinit var subtitleLabelView: TextView

    /**
     * The style fields hold -1 only until applyAttributeSet runs, which stores 0 for any attribute
     * the theme leaves unset.
     */
    private var notConnectedTitleStyle : Int = -1
    private var notConnectedSubtitleStyle: Int = -1

    private var connectingTitleStyle: Int = -1
    private var connectingSubtitleStyle: Int = -1

    private var connectedTitleStyle: Int = -1
    private var connectedSubtitleStyle: Int = -1

    /**
     * Stays -1 when the theme gives no scale type, and is passed unchanged to
     * viewModel.getScaleType on every update.
     */
    private var scaleTypeIndex: Int = -1

    /**
     * Set by onStop and cleared by onStart; it is false on the first start.
     */
    private var stopped: Boolean = false


    init {
        init()
    }

    /**
     * Inflation must come before the findViewById lookups, and the styles are loaded before the
     * observers attach so that every redraw uses them.
     */
    private fun init(){
        Logger.d(LOG_TAG,"init")
        //inflate layout
        LayoutInflater.from(context).inflate(R.layout.vzb_cast_bar_layout, this)

        baseView = findViewById(R.id.rl_cast_bar)
        thumbnailView = findViewById(R.id.thumbnail_view)
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)

        baseView.setOnClickListener {
            val epm = BelsarioUi.getWorkflowManager().getEntryPointManager()
            epm.castBar(activity)
        }

        viewModel.init(context)
        applyAttributeSet(context)
        observeLiveData()
    }

    fun applyAttributeSet(context: Context){
        // With a null attribute set and a default attribute of 0, the values come from the theme
        // or from the given default style.
        val attributes = context.obtainStyledAttributes(
            null,
            R.styleable.VZBCastBar,
            0,
            R.style.Widget_Belsario_Futura_BelsarioCastBar)
        notConnectedTitleStyle = attributes.getResourceId(R.styleable.VZBCastBar_vzb_castBarNotConnectedTitleLabelStyle, 0)
        notConnectedSubtitleStyle = attributes.getResourceId(R.styleable.VZBCastBar_vzb_castBarNotConnectedSubtitleLabelStyle, 0)

        connectingTitleStyle = attributes.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectingTitleLabelStyle, 0)
        connectingSubtitleStyle = attributes.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectingSubtitleLabelStyle, 0)

        connectedTitleStyle = attributes.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectedTitleLabelStyle, 0)
        connectedSubtitleStyle = attributes.getResourceId(R.styleable.VZBCastBar_vzb_castBarConnectedSubtitleLabelStyle, 0)

        scaleTypeIndex = attributes.getInt(R.styleable.VZBCastBar_vzb_castBarDeviceIconImageScaleType, -1)

        // Recycled only after every value has been copied out, since the TypedArray cannot be read
        // afterwards.
        attributes.recycle()
    }

    private fun observeLiveData() {
        // Throws if the context is not a LifecycleOwner; the observer is removed when that
        // lifecycle is destroyed.
        val lifecycleOwner = context as LifecycleOwner

        // Merges both streams so that each emission pairs with the latest value of the other. For
        // example, if CONNECTED arrives while no priority device is set, the pair is (CONNECTED,
        // null) and nothing is drawn; when a device arrives, (CONNECTED, device) is delivered and
        // handled.
        val castBarState = MediatorLiveData<Pair<CastBarState?, DeviceInstance?>>()

        castBarState.addSource(viewModel.stateLiveData) {
            val deviceInstance = viewModel.priorityDeviceLiveData.value
            castBarState.value = (Pair(it, deviceInstance))
        }
        castBarState.addSource(viewModel.priorityDeviceLiveData) {
            val state = viewModel.stateLiveData.value
            castBarState.value = (Pair(state, it))
        }
        castBarState.observe(lifecycleOwner, Observer {
            val castBarState = it.first
            val priorityDevice = it.second
            if (castBarState != null && priorityDevice != null) {
                handleStates(castBarState, priorityDevice)
            }
        })
    }

    private fun handleStates(state: CastBarState, deviceInstance: DeviceInstance ){
        // When a visibility flag is disabled, the method returns early and leaves whatever the bar
        // last showed on screen; states other than the three listed are ignored.
        when(state){
            CastBarState.NOT_CONNECTED -> {
                //Only if visibility config is enabled
                if(!UiConfigManager.getInstance().flowCastBarNotConnectedVisibility)
                    return
                //update view
                updateView(viewModel.getTitle(state, deviceInstance, context),
                    viewModel.getSubTitle(state, deviceInstance, context),
                    deviceInstance, notConnectedTitleStyle, notConnectedSubtitleStyle)
            }
            CastBarState.CONNECTING -> {
                //only if visibility config is enabled
                if(!UiConfigManager.getInstance().flowCastBarConnectingVisibility)
                    return
                //get current device
                val currentDevice = CurrentDeviceModelFactory.getCastModelInstance().selectedDevice
                //update view
                updateView(viewModel.getTitle(state, currentDevice, context),
                    viewModel.getSubTitle(state, currentDevice, context),
                    currentDevice, connectingTitleStyle, connectingSubtitleStyle)
            }
            CastBarState.CONNECTED -> {
                //only if visibility config is enabled
                if(!UiConfigManager.getInstance().flowCastBarConnectedVisibility)
                    return
                //get current device
                val currentDevice = CurrentDeviceModelFactory.getCastModelInstance().selectedDevice
                //update view
                updateView(viewModel.getTitle(state, currentDevice, context),
                    viewModel.getSubTitle(state, currentDevice, context),
                    currentDevice, connectedTitleStyle, connectedSubtitleStyle)
            }
            else -> {
                //do nothing
            }
        }
    }

    private fun updateView(title: String,  subTitle: String, deviceInstance: DeviceInstance,
                           titleStyle: Int, subTitleStyle: Int){
        Logger.d(LOG_TAG, "updateView")
        //set style
        TextViewCompat.setTextAppearance(titleLabelView, titleStyle)
        TextViewCompat.setTextAppearance(subtitleLabelView, subTitleStyle)
        //set view fields
        titleLabelView.text = title
        subtitleLabelView.text = subTitle
        thumbnailView.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(deviceInstance))
        thumbnailView.scaleType = viewModel.getScaleType(scaleTypeIndex)
    }

    fun onStart(){
        Logger.d(LOG_TAG,"onStart")
        // init() registered the view model once; a start after a stop registers it again
        if (stopped) {
            stopped = false
            viewModel.init(context)
        }
    }

    fun onStop(){
        Logger.d(LOG_TAG,"onStop")
        // Marks the stop before calling the view model's onStop, so the next onStart calls
        // viewModel.init again.
        stopped = true
        viewModel.onStop(context)
    }
}
