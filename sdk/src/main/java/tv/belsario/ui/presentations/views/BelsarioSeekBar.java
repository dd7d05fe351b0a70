// Seek bar of the SDK's player controls: an AppCompatSeekBar whose track and progress can be set
// as plain rounded bars of given heights and colours.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

public class BelsarioSeekBar extends AppCompatSeekBar {

    public BelsarioSeekBar(Context context) {
        super(context);
    }

    public BelsarioSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsarioSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the progress drawable with a track of backgroundHeight px in backgroundColor and a
     * progress bar of progressHeight px in progressColor, both centred vertically.
     */
    public void setSeekBarDrawable(int backgroundHeight, @ColorInt int backgroundColor,
                                   int progressHeight, @ColorInt int progressColor) {
        Drawable background = createBar(backgroundHeight, backgroundColor);
        Drawable progress = new ClipDrawable(createBar(progressHeight, progressColor),
                Gravity.START, ClipDrawable.HORIZONTAL);

        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layers.setLayerGravity(0, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
            layers.setLayerHeight(0, backgroundHeight);
            layers.setLayerGravity(1, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
            layers.setLayerHeight(1, progressHeight);
        }
        setProgressDrawable(layers);
    }

    private static Drawable createBar(int height, @ColorInt int color) {
        GradientDrawable bar = new GradientDrawable();
        bar.setShape(GradientDrawable.RECTANGLE);
        bar.setCornerRadius(height / 2f);
        bar.setColor(color);
        bar.setSize(-1, height);
        return bar;
    }
}
