// Title, subtitle and poster image of the v2 player cards (player and unextended player); other
// views, such as the video status or the extend button, can be stacked over the image.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.utils.Logger;

public class TitledImageView extends LinearLayout {

    private static final String LOG_TAG = TitledImageView.class.getSimpleName();

    private static final int TITLE_TEXT_SIZE_SP = 20;
    private static final int SUBTITLE_TEXT_SIZE_SP = 16;
    private static final int IMAGE_TOP_MARGIN_DP = 16;

    private final BelsarioTextView mTitleView;
    private final BelsarioTextView mSubTitleView;
    private final FrameLayout mImageContainer;
    private final RoundedImageView mImageView;

    public TitledImageView(Context context) {
        this(context, null);
    }

    public TitledImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitledImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mTitleView = new BelsarioTextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        mTitleView.setTextColor(ContextCompat.getColor(context, R.color.vzb_text_primary));
        mTitleView.setGravity(Gravity.CENTER);
        addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSubTitleView = new BelsarioTextView(context);
        mSubTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SUBTITLE_TEXT_SIZE_SP);
        mSubTitleView.setTextColor(ContextCompat.getColor(context, R.color.vzb_text_secondary));
        mSubTitleView.setGravity(Gravity.CENTER);
        addView(mSubTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The image and whatever is stacked on it share one frame.
        mImageContainer = new FrameLayout(context);
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = (int) (IMAGE_TOP_MARGIN_DP * getResources().getDisplayMetrics().density);
        addView(mImageContainer, containerParams);

        mImageView = new RoundedImageView(context);
        mImageView.setAdjustViewBounds(true);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageContainer.addView(mImageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A null or empty title hides the title row.
     */
    public void setTitle(@Nullable String title) {
        setText(mTitleView, title);
    }

    /**
     * A null or empty subtitle hides the subtitle row.
     */
    public void setSubTitle(@Nullable String subTitle) {
        setText(mSubTitleView, subTitle);
    }

    /**
     * A null or empty URL leaves the current image.
     */
    public void loadImageURL(@Nullable String url) {
        Logger.d(LOG_TAG, "loadImageURL: " + url);
        if (!TextUtils.isEmpty(url)) {
            mImageView.setImageUrl(url);
        }
    }

    /**
     * Lays the view over the whole image.
     */
    public void stackViewOnImage(View view) {
        mImageContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Lays the view, at its own size, in the bottom right corner of the image.
     */
    public void stackViewOnImageBottomRight(View view) {
        mImageContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
    }

    private static void setText(BelsarioTextView textView, @Nullable String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
