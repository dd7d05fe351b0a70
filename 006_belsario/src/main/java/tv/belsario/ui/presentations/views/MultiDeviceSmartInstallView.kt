/*
 * Builds a vertical layout with a header stack view above a device list view. Each child is
 * created inside a ContextThemeWrapper that uses a style resource read from this view's own
 * styleable attributes. The init block adds the header first and the list second, which fixes
 * their on-screen order. Both children are exposed as nullable public properties that construction
 * assigns.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.LinearLayoutCompat
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper

/**
 * View showing a header stack above a list of devices.
 *
 * Style : Attribute
 * R.attr.vzb_multiDeviceSmartInstallViewStyle
 */
class MultiDeviceSmartInstallView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.vzb_multiDeviceSmartInstallViewStyle
) : SpacedLinearLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned by addHeaderStackView during init, so it is non-null after construction unless a
     * caller reassigns it.
     */
    var headerStackView: HeaderStackView? = null

    var deviceListView: DeviceListView? = null

    init {
        orientation = VERTICAL

        // The header is added before the list, so it sits above it in this vertical layout.
        addHeaderStackView(attrs, defStyleAttr)

        addDeviceListView(attrs, defStyleAttr)
    }

    private fun addHeaderStackView(attrs: AttributeSet?, defStyleAttr: Int) {
        // Get Header Style.
        val headerStackViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBMultiDeviceSmartInstallView_vzb_headerStackViewStyle,
            context, attrs, R.styleable.VZBMultiDeviceSmartInstallView, defStyleAttr
        )
        // The style read above reaches the child only through the wrapped context, since null
        // attrs and 0 defStyleAttr are passed.
        headerStackView = HeaderStackView(ContextThemeWrapper(context, headerStackViewStyle), null, 0)
        headerStackView?.setLayoutOption(1)

        addView(headerStackView, LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))
    }

    private fun addDeviceListView(attrs: AttributeSet?, defStyleAttr: Int) {
        // Get Device List Style.
        val deviceListViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBMultiDeviceSmartInstallView_vzb_deviceListViewStyle,
            context, attrs, R.styleable.VZBMultiDeviceSmartInstallView, defStyleAttr
        )
        // The list options below are set before the view is attached by addView.
        deviceListView = DeviceListView(ContextThemeWrapper(context, deviceListViewStyle), null, 0)
        deviceListView?.setShowPhoneAsOption(false)
        deviceListView?.setMaxNumberOfVisibleRow(6.5f)
        deviceListView?.interceptParentTouchEvents(true)

        addView(deviceListView, LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))
    }
}
