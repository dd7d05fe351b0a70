// The TV and the phone side by side, as the classic app install prompt shows them: the TV is a
// BelsarioTelevisionView showing the app's icon, the phone an image beside it.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class BelsarioTVBundle extends LinearLayout {

    private final BelsarioTelevisionView mTelevisionView;
    private final BelsarioImageView mPhoneView;

    public BelsarioTVBundle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mTelevisionView = new BelsarioTelevisionView(context);
        addView(mTelevisionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mPhoneView = new BelsarioImageView(context);
        LayoutParams phoneParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        phoneParams.leftMargin = (int) (16 * getResources().getDisplayMetrics().density);
        addView(mPhoneView, phoneParams);
    }

    public void setTelevisionIcon(Drawable icon) {
        mTelevisionView.setTelevisionIcon(icon);
    }

    public void setPhoneIcon(Drawable icon) {
        mPhoneView.setImageDrawable(icon);
    }
}
