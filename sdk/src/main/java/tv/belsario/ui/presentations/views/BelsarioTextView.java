// Text view of the SDK's cards: an AppCompatTextView styled by the theme overlay or default style
// it is created with, that can also take its typeface by font family name.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class BelsarioTextView extends AppCompatTextView {

    public BelsarioTextView(Context context) {
        super(context);
    }

    public BelsarioTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsarioTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the typeface from a font family name (for example "sans-serif-medium"), keeping the
     * current style (bold, italic).
     */
    public void setTypeface(@Nullable String fontName) {
        Typeface current = getTypeface();
        int style = (null != current) ? current.getStyle() : Typeface.NORMAL;
        setTypeface(Typeface.create(fontName, style));
    }
}
