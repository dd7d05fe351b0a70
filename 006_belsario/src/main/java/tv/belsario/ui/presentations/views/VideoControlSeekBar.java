package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.StringUtils;

/**
 * VideoControlSeekBar represents the Video Position along with SeekBar
 */

public class VideoControlSeekBar extends RelativeLayout implements VideoControlWidget {

    private final static String LOG_TAG = "VideoControlSeekBar";

    private BelsarioTextView mPositionLabel;
    private BelsarioTextView mDurationLabel;
    private BelsarioTextView mLiveStreamLabel;
    private BelsarioSeekBar mSeekBar;
    /**
     * True while the user drags the thumb. Meanwhile updateStatus leaves the position label and
     * progress alone, so incoming status does not pull the thumb away from the finger.
     */
    private boolean mIsTracking;

    /**
     * These are the values of the vzb_textAlignment attribute. 0 is also what applies when the
     * attribute is absent.
     */
    private final static int LABELS_CENTERED_VERTICALLY = 0;
    private final static int LABELS_ABOVE_SEEK_BAR = 1;
    private final static int LABELS_BELOW_SEEK_BAR = 2;
    /**
     * These hold the last live and DVR flags, rewritten by every updateStatus that is not an ad
     * pause.
     */
    private boolean currentIsLive;
    private boolean currentIsDVRSupported;
    private OnVideoPositionChangeListener mOnVideoPositionChangeListener;

    public VideoControlSeekBar(Context context) {
        this(context, null);
    }

    public VideoControlSeekBar(Context context, AttributeSet attrs) {
        // Uses the themed default style attribute, so a theme can style every instance without
        // attributes on each tag.
        this(context, attrs, R.attr.vzb_videoControlSeekBarStyle);
    }

    public VideoControlSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoControlSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Inflates a layout for VideoControlSeekBar and gets view references from the layout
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
        // Inflating with this as root attaches the layout's children here. All four ids below must
        // exist in that layout.
        LayoutInflater.from(context).inflate(R.layout.vzb_view_video_seekbar, this);
        mPositionLabel = findViewById(R.id.videoSeekBar_positionLabel);
        mDurationLabel = findViewById(R.id.videoSeekBar_durationLabel);
        mLiveStreamLabel = findViewById(R.id.videoSeekBar_liveStreamLabel);
        mSeekBar = findViewById(R.id.videoSeekBar_seekBar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mPositionLabel.setText("00:00");
        mDurationLabel.setText("00:00");

        // Gives the layout preview a visible track, since no status ever arrives there.
        if (isInEditMode()) {
            mSeekBar.setSeekBarDrawable(20, Color.parseColor("#0C000000"),
                    20, Color.parseColor("#C048C6"));
            //affects only editMode
        }

        // Read the attributes specified on the view tag
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Applies the attribute custom set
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
    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Resources.Theme theme = context.getTheme();
        // Values resolve from the tag first, then defStyleAttr, then defStyleRes.
        TypedArray attributes = theme.obtainStyledAttributes(
                attrs, R.styleable.VZBVideoControlSeekBar, defStyleAttr, defStyleRes);

        int layoutAlignment = 0;

        // Only attributes that actually resolved are visited, so an absent vzb_textAlignment keeps
        // the default of 0.
        final int indexCount = attributes.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int attr = attributes.getIndex(i);
            if (R.styleable.VZBVideoControlSeekBar_vzb_textAlignment == attr) {
                layoutAlignment = attributes.getInt(attr, 0);
            }
        }

        setAlignment(layoutAlignment);
        // The TypedArray is recycled once read, and nothing reads from it afterwards.
        attributes.recycle();
    }

    /**
     * Aligns the view based on the given alignment
     */
    private void setAlignment(int alignment) {
        LayoutParams params;

        int positionLabelId, seekBarId, liveStreamLabelId, durationLabelId;

        // position label
        positionLabelId = mPositionLabel.getId();
        // Fresh params are built for all four views, so any rules the inflated layout gave them
        // are replaced.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams positionLabelLayoutParams = params;

        // seek bar
        seekBarId = mSeekBar.getId();
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams seekBarLayoutParams = params;

        // live stream label
        liveStreamLabelId = mLiveStreamLabel.getId();
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams liveStreamLabelLayoutParams = params;

        // duration label
        durationLabelId = mDurationLabel.getId();
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams durationLabelLayoutParams = params;

        // A value outside the three constants adds no rules, and every view falls to the top-left
        // corner.
        switch (alignment) {
            case LABELS_CENTERED_VERTICALLY:

                // liveStreamLabel alignment
                liveStreamLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                liveStreamLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // seekBar alignment
                seekBarLayoutParams.addRule(RelativeLayout.RIGHT_OF, positionLabelId);
                // The seekbar sits between the two time labels and under the live label. The time
                // labels take its top and bottom edges.
                seekBarLayoutParams.addRule(RelativeLayout.LEFT_OF, durationLabelId);
                seekBarLayoutParams.addRule(RelativeLayout.BELOW, liveStreamLabelId);

                // positionLabel alignment
                positionLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                positionLabelLayoutParams.addRule(RelativeLayout.ALIGN_TOP, seekBarId);
                positionLabelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, seekBarId);

                // durationLabel alignment
                durationLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                durationLabelLayoutParams.addRule(RelativeLayout.ALIGN_TOP, seekBarId);
                durationLabelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, seekBarId);
                break;

            case LABELS_ABOVE_SEEK_BAR:

                // positionLabel alignment
                positionLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                positionLabelLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, seekBarId);

                // seekBar alignment
                seekBarLayoutParams.addRule(RelativeLayout.BELOW, positionLabelId);
                seekBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                seekBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // durationLabel alignment
                durationLabelLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, positionLabelId);
                // Duration and live labels share one right-aligned spot on the position label's
                // baseline. updateStatus never shows text in both, because the live label is
                // visible only while the duration text is empty.
                durationLabelLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, seekBarId);

                // liveStreamLabel alignment
                liveStreamLabelLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, positionLabelId);
                liveStreamLabelLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, seekBarId);

                break;

            case LABELS_BELOW_SEEK_BAR:

                // positionLabel alignment
                positionLabelLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, seekBarId);
                positionLabelLayoutParams.addRule(RelativeLayout.BELOW, seekBarId);

                // seekBar alignment
                seekBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                seekBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                seekBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // durationLabel alignment
                durationLabelLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, seekBarId);
                durationLabelLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, positionLabelId);

                // liveStreamLabel alignment
                liveStreamLabelLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, seekBarId);
                liveStreamLabelLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, positionLabelId);

                break;

        }

        // Setting new params requests a layout, so the rules take effect on the next pass.
        mPositionLabel.setLayoutParams(positionLabelLayoutParams);
        mSeekBar.setLayoutParams(seekBarLayoutParams);
        mDurationLabel.setLayoutParams(durationLabelLayoutParams);
        mLiveStreamLabel.setLayoutParams(liveStreamLabelLayoutParams);
    }

    public interface OnVideoPositionChangeListener {
        void onPositionChanged(long pos);
    }

    public void setOnVideoPositionChangeListener(OnVideoPositionChangeListener listener) {
        mOnVideoPositionChangeListener = listener;
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatusMessage) {
        if (null == videoStatusMessage) {
            return;
        }
        // Check if it is PAUSED_BY_AD state
        if ("PAUSED_BY_AD".equals(videoStatusMessage.getVideoStatus())) {
            // During an ad only seeking is blocked. Labels, progress and the live flags keep their
            // last values.
            mSeekBar.setEnabled(false);
            return;
        }
        // If determine any one is true; then it is of type LIVE
        currentIsLive = (null != CurrentVideoModel.getInstance().getCurrentVideo() && CurrentVideoModel.getInstance().getCurrentVideo().isLive()) || videoStatusMessage.isLive();
        // DVR support follows the same either-source rule as live.
        currentIsDVRSupported = (null != CurrentVideoModel.getInstance().getCurrentVideo() && CurrentVideoModel.getInstance().getCurrentVideo().isDVRSupported()) || videoStatusMessage.isDVRSupported();
        if (currentIsLive) {
            if (currentIsDVRSupported) {
                mLiveStreamLabel.setText("LIVE");
                mLiveStreamLabel.setVisibility(VISIBLE);
                mDurationLabel.setText("");
                // For a live DVR stream the bar spans the reported duration, and the duration
                // label is blanked in favour of the LIVE label. Long values are narrowed to int
                // because SeekBar works in int.
                mSeekBar.setMax((int) videoStatusMessage.getVideoDuration());
                if (!mIsTracking) {
                    mPositionLabel.setText(StringUtils.getDisplayTimeText((int) videoStatusMessage.getVideoPosition()));
                    mSeekBar.setProgress((int) videoStatusMessage.getVideoPosition());
                }
                mSeekBar.setEnabled(true);
            } else {
                mLiveStreamLabel.setVisibility(INVISIBLE);
                mPositionLabel.setText("LIVE");
                mDurationLabel.setText("");
                // Without DVR the bar is shown full and disabled, and the position label itself
                // reads LIVE.
                mSeekBar.setProgress(1);
                mSeekBar.setMax(1);
                mSeekBar.setEnabled(false);
            }
        } else {
            mLiveStreamLabel.setVisibility(INVISIBLE);
            // The duration label is updated even while tracking. Only the position label and
            // progress wait for the drag to end.
            mDurationLabel.setText(StringUtils.getDisplayTimeText((int) videoStatusMessage.getVideoDuration()));

            if (!mIsTracking) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText((int) videoStatusMessage.getVideoPosition()));
                mSeekBar.setMax((int) videoStatusMessage.getVideoDuration());
                mSeekBar.setProgress((int) videoStatusMessage.getVideoPosition());
            }

            mSeekBar.setEnabled(true);
        }
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags set the label here, because updateStatus writes its own label text
            // when it moves the bar.
            if (fromUser) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The new position is reported once, on release, not on every step of the drag.
            mIsTracking = false;
            if (null != mOnVideoPositionChangeListener) {
                mOnVideoPositionChangeListener.onPositionChanged(seekBar.getProgress());
            }
        }
    };
}
