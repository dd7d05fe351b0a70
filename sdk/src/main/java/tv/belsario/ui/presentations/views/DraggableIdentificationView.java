// Drag handle drawn at the top of a bottom sheet: a short rounded bar, centred, that fades out
// once the sheet reaches the top of the screen and can be dragged no further up; refresh()
// re-reads the sheet's position.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class DraggableIdentificationView extends View {

    private static final int HANDLE_WIDTH_DP = 36;
    private static final int HANDLE_HEIGHT_DP = 4;
    private static final int HANDLE_COLOR = Color.parseColor("#9E9E9E");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mHandle = new RectF();
    private final int[] mLocation = new int[2];
    private final float mDensity;

    public DraggableIdentificationView(Context context) {
        this(context, null);
    }

    public DraggableIdentificationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableIdentificationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setColor(HANDLE_COLOR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) (HANDLE_HEIGHT_DP * 4 * mDensity);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = HANDLE_WIDTH_DP * mDensity;
        float height = HANDLE_HEIGHT_DP * mDensity;
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        mHandle.set(left, top, left + width, top + height);
        canvas.drawRoundRect(mHandle, height / 2f, height / 2f, mPaint);
    }

    /**
     * Called as the sheet slides: shows the handle while the sheet's top is below the top of the
     * screen, hides it once the sheet covers the whole screen.
     */
    public void refresh() {
        getLocationOnScreen(mLocation);
        setAlpha(mLocation[1] > 0 ? 1f : 0f);
    }
}
