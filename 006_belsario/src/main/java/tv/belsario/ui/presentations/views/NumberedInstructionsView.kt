/*
 * Builds a vertical stack of numbered instruction rows from a JSON object whose keys are step
 * numbers written as strings ("1", "2", …). The gap between rows is read once from the style
 * attributes during construction. updateInstructions then walks the keys upward from the start
 * key. When a device is given, it passes each step's text through the enricher. It adds one
 * NumberedInstructionView per step and gives every row except step "1" a top margin.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.source.UiConfigTextEnricher

class NumberedInstructionsView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_overlayNumberedInstructionsViewStyle
) : LinearLayoutCompat(context, attributeSet, defStyleAttr) {

    /**
     * Pixel gap placed above every step after the first. The styled attribute sets it, and the
     * dimen resource is the fallback.
     */
    private var spaceBetweenInstructions: Int = 0
    /**
     * Created on first use, so it is only built when a step is enriched for a non-null device.
     */
    private val uiConfigTextEnricher by lazy {
        UiConfigTextEnricher(this.context)
    }

    init {
        this.orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL

        val typedArray = context.theme.obtainStyledAttributes(
            attributeSet, R.styleable.VZBOverlayNumberedInstructionsView, defStyleAttr, 0
        )

        spaceBetweenInstructions = typedArray.getDimensionPixelOffset(
            R.styleable.VZBOverlayNumberedInstructionsView_vzb_spacingBetweenInstructions,
            resources.getDimensionPixelOffset(R.dimen.vzb_spacing_between_instructions)
        )
        // The typed array must be recycled once the values are copied out, because it is not read
        // again.
        typedArray.recycle()
    }

    /**
     * Recurses once per step and stops at the first key that is missing or has empty text, since
     * optString yields an empty string for absent keys. For example, {"1":"a","2":"b","4":"d"}
     * starting at 1 adds steps 1 and 2, then stops at "3", so step 4 is never shown.
     */
    fun updateInstructions(


        key: Int = 1, instructionsObject: JSONObject, deviceInstance: DeviceInstance?


    ) {
        val insKey = key.toString()
        val instruction = instructionsObject.optString(insKey)
        if (instruction.isNotEmpty()) {
            var stepText = instruction
            if (deviceInstance != null) {
                stepText = uiConfigTextEnricher.enrichText(instruction, deviceInstance)
            }
            // The margin flag depends on the key text. Starting at key 2 would therefore give the
            // first added row a top margin too.
            addInstructionView(
                key.toString(),
                stepText,
                key.toString() != "1"
            )
            updateInstructions(key + 1, instructionsObject, deviceInstance)
        }
    }

    /**
     * Helper method for adding an instruction step
     * @param instructionNumber Step number for the instructions
     * @param instruction Instruction text
     * @param shouldAddMargin Boolean to check if there is to be margin at the top or not
     */
    private fun addInstructionView(
        instructionNumber: String,
        instruction: String,
        shouldAddMargin: Boolean
    ) {
        val instructionView = NumberedInstructionView(context)
        // The view must be added before the margin is set, because addView assigns the parent's
        // default LinearLayoutCompat params that the cast below relies on.
        addView(instructionView)

        if (shouldAddMargin) {
            (instructionView.layoutParams as LinearLayoutCompat.LayoutParams).topMargin = spaceBetweenInstructions
        }
        instructionView.updateContent(instructionNumber, instruction)
    }

    companion object {
        const val LOG_TAG = "NumberedInstructionsView"
    }
}
