/*
 * Draws one row of a track selection list: a selection icon, then the track title. Both children
 * are created during construction. Each is themed by a style resolved from this view's attributes.
 * The selected and unselected text colours start from colour resources and can be replaced by
 * styled attributes. setUpItem applies a title and selection state, switching the title colour and
 * showing or hiding the icon.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper

class TrackSelectionListItemView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_trackSelectionListItemViewStyle
) : SpacedLinearLayout(context, attributeSet, defStyleAttr) {

    private lateinit var selectionIconView: BelsarioImageView
    private lateinit var trackTitleView: BelsarioTextView

    /**
     * These initializers sit above the init block, so they run first and act as fallbacks when the
     * styled attributes below are read.
     */
    private var selectedTextColor: Int = ContextCompat.getColor(context, R.color.vzb_track_selected)
    private var unSelectedTextColor: Int = ContextCompat.getColor(context, R.color.vzb_track_unselected)


    init {
        gravity = Gravity.CENTER_VERTICAL
        applyAttributes(attributeSet, defStyleAttr)
    }

    private fun applyAttributes(attributeSet: AttributeSet?, defStyleAttr: Int) {
        // The call order fixes the child order: the icon is added before the title.
        addSelectionIconView(attributeSet, defStyleAttr)
        addTrackTitleView(attributeSet, defStyleAttr)
    }

    private fun addSelectionIconView(attributeSet: AttributeSet?, defStyleAttr: Int) {
        val selectionIconViewStyleId = StyleResHelper.getStyleResource(
            R.styleable.VZBTrackSelectionListItemView_vzb_selectionIconViewStyle, context,
            attributeSet, R.styleable.VZBTrackSelectionListItemView, defStyleAttr
        )
        // The child takes its look from the themed style only, not from this view's XML
        // attributes.
        selectionIconView = BelsarioImageView(ContextThemeWrapper(context, selectionIconViewStyleId), null, 0)
        addView(selectionIconView)
    }

    private fun addTrackTitleView(attributeSet: AttributeSet?, defStyleAttr: Int) {
        val trackTitleViewStyleId = StyleResHelper.getStyleResource(
            R.styleable.VZBTrackSelectionListItemView_vzb_optionsTextViewStyle, context,
            attributeSet, R.styleable.VZBTrackSelectionListItemView, defStyleAttr
        )
        trackTitleView = BelsarioTextView(ContextThemeWrapper(context, trackTitleViewStyleId), null, 0)
        // Reads the same styleable with no default style resource, so only the XML attributes and
        // the theme's style attribute can override the colour defaults.
        val typeArray = context.theme.obtainStyledAttributes(attributeSet, R.styleable.VZBTrackSelectionListItemView, defStyleAttr, 0)

        selectedTextColor = typeArray.getColor(R.styleable.VZBTrackSelectionListItemView_vzb_optionsSelectedTextColor, selectedTextColor)
        unSelectedTextColor = typeArray.getColor(R.styleable.VZBTrackSelectionListItemView_vzb_optionsUnselectedTextColor, unSelectedTextColor)

        typeArray.recycle()

        val trackTitleViewLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Centres the title vertically within the row.
        trackTitleViewLayoutParams.gravity = Gravity.CENTER_VERTICAL
        addView(trackTitleView, trackTitleViewLayoutParams)
    }

    /**
     * Can be called repeatedly to rebind the same row. Each call overwrites the text, the colour
     * and the icon visibility.
     */
    fun setUpItem(title: String, isSelected: Boolean) {
        if (::trackTitleView.isInitialized) {
            trackTitleView.text = title
            trackTitleView.setTextColor(if (isSelected) selectedTextColor else unSelectedTextColor)
        }
        if (::selectionIconView.isInitialized) {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
            // not the row is selected.
            selectionIconView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }
    }
}
