/*
 * Builds a vertical card with a titled image view on top and a device status view below it, padded
 * 20dp on every side. The init block sets padding and orientation and then creates both children,
 * so the image view is added first and sits above the status view. The public methods forward to
 * one of the two children through safe calls, so nothing happens if that child is null.
 */
package tv.belsario.ui.presentations.views.playerV4

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import tv.belsario.R
import tv.belsario.ui.presentations.views.DeviceStatusView
import tv.belsario.ui.presentations.views.VideoStatusView

/**
 * Belsario Unextended Player Card Layout for V4
 */
class UnextendedPlayerCardV4Layout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.vzb_unextendedPlayerCardV4Style)
    : LinearLayout(context, attrs, defStyleAttr) {

    private var titledImageView: TitledImageViewV4? = null
    var deviceStatusView: DeviceStatusView? = null
        /**
         * The setter is private, so only this class assigns it, while callers can read it to reach
         * the status view directly.
         */
        private set

    init {
        // Pad the view
        val density = resources.displayMetrics.density
        // The value is converted from dp to pixels and truncated: density 2.0 gives 40px, and
        // density 2.625 gives 52.5, which becomes 52.
        val padding = (20 * density).toInt() // 20dp
        setPadding(padding, padding, padding, padding)
        orientation = LinearLayout.VERTICAL

        // Create the child views
        createViews(context, attrs, defStyleAttr)
    }

    /**
     * The card's XML attrs go to the titled image view only; the status view gets null attrs, so
     * its look comes from its own style attribute.
     */
    private fun createViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {

        // Create the titled image card
        titledImageView = TitledImageViewV4(context, attrs)
        titledImageView?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        addView(titledImageView)

        // Create the device status view
        deviceStatusView = DeviceStatusView(context, null, R.attr.vzb_unextendedPlayerCardDeviceStatusViewStyle)
        deviceStatusView?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        // The status view is told to show its audio controller.
        deviceStatusView?.showAudioController(true)
        addView(deviceStatusView)
    }

    ///////////////////////////////
    // Title - Subtitle
    ///////////////////////////////

    fun setTitle(text: String?) = titledImageView?.setTitle(text)

    fun setSubTitle(text: String?) = titledImageView?.setSubTitle(text)

    fun loadImageURL(url: String?) = titledImageView?.loadImageURL(url)

    ///////////////////////////////
    // Extend button methods
    ///////////////////////////////

    fun hideExtendButton() = titledImageView?.hideExtendButton()

    fun setOnExtendButtonClickListener(listener: View.OnClickListener?) {
        titledImageView?.setOnExtendButtonClickListener(listener)
    }

    fun setOnDisconnectButtonClickListener(listener: View.OnClickListener?) {
        deviceStatusView?.setOnDisconnectionButtonClickListener(listener)
    }

    fun getVideoStatusView(): VideoStatusView? {
        return titledImageView?.videoStatusView
    }
}
