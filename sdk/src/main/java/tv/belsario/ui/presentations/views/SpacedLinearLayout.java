// LinearLayout that leaves a fixed space between its visible children (vzb_childSpacing, 8dp when
// unset), so stacks of views need no margins of their own.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tv.belsario.R;

public class SpacedLinearLayout extends LinearLayout {

    private static final int DEFAULT_SPACING_DP = 8;

    public SpacedLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.VZBSpacedLinearLayout, defStyleAttr, 0);
        int spacing = a.getDimensionPixelSize(R.styleable.VZBSpacedLinearLayout_vzb_childSpacing,
                (int) (DEFAULT_SPACING_DP * getResources().getDisplayMetrics().density));
        a.recycle();

        // A transparent divider of spacing x spacing works in both orientations, and
        // LinearLayout skips it next to GONE children.
        GradientDrawable space = new GradientDrawable();
        space.setColor(Color.TRANSPARENT);
        space.setSize(spacing, spacing);
        setDividerDrawable(space);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }
}
