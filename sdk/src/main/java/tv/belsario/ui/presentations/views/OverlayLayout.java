// Base of the SDK's overlays (dialog, bottom sheet): a full-screen layer that shows a content
// layout and tells its listener when the user dismisses it.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

public abstract class OverlayLayout extends FrameLayout {

    public interface Listener {
        void onOverlayDismissed();
    }

    @Nullable
    private Listener mListener;

    public OverlayLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout as the overlay's content and brings the overlay in.
     */
    public abstract void setContentView(@LayoutRes int layoutResID);

    public abstract void showContentView();

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    @Nullable
    public Listener getListener() {
        return mListener;
    }
}
