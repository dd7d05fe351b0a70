// Image view that keeps its drawable's aspect ratio: when only one side is fixed by its parent,
// the other side follows from the picture's width-to-height ratio.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class AspectRatioImageView extends BelsarioImageView {

    public AspectRatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable drawable = getDrawable();
        if (null == drawable || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        boolean widthFixed = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean heightFixed = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

        // For example a 1600x900 picture in a 320 px wide view gets 180 px of height.
        if (widthFixed && !heightFixed) {
            int width = getMeasuredWidth();
            int height = resolveSize(Math.round(width / ratio), heightMeasureSpec);
            setMeasuredDimension(width, height);
        } else if (heightFixed && !widthFixed) {
            int height = getMeasuredHeight();
            int width = resolveSize(Math.round(height * ratio), widthMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }
}
