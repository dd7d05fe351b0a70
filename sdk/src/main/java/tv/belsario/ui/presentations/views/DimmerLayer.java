// Backdrop that dims what lies behind an overlay. Its alpha as inflated (android:alpha, 1 when
// unset) is the most it dims; owners fade it between 0 and that maximum.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class DimmerLayer extends View {

    private final float mAlphaMax;

    public DimmerLayer(Context context) {
        this(context, null);
    }

    public DimmerLayer(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DimmerLayer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAlphaMax = getAlpha();
    }

    public float getAlphaMax() {
        return mAlphaMax;
    }
}
