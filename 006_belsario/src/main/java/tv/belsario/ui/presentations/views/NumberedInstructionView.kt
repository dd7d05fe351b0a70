/*
 * Lays out a number label and an instruction label side by side, centered vertically, each styled
 * through its own theme attribute. The gap between them comes from the numberToInstructionSpace
 * attribute, or from a dimension resource when that is unset. It is applied as the number label's
 * right margin. Callers fill both labels through updateContent.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import tv.belsario.R

class NumberedInstructionView @JvmOverloads constructor (
            context: Context,
            attributeSet: AttributeSet? = null,
            defStyleAttr: Int = R.attr.vzb_overlayNumberedInstructionViewStyle
    ) : LinearLayoutCompat(context, attributeSet, defStyleAttr) {

    private lateinit var numberTextView: BelsarioTextView
    private lateinit var instructionTextView: BelsarioTextView

    companion object {

        const val LOG_TAG = "NumberedInstructionView"

    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // The number view is added first so it sits to the left of the instruction text.
        addNumberedView(attributeSet, defStyleAttr)
        addInstructionTextView(attributeSet)
    }

    private fun addNumberedView(attributeSet: AttributeSet?, defStyleAttr: Int) {
        numberTextView = BelsarioTextView(context, attributeSet, R.attr.vzb_numberedTextViewStyle)
        addView(numberTextView)

        // Get Margins
        val attributes = context.theme.obtainStyledAttributes(attributeSet,
                R.styleable.VZBOverlayNumberedInstructionView, defStyleAttr, 0)
        val  defaultSpace = resources.getDimensionPixelOffset(R.dimen.vzb_number_to_instruction_space)
        val numToDescSpace = attributes.getDimensionPixelOffset(
                R.styleable.VZBOverlayNumberedInstructionView_vzb_numberToInstructionSpace,
                defaultSpace)
        attributes.recycle()

        // addView already gave the number view default LinearLayoutCompat params, so this cast
        // holds and the margin edit applies at the next layout.
        val lp = numberTextView.layoutParams as LinearLayoutCompat.LayoutParams
        lp.rightMargin = numToDescSpace
    }

    private fun addInstructionTextView(attributeSet: AttributeSet?) {
        instructionTextView = BelsarioTextView(context, attributeSet, R.attr.vzb_instructionTextViewStyle)
        addView(instructionTextView)
    }

    /**
     * Both labels are created in init, so this works any time after construction.
     */
    fun updateContent(number: String, instruction: String) {
        numberTextView.text = number
        instructionTextView.text = instruction
    }
}
