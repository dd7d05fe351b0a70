/*
 * Stacks a title label above a numbered instruction list in a vertical layout. The constructors
 * read one spacing value from the styled attributes, falling back to a dimension resource, and use
 * it as the bottom margin under the title. updateUI then fills both children: the title is a UI
 * config string enriched with the device, and the instruction JSON and the device go to the list
 * view.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.config.source.UiConfigTextEnricher

class GuidedInstructionsView : LinearLayoutCompat {

    private lateinit var titleTextView: BelsarioTextView

    private lateinit var numberedInstructionsView: NumberedInstructionsView

    constructor(context: Context) : this(context, null) {
    }

    /**
     * With no explicit style, the theme's vzb_overlayGuidedInstructionsViewStyle supplies the
     * defaults for this view.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, R.attr.vzb_overlayGuidedInstructionsViewStyle) {
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super (context, attributeSet, defStyleAttr) {
        orientation = VERTICAL

        val attributes = context.theme.obtainStyledAttributes(attributeSet,
            R.styleable.VZBOverlayGuidedInstructionsView, defStyleAttr, 0)

        val titleToNumberedInstructionSpace = attributes.getDimensionPixelOffset(R.styleable.VZBOverlayGuidedInstructionsView_vzb_titleToNumberedInstructionSpace,
            resources.getDimensionPixelOffset(R.dimen.vzb_title_to_numbered_instructions_space))
        attributes.recycle()

        // The title shares this view's attribute set but has its own default style attribute,
        // vzb_overlayTitleLabelStyle.
        titleTextView = BelsarioTextView(context, attributeSet, R.attr.vzb_overlayTitleLabelStyle)
        addView(titleTextView)

        // The cast relies on addView having given the child this layout's own params type.
        // Changing the margin after adding still counts, because no layout pass has run yet.
        val layoutParams = titleTextView.layoutParams as LayoutParams
        layoutParams.bottomMargin = titleToNumberedInstructionSpace

        numberedInstructionsView = NumberedInstructionsView(context, attributeSet)
        addView(numberedInstructionsView)
    }

    fun updateUI(deviceInstance: DeviceInstance?, instructionsObject: JSONObject) {
        titleTextView.text = getTitle(deviceInstance)

        numberedInstructionsView.updateInstructions(instructionsObject = instructionsObject, deviceInstance = deviceInstance)
    }

    private fun getTitle(deviceInstance: DeviceInstance?): String {
        val uiConfigManager = UiConfigManager.getInstance()
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        // A new enricher is built on every call, and the title is read from the config singleton
        // at the time of the call.
        return uiConfigTextEnricher.enrichText(uiConfigManager.cardGuidedAppInstallTitle, deviceInstance)
    }
}
