package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import tv.belsario.utils.Logger;

/**
 * This subclass of {@link BelsarioImageView} keeps the view square, using the
 * smaller of its two dimensions.
 */
public class SquareImageView extends BelsarioImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Keeps the smaller side, so a measured 300x200 becomes 200x200.
        int smallestDimension = Math.min(getMeasuredWidth(), getMeasuredHeight());
        
        Logger.d("SquareImageView", "[Before] onMeasure measured size W-H " + getMeasuredWidth() + " " + getMeasuredHeight());
        setMeasuredDimension(smallestDimension, smallestDimension);
        Logger.d("SquareImageView", "[After] onMeasure measured size W-H " + getMeasuredWidth() + " " + getMeasuredHeight());

        Logger.d("SquareImageView", "[After] onMeasure size W-H " + getWidth() + " " + getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Logger.d("SquareImageView", "[Before] onLayout measured size W-H " + getMeasuredWidth() + " " + getMeasuredHeight());
        Logger.d("SquareImageView", "[Before] onLayout size W-H " + getWidth() + " " + getHeight());

        // Fixed layout params are set to the smaller current side before the parent layout runs,
        // so later layout passes request a square of that size. Match-parent or wrap-content
        // params stay, so the view can still grow (onMeasure keeps it square).
        int dimension = Math.min(getWidth(), getHeight());
        
        if (getLayoutParams().width >= 0 && getLayoutParams().height >= 0) {
            getLayoutParams().height = dimension;
            getLayoutParams().width = dimension;
        }

        Logger.d("SquareImageView", "[After] onLayout measured size W-H " + getMeasuredWidth() + " " + getMeasuredHeight());
        Logger.d("SquareImageView", "[After] onLayout size W-H " + getWidth() + " " + getHeight());

        super.onLayout(changed, left, top, right, bottom);
    }
}
