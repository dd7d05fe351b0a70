/*
 * Builds a player footer whose title and subtitle text views are created in code, each only when
 * the theme or XML attributes name a style for it, and pins them to the top-start of this layout
 * with constraints. Construction inflates the footer layout first, then adds the text views, then
 * collapses the subtitle. setTitle and setSubTitle write to whichever views exist and ignore
 * missing ones. setSubTitle grows or collapses the subtitle's height depending on whether the text
 * is empty, and setDevice hands a device's controller to the audio seek bar field and shows it.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

public class FooterPlayerLayout extends ConstraintLayout {
    private static final String LOG_TAG = "FooterPlayerLayout";

    private BelsarioTextView mTitle;

    private BelsarioTextView mSubtitle;

    private AudioControlSeekBar mAudioControlSeekBar;

    public FooterPlayerLayout(Context context) {
        this(context, null);
    }

    public FooterPlayerLayout(Context context, AttributeSet attrs) {
        // The two-argument constructor is the one used by XML inflation; it falls back to the
        // theme's vzb_footerPlayerLayoutStyle attribute for defaults.
        this(context, attrs, R.attr.vzb_footerPlayerLayoutStyle);
    }

    public FooterPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated children are attached to this view before applyAttributeSet clones the
        // constraints, so the ConstraintSet covers them too.
        inflater.inflate(R.layout.vzb_layout_footer_player, this);

        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        // Subtitle stays collapsed until a non-empty subtitle is set
        if(null != mSubtitle) {
            mSubtitle.getLayoutParams().height = 0;
        }
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attrs, R.styleable.VZBFooterPlayerLayout, defStyleAttr, defStyleRes);

        // -1 is the fallback when the attribute is missing, and it skips creating that text view,
        // so mTitle or mSubtitle then stays null.
        int titleTextViewStyleRes = a.getResourceId(R.styleable.VZBFooterPlayerLayout_vzb_titleTextViewStyle, -1);
        int subtitleTextViewStyleRes = a.getResourceId(R.styleable.VZBFooterPlayerLayout_vzb_subTitleTextViewStyle, -1);

        Logger.d(LOG_TAG, "applyAttributeSet titleStyle " + titleTextViewStyleRes + " subtitleStyle " + subtitleTextViewStyleRes);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);

        // Add title
        if(-1 != titleTextViewStyleRes) {
            // The style is applied through a ContextThemeWrapper rather than a defStyle argument,
            // so the text view reads its attributes from that theme overlay.
            mTitle = new BelsarioTextView(new ContextThemeWrapper(context, titleTextViewStyleRes), null, 0);
            mTitle.setId(R.id.vzb_footer_player_layout_title);
            mTitle.setEllipsize(TextUtils.TruncateAt.END);

            // In ConstraintLayout a width of 0 means match-constraint, so the constraints set the
            // width rather than the text.
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            mTitle.setLayoutParams(lp);

            addView(mTitle);

            // The set is cloned again after addView so that it includes the new child before its
            // top and start are pinned to the parent; applyTo then writes the constraints back to
            // this layout.
            constraintSet.clone(this);
            constraintSet.connect(mTitle.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 0);
            constraintSet.connect(mTitle.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
            constraintSet.applyTo(this);

            Logger.d(LOG_TAG, "Added title textview");
        }

        // Add subtitle
        if(-1 != subtitleTextViewStyleRes) {
            mSubtitle = new BelsarioTextView(new ContextThemeWrapper(context, subtitleTextViewStyleRes), null, 0);
            mSubtitle.setId(R.id.vzb_footer_player_layout_subtitle);
            mSubtitle.setEllipsize(TextUtils.TruncateAt.END);

            LayoutParams lp2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            mSubtitle.setLayoutParams(lp2);

            addView(mSubtitle);

            constraintSet.clone(this);
            // The subtitle is placed directly below the title, or at the top when there is no title.
            if(null != mTitle) {
                constraintSet.connect(mSubtitle.getId(), ConstraintSet.TOP, mTitle.getId(), ConstraintSet.BOTTOM, 0);
            }
            else {
                constraintSet.connect(mSubtitle.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 0);
            }
            constraintSet.connect(mSubtitle.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
            constraintSet.applyTo(this);

            Logger.d(LOG_TAG, "Added subtitle textview");
        }

        a.recycle();
    }

    public void setTitle(String title) {
        if(null != mTitle) {
            mTitle.setText(title);
        }
    }

    public void setSubTitle(String subTitle) {
        if(null != mSubtitle) {
            // Null and "" both collapse the view by zeroing its height, but the old text and
            // visibility are kept: "Live" followed by "" leaves "Live" set but zero-height.
            if(null == subTitle || subTitle.isEmpty()) {
                mSubtitle.getLayoutParams().height = 0;
            }
            else {
                // Visibility is forced to VISIBLE in case something else hid the view.
                mSubtitle.setVisibility(VISIBLE);
                mSubtitle.setText(subTitle);
                mSubtitle.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            }
            // The layout params were changed in place, so a new layout pass is needed for the
            // height change to show.
            mSubtitle.requestLayout();
        }
    }

    public void setDevice(DeviceInstance deviceInstance) {
        // Nothing happens for a null device or while the seek bar field is unset; the seek bar is
        // shown only once it has a controller.
        if(null != deviceInstance && null != mAudioControlSeekBar) {
            mAudioControlSeekBar.setDeviceController(deviceInstance.mDeviceController);
            mAudioControlSeekBar.setVisibility(VISIBLE);
        }
    }
}
