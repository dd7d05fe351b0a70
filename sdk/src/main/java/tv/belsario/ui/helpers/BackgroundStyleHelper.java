// Gives a view a state-list background (or list selector) that shows the theme's highlight color
// while pressed, focused or selected and nothing otherwise.
package tv.belsario.ui.helpers;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

public final class BackgroundStyleHelper {

    private BackgroundStyleHelper() {
    }

    /**
     * The highlight is android:colorControlHighlight as resolved for the view's attributes, style
     * and theme. A list view gets it as its item selector, any other view as its background.
     */
    public static void applySelectorDrawableStateList(@NonNull View view, @Nullable AttributeSet attrs,
                                                      @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs,
                new int[]{android.R.attr.colorControlHighlight}, defStyleAttr, defStyleRes);
        int highlightColor;
        try {
            highlightColor = typedArray.getColor(0, Color.TRANSPARENT);
        } finally {
            typedArray.recycle();
        }

        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(highlightColor));
        stateList.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(highlightColor));
        stateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(highlightColor));
        stateList.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

        if (view instanceof AbsListView) {
            ((AbsListView) view).setSelector(stateList);
        } else {
            view.setBackground(stateList);
        }
    }
}
