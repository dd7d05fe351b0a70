// Loading indicator of the SDK's cards: a container that shows a spinning progress ring centred in
// its area while content loads; hide it once the content is there.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class BelsarioLoadingSpinner extends FrameLayout {

    private static final int SPINNER_SIZE_DP = 48;

    public BelsarioLoadingSpinner(Context context) {
        this(context, null);
    }

    public BelsarioLoadingSpinner(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioLoadingSpinner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        BelsarioProgressSpinner spinner = new BelsarioProgressSpinner(context);
        spinner.setIndeterminate(true);
        int size = (int) (SPINNER_SIZE_DP * getResources().getDisplayMetrics().density);
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER));
    }
}
