/*
 * Builds a vertical card with a titled image above a device status view, with the disconnect
 * button shown. It uses fixed 20 dp padding and no margin between the two children. The public
 * methods forward title, subtitle, image loading, reset and click listeners to the child that owns
 * them.
 */
package tv.belsario.ui.presentations.views.playerV4

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import tv.belsario.R
import tv.belsario.repackaged.TitledImageV4View
import tv.belsario.repackaged.VideoStatusView
import tv.belsario.ui.presentations.views.DeviceStatusView

class UnextendedPlayerCardV4Layout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_unextendedPlayerCardV4Style
) : LinearLayout(context, attrs, defStyleAttr) {

    private var titledImage: TitledImageV4View? = null
    var deviceStatusView: DeviceStatusView? = null
        private set

    init {
        // This padding is hard-coded to 20 dp and is not read from a style attribute.
        setPadding(
            (20 * resources.displayMetrics.density).toInt(),
            (20 * resources.displayMetrics.density).toInt(),
            (20 * resources.displayMetrics.density).toInt(),
            (20 * resources.displayMetrics.density).toInt()
        )
        orientation = VERTICAL

        addChildViews(context, attrs, defStyleAttr)
    }

    private fun addChildViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // The titled image is built with this card's own attrs, so attributes set on the card in
        // XML also reach this child.
        titledImage = TitledImageV4View(context, attrs)
        titledImage!!.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        addView(titledImage)

        // Null attrs plus a dedicated default style attribute let the theme style the status view
        // apart from the card.
        deviceStatusView = DeviceStatusView(
            context, null,
            R.attr.vzb_unextendedPlayerCardDeviceStatusViewStyle
        )
        deviceStatusView!!.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The disconnect button is always shown here, and setOnDisconnectButtonClickListener wires
        // up its clicks.
        deviceStatusView!!.setDisconnectButtonVisible(true)
        addView(deviceStatusView)
    }

    // section: TitledImageV4View
    fun setTitle(title: String?) = titledImage?.setTitle(title)

    fun setSubTitle(subtitle: String?) = titledImage?.setSubTitle(subtitle)

    fun loadImage(url: String?) = titledImage?.loadImage(url)

    /**
     * Unlike the other card, reset is not called during construction and is left to callers.
     */
    fun reset() = titledImage?.reset()

    val videoStatusView: VideoStatusView?
        get() = titledImage?.videoStatusView

    fun setOnExtendButtonClickListener(l: OnClickListener?) {
        titledImage?.setOnExtendButtonClickListener(l)
    }

    /**
     * A null listener is passed on unchanged to the status view.
     */
    fun setOnDisconnectButtonClickListener(l: OnClickListener?) {
        deviceStatusView?.setOnDisconnectionButtonClickListener(l)
    }

    // end section: TitledImageV4View
}
