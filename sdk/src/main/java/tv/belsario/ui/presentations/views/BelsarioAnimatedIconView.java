// The SDK's status icon that pulses while work is under way: its colour tells the style (default,
// connected, powering on) and startAnimating/stopAnimating run and end the pulse.
package tv.belsario.ui.presentations.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import tv.belsario.R;

public class BelsarioAnimatedIconView extends AppCompatImageView {

    public enum Style {
        DEFAULT(R.color.vzb_animated_icon_default),
        CONNECTED(R.color.vzb_animated_icon_connected),
        POWER_ON(R.color.vzb_animated_icon_power_on);

        @ColorRes
        final int mColorRes;

        Style(@ColorRes int colorRes) {
            mColorRes = colorRes;
        }
    }

    private static final long PULSE_DURATION_MS = 600;
    private static final float PULSE_MIN_ALPHA = 0.3f;

    private ObjectAnimator mPulse;

    public BelsarioAnimatedIconView(Context context) {
        this(context, null);
    }

    public BelsarioAnimatedIconView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioAnimatedIconView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (null == getDrawable()) {
            setImageResource(R.drawable.vzb_belsario_logo);
        }
        setStyle(Style.DEFAULT);
    }

    public void setStyle(Style style) {
        ImageViewCompat.setImageTintList(this,
                ColorStateList.valueOf(ContextCompat.getColor(getContext(), style.mColorRes)));
    }

    /**
     * Starts pulsing the icon's opacity until stopAnimating; calling it again while pulsing does
     * nothing.
     */
    public void startAnimating() {
        if (null != mPulse && mPulse.isStarted()) {
            return;
        }
        mPulse = ObjectAnimator.ofFloat(this, "alpha", 1f, PULSE_MIN_ALPHA);
        mPulse.setDuration(PULSE_DURATION_MS);
        mPulse.setRepeatMode(ValueAnimator.REVERSE);
        mPulse.setRepeatCount(ValueAnimator.INFINITE);
        mPulse.start();
    }

    public void stopAnimating() {
        if (null != mPulse) {
            mPulse.cancel();
            mPulse = null;
        }
        setAlpha(1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        // An infinite animator would otherwise keep running for a view no longer shown.
        if (null != mPulse) {
            mPulse.cancel();
        }
        super.onDetachedFromWindow();
    }
}
