// The TV and the phone side by side, as the styleable app install prompt shows them: the TV is a
// StyleableBelsarioTelevisionView showing the app's icon, the phone an image beside it.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class StyleableBelsarioTVBundle extends LinearLayout {

    private final StyleableBelsarioTelevisionView mTelevisionView;
    private final BelsarioImageView mPhoneView;

    public StyleableBelsarioTVBundle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mTelevisionView = new StyleableBelsarioTelevisionView(context);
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
