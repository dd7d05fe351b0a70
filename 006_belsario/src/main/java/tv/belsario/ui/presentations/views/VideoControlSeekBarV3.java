/*
 * Shows a seek bar with a time label that follows the thumb, and feeds video status messages into
 * it. updateStatus sets the bar's range, progress and label, or switches to a fixed LIVE state; it
 * leaves the label and progress alone while mIsTracking is set. The seek bar listener sets and
 * clears mIsTracking around a drag and reports the final progress to the registered listener on
 * release. On every progress change it also computes positionLabelX, which onLayout later uses as
 * the label's left edge. onMeasure forces the bar to the parent's width minus padding, and
 * onLayout places the label at the top with the bar directly below it.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import tv.belsario.R;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class VideoControlSeekBarV3 extends ConstraintLayout implements VideoControlWidget {

    private final static String LOG_TAG = "VideoControlSeekBarV3";

    private BelsarioTextView mPositionLabel;
    private BelsarioSeekBar mSeekBar;
    /**
     * True from the start of a touch on the seek bar until it is released; updateStatus checks it
     * so incoming status messages do not move the thumb or label under the user's finger.
     */
    private boolean mIsTracking;

    private OnVideoPositionChangeListener mOnVideoPositionChangeListener;

    public VideoControlSeekBarV3(Context context) {
        this(context, null);
    }

    public VideoControlSeekBarV3(Context context, AttributeSet attrs) {
        // Passes 0 as defStyleAttr, so no theme attribute is consulted for a default style.
        this(context, attrs, 0);
    }

    public VideoControlSeekBarV3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init must run inside the constructor, because updateStatus and the listener use the
        // child views it looks up.
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoControlSeekBarV3(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Inflates a layout for VideoControlSeekBarV3 and gets view references from the layout
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     * @param defStyleRes  A resource identifier of a style resource that
     *                     supplies default values for the view, used only if
     *                     defStyleAttr is 0 or can not be found in the theme. Can be 0
     *                     to not look for defaults.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflating with this as the root attaches the layout's children directly to this
        // ConstraintLayout. The ids below must exist in that layout, or findViewById returns null
        // and the next line throws.
        LayoutInflater.from(context).inflate(R.layout.vzb_view_video_seekbar_v3, this);
        mPositionLabel = findViewById(R.id.videoSeekBar_positionLabel_v3);
        mSeekBar = findViewById(R.id.videoSeekBar_seekBar_v3);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // Placeholder text shown until the first status message or drag sets a real time.
        mPositionLabel.setText("00:00");
    }

    /**
     * pos is the seek bar progress at release, in the same units as the status message position
     * used to set that progress.
     */
    public interface OnVideoPositionChangeListener {
        void onPositionChanged(long pos);
    }

    public void setOnVideoPositionChangeListener(OnVideoPositionChangeListener listener) {
        mOnVideoPositionChangeListener = listener;
    }

    /**
     * Listens to the inner seek bar. It tracks drag state, keeps positionLabelX in step with the
     * thumb, and turns a finished drag into one onPositionChanged call.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // A max of 0 falls back to 1 to avoid dividing by zero. Example: max 200 and progress
            // 50 give a ratio of 0.25. With a width of 440 and thumbOffset 20, the track is 400
            // and the thumb sits 100 in. A label 60 wide is then placed at seekbarX 16 + 20 + 100
            // - 30 = 106.
            int seekbarMax = (seekBar.getMax() > 0) ? seekBar.getMax() : 1;
            float progressRatio = 1.0f * seekBar.getProgress()/seekbarMax;
            float thumbOffset = seekBar.getThumbOffset();
            int seekbarWidth = seekBar.getMeasuredWidth();
            int seekbarLineWidth = seekbarWidth - (int) (2*thumbOffset);
            int thumbPositionRelativeToLine = (int) (seekbarLineWidth * progressRatio);

            int positionLabelWidth = mPositionLabel.getMeasuredWidth();
            float positionLabelHalfWidth = 1.0f * positionLabelWidth/2;
            float seekbarX = seekBar.getX();
            positionLabelX = seekbarX + thumbOffset + thumbPositionRelativeToLine - positionLabelHalfWidth;
            // Clamps the label's left edge so it never starts before the seek bar's left edge,
            // which happens near progress 0.
            positionLabelX = Math.max(positionLabelX, seekbarX);
            // Keep the label within the end of the seekbar
            float seekbarEnd = seekbarX + seekBar.getMeasuredWidth();
            // Clamps the right edge. At full progress the example gives 16 + 20 + 400 - 30 = 406.
            // The label would end at 466, past seekbarEnd 456, so it moves to 396.
            if (positionLabelX + positionLabelWidth > seekbarEnd) {
                positionLabelX = seekbarEnd - positionLabelWidth;
            }

            Logger.d(LOG_TAG, "onProgressChanged position = " + progress +
                    "\nseekbarMax = " + seekbarMax +
                    "\nprogressRatio = " + progressRatio +
                    "\nseekbarLineWidth = " + seekbarLineWidth +
                    "\nthumbPositionRelativeToLine = " + thumbPositionRelativeToLine +
                    "\nthumbOffset = " + thumbOffset +
                    "\npositionLabelHalfWidth = " + positionLabelHalfWidth +
                    "\npositionLabelX = " + positionLabelX);
            // Only user drags change the text here; progress set by updateStatus already comes
            // with its own label text.
            if (fromUser) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Freezes updateStatus's label and progress updates for the length of the drag.
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared before the callback, so status messages may update the bar again as soon as
            // the new position is reported.
            mIsTracking = false;
            if (null != mOnVideoPositionChangeListener) {
                // Reported once per drag, on release; intermediate drag positions only update the
                // label.
                mOnVideoPositionChangeListener.onPositionChanged(seekBar.getProgress());
            }
        }
    };

    @Override
    public void updateStatus(VideoStatusMessage videoStatusMessage) {
        // A null message is ignored and the widget keeps its current state.
        if (null == videoStatusMessage) {
            return;
        }
        // Check if it is PAUSED_BY_AD state
        if ("PAUSED_BY_AD".equals(videoStatusMessage.getVideoStatus())) {
            // During an ad pause only input is blocked; the label and progress keep their last
            // values.
            mSeekBar.setEnabled(false);
        } else if ((null != CurrentVideoModel.getInstance().getCurrentVideo() && CurrentVideoModel.getInstance().getCurrentVideo().isLive())|| videoStatusMessage.isLive()) {
            // Live is chosen when either the current video model or the message says so. The bar
            // is pinned full at 1 of 1 and disabled. Max is set first so that progress 1 is within
            // range.
            mPositionLabel.setText("LIVE");
            mSeekBar.setMax(1);
            mSeekBar.setProgress(1);
            mSeekBar.setEnabled(false);
        } else {
            // While the user drags, these updates are skipped so the thumb and label stay where
            // the finger put them. Position and duration are cast to int for the seek bar.
            if (!mIsTracking) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText((int) videoStatusMessage.getVideoPosition()));
                mPositionLabel.setVisibility(View.VISIBLE);

                mSeekBar.setProgress((int) videoStatusMessage.getVideoPosition());
                mSeekBar.setMax((int) videoStatusMessage.getVideoDuration());
            }

            // Runs even during a drag, and re-enables the bar after an ad pause or live state.
            mSeekBar.setEnabled(true);
        }
    }

    /**
     * Label left edge in this view's coordinates, based on the seek bar's x. It is written by
     * onProgressChanged and read by onLayout.
     */
    private float positionLabelX;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super measures the children first, so the measured sizes read below are already set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthGivenByParent = MeasureSpec.getSize(widthMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int usableWidth = measuredWidth - paddingLeft - paddingRight;
        int usableHeight = measuredHeight - paddingTop - paddingBottom;

        Logger.v(LOG_TAG, "onMeasure() " +
                "measuredWidth = " + measuredWidth +
                "\nmeasuredHeight = " + measuredHeight +
                "\npaddingLeft = " + paddingLeft +
                "\npaddingTop = " + paddingTop +
                "\npaddingRight = " + paddingRight +
                "\npaddingBottom = " + paddingBottom +
                "\nusableWidth = " + usableWidth +
                "\nusableHeight = " + usableHeight +
                "\nwidthGivenByParent = " + widthGivenByParent
        );

        // Enforce the usable width on the SeekBar
        int seekbarWidth = widthGivenByParent-paddingLeft-paddingRight;
        // Bar width comes from the parent's spec size, not from this view's measured width, minus
        // horizontal padding. For example, 480 with padding 16 and 16 gives an exact width of 448.
        // Height keeps what super measured.
        int seekbarWidthMSpec = MeasureSpec.makeMeasureSpec(seekbarWidth, MeasureSpec.EXACTLY);
        int seekbarHeight = mSeekBar.getMeasuredHeight();
        int seekbarHeightMSpec = MeasureSpec.makeMeasureSpec(seekbarHeight, MeasureSpec.EXACTLY);
        mSeekBar.measure(seekbarWidthMSpec, seekbarHeightMSpec);
        Logger.v(LOG_TAG, "onMeasure() " +
                "seekbarWidth = " + seekbarWidth +
                "\nseekbarHeight = " + seekbarHeight
        );

        // Enforce the measured width and height on the position label
        int positionLabelWidth = mPositionLabel.getMeasuredWidth();
        // Re-measures the label at exactly the size super gave it, fixing that size for onLayout.
        int positionLabelWidthMSpec = MeasureSpec.makeMeasureSpec(positionLabelWidth, MeasureSpec.EXACTLY);
        int positionLabelHeight = mPositionLabel.getMeasuredHeight();
        int positionLabelHeightMSpec = MeasureSpec.makeMeasureSpec(positionLabelHeight, MeasureSpec.EXACTLY);
        mPositionLabel.measure(positionLabelWidthMSpec, positionLabelHeightMSpec);

        Logger.v(LOG_TAG, "onMeasure() " +
                "positionLabelWidth = " + positionLabelWidth +
                "\npositionLabelHeight = " + positionLabelHeight
        );

        // save
        int totalWidth = widthGivenByParent;
        // Reserves two label heights. Example: bar 40, label 20 and padding 8 and 8 give 40 + 40 +
        // 16 = 96. onLayout places one label above the bar, so one label height below the bar
        // stays empty.
        int totalHeight = seekbarHeight + 2*positionLabelHeight + paddingTop + paddingBottom;
        // Width is taken from the spec size whatever the spec mode.
        setMeasuredDimension(totalWidth,totalHeight);

        Logger.v(LOG_TAG, "onMeasure() " +
                "totalWidth = " + totalWidth +
                "\ntotalHeight = " + totalHeight
        );

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super applies the constraint layout first; the calls below then override both children's
        // positions.
        super.onLayout(changed,left,top,right,bottom);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int usableWidth = measuredWidth - paddingLeft - paddingRight;
        int usableHeight = measuredHeight - paddingTop - paddingBottom;

        Logger.v(LOG_TAG, "onLayout() " +
                "measuredWidth = " + measuredWidth +
                "\nmeasuredHeight = " + measuredHeight +
                "\npaddingLeft = " + paddingLeft +
                "\npaddingTop = " + paddingTop +
                "\npaddingRight = " + paddingRight +
                "\npaddingBottom = " + paddingBottom +
                "\nusableWidth = " + usableWidth +
                "\nusableHeight = " + usableHeight
        );

        // Place the position label based on the seekbar position
        int positionLabelLeft = (int) positionLabelX;
        // The label sits at the top padding, with its left edge taken from positionLabelX
        // truncated to whole pixels.
        int positionLabelTop = paddingTop;
        int positionLabelWidth = mPositionLabel.getMeasuredWidth();
        int positionLabelRight = positionLabelLeft + positionLabelWidth;
        int positionLabelHeight = mPositionLabel.getMeasuredHeight();
        int positionLabelBottom = positionLabelTop + positionLabelHeight;
        mPositionLabel.layout(positionLabelLeft, positionLabelTop, positionLabelRight, positionLabelBottom);

        Logger.v(LOG_TAG, "onLayout() " +
                "positionLabelWidth = " + positionLabelWidth +
                "\npositionLabelHeight = " + positionLabelHeight +
                "\npositionLabelLeft = " + positionLabelLeft +
                "\npositionLabelTop = " + positionLabelTop +
                "\npositionLabelRight = " + positionLabelRight +
                "\npositionLabelBottom = " + positionLabelBottom
        );

        // Position the seekbar
        int seekbarLeft = paddingLeft;
        // The bar starts at the left padding, directly under the label's height, and uses the
        // width forced in onMeasure.
        int seekbarTop = paddingTop + positionLabelHeight;  // Seekbar always after position label
        int seekbarWidth = mSeekBar.getMeasuredWidth();
        int seekbarRight = seekbarLeft + seekbarWidth;
        int seekbarHeight = mSeekBar.getMeasuredHeight();
        int seekbarBottom = seekbarTop + seekbarHeight;
        mSeekBar.layout(seekbarLeft, seekbarTop, seekbarRight, seekbarBottom);

        Logger.v(LOG_TAG, "onLayout() " +
                "seekbarWidth = " + seekbarWidth +
                "\nseekbarHeight = " + seekbarHeight +
                "\nseekbarLeft = " + seekbarLeft +
                "\nseekbarTop = " + seekbarTop +
                "\nseekbarRight = " + seekbarRight +
                "\nseekbarBottom = " + seekbarBottom
        );

    }
}
