// Image button of the SDK's cards: an AppCompatImageButton that can be checked (its drawable gets
// the checked state) and that dims when disabled.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

public class BelsarioImageButton extends AppCompatImageButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final float DISABLED_ALPHA = 0.35f;

    private boolean mChecked;

    public BelsarioImageButton(Context context) {
        super(context);
    }

    public BelsarioImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsarioImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Enables or disables the button and fades it to full or dimmed opacity over durationMs
     * (0 applies it at once).
     */
    public void setEnabled(boolean enabled, int durationMs) {
        setEnabled(enabled);
        float alpha = enabled ? 1f : DISABLED_ALPHA;
        animate().cancel();
        if (durationMs > 0) {
            animate().alpha(alpha).setDuration(durationMs).start();
        } else {
            setAlpha(alpha);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
