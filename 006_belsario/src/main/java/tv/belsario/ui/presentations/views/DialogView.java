/*
 * An overlay that inflates dialog content over a dimmer layer, fades the whole view in when
 * content is set, and fades it out when the dimmer is tapped. The OverlayLayout listener is told
 * of the dismissal only after the fade-out ends. The view starts fully transparent.
 */
package tv.belsario.ui.presentations.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;

import androidx.annotation.Nullable;

import tv.belsario.R;

public class DialogView extends OverlayLayout {

    final DimmerLayer dimmerLayer;

    public DialogView(Context context) {
        this(context, null);
    }

    public DialogView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.vzb_view_dialog, this);

        dimmerLayer = findViewById(R.id.vzb_dialog_dimmer_layer);
        // Taps outside the content land on the dimmer and close the dialog.
        dimmerLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Initialize states
        dimmerLayer.setAlpha(1);
        // The overlay stays invisible until animateIn fades it in.
        setAlpha(0);
        clipBackground();
    }

    @Override
    public void setContentView(int layoutId) {
        ViewGroup container = findViewById(R.id.vzb_dialog_content_container);
        // Content is inflated into the container and then faded in right away.
        View.inflate(getContext(), layoutId, container);
        showContentView();
    }

    @Override
    public void showContentView() {
        animateIn();
    }

    private void dismiss() {
        animateOut(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is read when the fade ends, so one set during the fade is still
                // notified.
                OverlayLayout.Listener listener = getListener();
                if (null != listener) {
                    listener.onOverlayDismissed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    private void animateIn() {
        // Takes care of both the backdrop and the dialog
        this.animate()
                .setDuration(300)
                .alpha(1)
                .setListener(null)
                .start();
    }

    private void animateOut(Animator.AnimatorListener animatorListener) {
        ViewPropertyAnimator anim = this.animate()
                .setDuration(300)
                .alpha(0);

        // With null, any listener already on the animator stays in place.
        if (null != animatorListener) {
            anim.setListener(animatorListener);
        }

        anim.start();
    }

    /***
     * Clip the dialog content to rounded corners.
     */
    private void clipBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View dialogView = findViewById(R.id.vzb_dialog_content);
            ViewOutlineProvider roundedOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The 25 is raw pixels, not scaled by density; below Lollipop the content is
                    // not clipped at all.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 25);
                }
            };
            dialogView.setOutlineProvider(roundedOutlineProvider);
            dialogView.setClipToOutline(true);
        }
    }
}
