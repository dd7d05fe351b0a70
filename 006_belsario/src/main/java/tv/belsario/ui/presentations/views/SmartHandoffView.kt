/*
 * Stacks an image header above a device list, top to bottom. Each child's style is resolved from
 * this view's own attributes and its style attribute. Both children are exposed so callers can
 * fill them after construction. The device list hides the phone option, is limited to two and a
 * half visible rows, and is set to intercept its parent's touch events.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.LinearLayoutCompat
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper

class SmartHandoffView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_smartHandoffViewStyle,
    @Suppress("UNUSED_PARAMETER")
    defStyleRes: Int = 0
) : SpacedLinearLayout(context, attrs, defStyleAttr) {

    val imageHeaderStackView: ImageHeaderStackView
    val deviceListView: DeviceListView

    init {
        orientation = VERTICAL

        /*
         * Header view
         */
        val imageHeaderStackViewStyleId = StyleResHelper.getStyleResource(
            R.styleable.VZBSmartHandoffView_vzb_imageHeaderStackViewStyle, context, attrs,
            R.styleable.VZBSmartHandoffView, defStyleAttr
        )
        // The child gets null attributes and no default style attribute, so its look comes only
        // from the style applied through the theme wrapper.
        imageHeaderStackView = ImageHeaderStackView(
            ContextThemeWrapper(context, imageHeaderStackViewStyleId), null, 0
        )
        // Full width, with height sized to the header's content.
        addView(imageHeaderStackView, LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))

        /*
         * Device list view
         */
        val deviceListViewStyleId = StyleResHelper.getStyleResource(
            R.styleable.VZBSmartHandoffView_vzb_deviceListViewStyle, context, attrs,
            R.styleable.VZBSmartHandoffView, defStyleAttr
        )
        deviceListView = DeviceListView(
            ContextThemeWrapper(context, deviceListViewStyleId), null, 0
        )
        deviceListView.setShowPhoneAsOption(false)
        deviceListView.setMaxNumberOfVisibleRow(2.5f)
        deviceListView.interceptParentTouchEvents(true)
        // Added second, so it sits below the header.
        addView(deviceListView, LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))
    }

}
