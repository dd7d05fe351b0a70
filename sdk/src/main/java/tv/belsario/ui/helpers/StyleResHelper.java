// Reads a style reference or a dimension from a view's styleable attributes, taking the XML
// attributes, the default style attribute and the theme into account.
package tv.belsario.ui.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;

public final class StyleResHelper {

    private StyleResHelper() {
    }

    /**
     * @param index     index of the style attribute in styleable
     * @return the style resource set for the attribute, or 0 when it is not set
     */
    @StyleRes
    public static int getStyleResource(@StyleableRes int index, @NonNull Context context,
                                       @Nullable AttributeSet attrs, @NonNull @StyleableRes int[] styleable,
                                       @AttrRes int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0);
        try {
            return typedArray.getResourceId(index, 0);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * @param index        index of the dimension attribute in styleable
     * @param defaultValue pixels returned when the attribute is not set
     */
    public static int getDimensionPixelSize(@StyleableRes int index, @NonNull Context context,
                                            @Nullable AttributeSet attrs, @NonNull @StyleableRes int[] styleable,
                                            @AttrRes int defStyleAttr, int defaultValue) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0);
        try {
            return typedArray.getDimensionPixelSize(index, defaultValue);
        } finally {
            typedArray.recycle();
        }
    }
}
