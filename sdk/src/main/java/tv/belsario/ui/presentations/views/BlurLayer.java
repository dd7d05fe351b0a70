// Frosted backdrop under a bottom sheet's content: a translucent wash of its background colour
// whose strength follows how far the sheet is pulled up; refresh() re-reads that position.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class BlurLayer extends View {

    private static final float MIN_ALPHA = 0.6f;

    private final int[] mLocation = new int[2];

    public BlurLayer(Context context) {
        this(context, null);
    }

    public BlurLayer(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurLayer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called as the sheet slides: the higher the layer's top sits on screen, the more opaque the
     * frost, from MIN_ALPHA at the bottom edge of the screen to 1 at its top.
     */
    public void refresh() {
        int screenHeight = getRootView().getHeight();
        if (screenHeight <= 0) {
            return;
        }
        getLocationOnScreen(mLocation);
        float shown = 1f - Math.max(0f, Math.min(1f, (float) mLocation[1] / screenHeight));
        setAlpha(MIN_ALPHA + (1f - MIN_ALPHA) * shown);
    }
}
