// Header of the SDK's cards: a bold title above a subtitle, both styled by the theme overlay the
// view is created with. Layout option 0 shows the title only, 1 the title and the subtitle.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class HeaderStackView extends LinearLayout {

    /**
     * Only LAYOUT_TITLE_ONLY is compared against, so any value other than 0, such as 2, acts like
     * LAYOUT_TITLE_AND_SUBTITLE and shows the subtitle.
     */
    private static final int LAYOUT_TITLE_ONLY = 0;
    private static final int LAYOUT_TITLE_AND_SUBTITLE = 1;

    private final BelsarioTextView mTitleTextView;
    private final BelsarioTextView mSubTitleTextView;

    public HeaderStackView(Context context) {
        this(context, null, 0);
    }

    public HeaderStackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        mTitleTextView = new BelsarioTextView(context);
        // This is TextView's two-argument overload, not BelsarioTextView's font-name one; it keeps
        // the current family and forces the bold style.
        mTitleTextView.setTypeface(mTitleTextView.getTypeface(), Typeface.BOLD);
        mTitleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mTitleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSubTitleTextView = new BelsarioTextView(context);
        mSubTitleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mSubTitleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The subtitle starts visible, taking its place in the layout even before any text is set.
        setLayoutOption(LAYOUT_TITLE_AND_SUBTITLE);
    }

    public BelsarioTextView getTitleTextView() {
        return mTitleTextView;
    }

    public BelsarioTextView getSubTitleTextView() {
        return mSubTitleTextView;
    }

    /**
     * Despite the name, only the text changes; the view itself is not replaced, and null leaves
     * the title empty.
     */
    public void setTitleTextView(@Nullable String title) {
        mTitleTextView.setText(title);
    }

    public void setSubTitleTextView(@Nullable String subTitle) {
        mSubTitleTextView.setText(subTitle);
    }

    /**
     * 0 hides the subtitle, 1 shows it.
     */
    public void setLayoutOption(int layoutOption) {
        // Values other than 0 and 1 also show the subtitle.
        mSubTitleTextView.setVisibility(LAYOUT_TITLE_ONLY == layoutOption ? GONE : VISIBLE);
    }
}
