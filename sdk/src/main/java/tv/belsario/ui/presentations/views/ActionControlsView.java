// Action row at the bottom of the SDK's overlay cards, holding the confirm button. Layout option 0
// stretches the button across the row, any other value keeps it at its own width, centred.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class ActionControlsView extends LinearLayout {

    private static final int LAYOUT_FULL_WIDTH = 0;

    private final BelsarioButton mConfirmActionButton;

    public ActionControlsView(Context context) {
        this(context, null);
    }

    public ActionControlsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionControlsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mConfirmActionButton = new BelsarioButton(context);
        mConfirmActionButton.setText(android.R.string.ok);
        addView(mConfirmActionButton);
        setLayoutOption(LAYOUT_FULL_WIDTH);
    }

    public BelsarioButton getConfirmActionButton() {
        return mConfirmActionButton;
    }

    public void setLayoutOption(int layoutOption) {
        int width = (LAYOUT_FULL_WIDTH == layoutOption) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        mConfirmActionButton.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }
}
