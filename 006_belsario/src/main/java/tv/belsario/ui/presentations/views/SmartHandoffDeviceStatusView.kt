/*
 * A FrameLayout card that shows a handoff device's connection progress: status text, a button
 * label, a busy indicator and, once playback starts, a campaign image and video title.
 * Construction inflates the layout, caches its child views and reads styled attributes; one of
 * those attributes decides which of two busy indicators showSpinner and hideSpinner drive.
 * setState is the main entry point. It resolves the device, picks strings from the two config
 * managers for the given DeviceState, toggles the indicator, and then applies the text and image
 * visibility. Image loading goes through setImageUrl, whose success callback posts the work that
 * resizes the container to the bitmap's aspect ratio before showing the bitmap.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModel.DeviceState
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * View to show device status
 */
class SmartHandoffDeviceStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_smartHandoffDeviceStatusViewStyle
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * STATUS_PROGRESS_BELSARIO is the default for mStatusProgressStyle and the only value given a
     * name here; any other value makes showSpinner use the plain progress spinner instead of the
     * animated icon.
     */
    companion object {
        const val TAG = "SmartHandoffDeviceStatusView"

        const val STATUS_PROGRESS_BELSARIO = 0

        /**
         * This margin is applied on both the left and the right, and is converted to pixels with
         * the display density before use.
         */
        private const val IMAGE_HORIZONTAL_MARGIN_DP = 16
        /**
         * The image may take at most this share of the view's height; for example, a 1000 px tall
         * view caps the image at 450 px.
         */
        private const val MAX_IMAGE_HEIGHT_FRACTION = 0.45
    }

    /**
     * The fields are nullable, but the casts without "?" in init throw if the layout lacks that
     * id, so those views must exist in the inflated layout.
     */
    private var mConnectionStatus: BelsarioTextView? = null
    private var mVideoTitle: BelsarioTextView? = null
    private var mDeviceInfoView: DeviceInfoView? = null
    private var mAnimatedIconView: BelsarioAnimatedIconView? = null
    private var mProgressSpinner: BelsarioProgressSpinner? = null
    private var mImageSpinner: BelsarioProgressSpinner? = null
    private var mDisconnectButton: BelsarioButton? = null
    private var mImageContainer: FrameLayout? = null
    private var mImageView: HeroImageView? = null

    /**
     * This value is read from the vzb_statusProgressStyle attribute and stays 0
     * (STATUS_PROGRESS_BELSARIO) when the attribute is absent.
     */
    private var mStatusProgressStyle = 0

    /**
     * Property initializers and init blocks run in declaration order, so the fields above are
     * already null-initialized and are not reset after init assigns them.
     */
    init {
        init(context, attrs, defStyleAttr, 0)
    }

    /**
     * inflate with a root attaches the layout's views to this FrameLayout, which is why
     * findViewById can find them on this view immediately afterwards.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        LayoutInflater.from(context).inflate(R.layout.vzb_view_smart_handoff_device_status, this)
        mConnectionStatus = findViewById<View>(R.id.devicestatus_connection_status) as BelsarioTextView
        mVideoTitle = findViewById<View>(R.id.devicestatus_video_title) as BelsarioTextView
        mDeviceInfoView = findViewById<View>(R.id.devicestatus_device_info) as DeviceInfoView
        mAnimatedIconView = findViewById<View>(R.id.devicestatus_spinner) as BelsarioAnimatedIconView?
        mProgressSpinner = findViewById<View>(R.id.devicestatus_progress_spinner) as BelsarioProgressSpinner?
        mDisconnectButton = findViewById<View>(R.id.devicestatus_disconnect_button) as BelsarioButton
        mImageContainer = findViewById<View>(R.id.devicestatus_image_container) as FrameLayout
        mImageView = findViewById<View>(R.id.devicestatus_image_view) as HeroImageView?
        mImageSpinner = findViewById<View>(R.id.devicestatus_image_spinner) as BelsarioProgressSpinner
        // This placeholder label shows until setState replaces it with configured text.
        mDisconnectButton?.setText("Disconnect")

        // Read style attributes
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes)

        // In the layout editor preview, fixed labels stand in for config-driven text, and init
        // ends here.
        if (isInEditMode) {
            mConnectionStatus?.setText("Connected To")
            mDisconnectButton?.setText("Disconnect")
            return
        }
    }

    /**
     * The attribute values are resolved from the XML attrs first, then the style given by
     * defStyleAttr from the theme, then defStyleRes, which is always 0 from init.
     */
    private fun applyAttributeSet(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        val resolverTheme = context.theme
        val attributes = resolverTheme.obtainStyledAttributes(
            attrs, R.styleable.VZBSmartHandoffDeviceStatusView, defStyleAttr, defStyleRes
        )
        // indexCount covers only attributes that actually have a value, so unset attributes leave
        // the existing defaults untouched.
        val N = attributes.indexCount
        for (i in 0 until N) {
            val attr = attributes.getIndex(i)
            if (R.styleable.VZBSmartHandoffDeviceStatusView_vzb_statusLabelStyle == attr) {
                // Status label text appearance
                val ta = attributes.getResourceId(attr, -1)
                if (-1 != ta) {
                    @Suppress("DEPRECATION")
                    mConnectionStatus?.setTextAppearance(context, ta)
                }
            } else if (R.styleable.VZBSmartHandoffDeviceStatusView_vzb_statusProgressStyle == attr) {
                //Progress spinner style
                mStatusProgressStyle = attributes.getInt(
                    R.styleable.VZBSmartHandoffDeviceStatusView_vzb_statusProgressStyle,
                    STATUS_PROGRESS_BELSARIO
                )
            }
        }
        // The TypedArray must be recycled after reading, and it cannot be read once recycled.
        attributes.recycle()
    }

    /**
     * A null device is ignored, so the device info view keeps showing whatever it showed before.
     */
    fun setDevice(device: DeviceInstance?) {
        device?.let {
            mDeviceInfoView?.setDevice(it)
        }
    }

    fun setState(deviceState: DeviceState, deviceInstance: DeviceInstance?) {
        Logger.d(TAG, "Setting device state: $deviceState")
        // These defaults stay in effect for any branch that does not override them. For example,
        // PHONE_CONNECTED changes only the status, so the button keeps the cancel text.
        var status: String = UiConfigManager.getInstance().cardDeviceStatusConnectingText
        var ctaTxt: String = UiConfigManager.getInstance().cardDeviceStatusCancelButtonText
        var imageUrl: String? = null

        // An explicit device wins over the handoff model's selected device; "as?" yields null for
        // any other device type, which disables the handoff-specific launching text, the image and
        // the title.
        val device: SmartHandoffDeviceInstance? =
            (deviceInstance ?: CurrentDeviceModelFactory.getHandoffModelInstance().selectedDevice) as? SmartHandoffDeviceInstance

        when (deviceState) {
            // The two not-connected states change only the status text and leave the busy
            // indicator as the previous state left it.
            DeviceState.PHONE_CONNECTED -> {
                status = UiConfigManager.getInstance().cardDeviceStatusNotConnectedText
            }
            DeviceState.DISCONNECTED -> {
                status = UiConfigManager.getInstance().cardDeviceStatusNotConnectedText
            }
            DeviceState.SCREEN_SELECTED -> {
                status = UiConfigManager.getInstance().cardDeviceStatusSelectedText
                showSpinner()
            }
            DeviceState.SCREEN_POWER_ON_STARTED -> {
                status = UiConfigManager.getInstance().cardDeviceStatusPoweringOnText
                showSpinner()
            }
            DeviceState.SCREEN_PAIRING_STARTED -> {
                status = UiConfigManager.getInstance().cardDeviceStatusPairingText
                showSpinner()
            }
            DeviceState.SCREEN_INSTALL_STARTED -> {
                status = UiConfigManager.getInstance().cardDeviceStatusInstallingText
                showSpinner()
            }
            DeviceState.SCREEN_APP_LAUNCH_STARTED -> {
                status = UiConfigManager.getInstance().cardLDeviceStatusLaunchingText
                // Handoff devices get the launching text from the handoff config instead of the
                // general card text.
                if (device?.isHandoffDevice == true) {
                    status = SmartHandoffConfigManager.getInstance().deviceStatusLaunchingText
                }
                showSpinner()
            }
            DeviceState.SCREEN_LAUNCHED -> {
                status = SmartHandoffConfigManager.getInstance().deviceStatusLaunchedText
                ctaTxt = UiConfigManager.getInstance().cardDeviceStatusCompleteButtonText
                hideSpinner()
            }
            DeviceState.SCREEN_CONNECTION_STARTED -> {
                status = UiConfigManager.getInstance().cardDeviceStatusConnectingText
                showSpinner()
            }
            DeviceState.SCREEN_CONNECTED -> {
                status = UiConfigManager.getInstance().cardDeviceStatusConnectedText
                ctaTxt = UiConfigManager.getInstance().cardDeviceStatusDisconnectButtonText
                hideSpinner()
            }
            DeviceState.SCREEN_DEEPLINK_COMPLETED -> {
                status = SmartHandoffConfigManager.getInstance().deviceStatusNowPlayingText
                ctaTxt = UiConfigManager.getInstance().cardDeviceStatusCompleteButtonText
                // This is the only state that sets imageUrl, so every other state hides the image
                // area below.
                imageUrl = device?.let {
                    SmartHandoffConfigManager.getInstance()
                        .getCampaignVideoImageUrl(it.campaignConfig)
                }
                hideSpinner()
                // Mark connection status with higher weight
                mConnectionStatus?.let {
                    val label = it
                    label.setTypeface(label.typeface, android.graphics.Typeface.BOLD)
                }
                // Display video title
                device?.let {
                    val videoTitle =
                        SmartHandoffConfigManager.getInstance().getCampaignVideoTitle(it.campaignConfig)
                    // The title is shown only when it is non-empty; otherwise its visibility stays
                    // as it was.
                    if (videoTitle?.isNotEmpty() == true) {
                        mVideoTitle?.visibility = VISIBLE
                        mVideoTitle?.text = videoTitle
                    }
                }
            }
            else -> {
                status = UiConfigManager.getInstance().cardDeviceStatusConnectingText
                ctaTxt = UiConfigManager.getInstance().cardDeviceStatusCancelButtonText
                showSpinner()
            }
        }
        // Both texts are applied once after the when, so each branch only has to pick the strings.
        mConnectionStatus?.setText(status)
        mDisconnectButton?.setText(ctaTxt)

        // Handle image loading
        imageUrl?.let {
            if (it.isNotEmpty()) {
                mImageContainer?.visibility = VISIBLE
                mImageView?.visibility = VISIBLE
                mImageSpinner?.visibility = VISIBLE
                mImageSpinner?.setIndeterminate(true)
                setImageUrl(it)
            } else {
                mImageContainer?.visibility = GONE
                mImageView?.visibility = GONE
                mImageSpinner?.visibility = GONE
            }
        } ?: run {
            mImageContainer?.visibility = GONE
            mImageView?.visibility = GONE
            mImageSpinner?.visibility = GONE
        }
    }

    /**
     * Set the image URL to load
     * @param url URL of the image to load
     */
    fun setImageUrl(url: String?) {
        // A successful load may still deliver a null bitmap, and that case only hides the loading
        // spinner.
        mImageView?.setImageUrl(url, object : ICommandCallback<Bitmap> {
            override fun onSuccess(result: Bitmap?) {
                result?.let { bitmap ->
                    post {
                        updateImageContainerConstraints(bitmap)
                        mImageView?.setImageBitmap(bitmap)
                        mImageSpinner?.visibility = GONE
                    }
                } ?: run {
                    mImageSpinner?.visibility = GONE
                }
            }

            // On failure the container stays visible but empty, and only the spinner is hidden.
            override fun onFailure(error: BelsarioError?) {
                mImageSpinner?.visibility = GONE
            }
        })
    }

    /**
     * Update the image container's width and height based on the bitmap dimensions
     * to maintain the original aspect ratio, capping height so it doesn't overflow
     */
    fun updateImageContainerConstraints(bitmap: Bitmap) {
        // Without a container there is nothing to size.
        val container = mImageContainer ?: return

        val viewWidth = width
        val viewHeight = height
        // Example: density 2 gives a 32 px margin, so a 1080 px wide view yields a container width
        // of 1016. A 1920x1080 bitmap gives aspectRatio 0.5625 and a height of 571.
        val horizontalMarginPx = (IMAGE_HORIZONTAL_MARGIN_DP * resources.displayMetrics.density).toInt()
        var containerWidth = viewWidth - (horizontalMarginPx * 2)
        val aspectRatio = bitmap.height.toFloat() / bitmap.width
        var containerHeight = (containerWidth * aspectRatio).toInt()

        Logger.d(TAG, "updateImageContainerConstraints: bitmap=${bitmap.width}x${bitmap.height} aspectRatio=$aspectRatio viewWidth=$viewWidth viewHeight=$viewHeight marginPx=$horizontalMarginPx initial containerSize=${containerWidth}x${containerHeight}")

        // Cap the height to a fraction of the view height to prevent overflow
        if (viewHeight > 0) {
            val maxImageHeight = (viewHeight * MAX_IMAGE_HEIGHT_FRACTION).toInt()
            if (containerHeight > maxImageHeight) {
                Logger.d(TAG, "updateImageContainerConstraints: capping height from $containerHeight to $maxImageHeight (viewHeight=$viewHeight)")
                containerHeight = maxImageHeight
                containerWidth = (containerHeight / aspectRatio).toInt()
            }
        }

        // The existing params object is mutated and reassigned; requestLayout then schedules the
        // layout pass that applies the new size.
        container.layoutParams = container.layoutParams.apply {
            width = containerWidth
            height = containerHeight
        }
        container.requestLayout()

        Logger.d(TAG, "updateImageContainerConstraints: final containerSize=${containerWidth}x${containerHeight}")
    }

    /**
     * The listener goes straight to the button, and null removes any earlier listener.
     */
    fun setOnDisconnectionButtonClickListener(listener: OnClickListener?) {
        mDisconnectButton?.setOnClickListener(listener)
    }

    /**
     * The visibility checks make repeated calls harmless: the animation starts only when the icon
     * becomes visible, and only the style-specific indicator is shown while the other is hidden.
     */
    private fun showSpinner() {
        //Show spinner
        if (mStatusProgressStyle == STATUS_PROGRESS_BELSARIO) {
            mProgressSpinner?.visibility = GONE
            if (mAnimatedIconView?.visibility != VISIBLE) {
                mAnimatedIconView?.visibility = VISIBLE
                mAnimatedIconView?.startAnimating()
            }
        } else {
            if (mAnimatedIconView != null) {
                mAnimatedIconView?.visibility = GONE
            }
            if (mProgressSpinner?.visibility != VISIBLE) {
                mProgressSpinner?.visibility = VISIBLE
                mProgressSpinner?.setIndeterminate(true)
            }
        }
    }

    /**
     * Both indicators are hidden whatever the style is. stopAnimating runs only when the icon was
     * not already GONE, which pairs it with the startAnimating call in showSpinner.
     */
    private fun hideSpinner() {
        if (mAnimatedIconView != null && mAnimatedIconView?.visibility != GONE) {
            mAnimatedIconView?.visibility = GONE
            mAnimatedIconView?.stopAnimating()
        }
        if (mProgressSpinner != null && mProgressSpinner?.visibility != GONE) {
            mProgressSpinner?.visibility = GONE
        }
    }
}
