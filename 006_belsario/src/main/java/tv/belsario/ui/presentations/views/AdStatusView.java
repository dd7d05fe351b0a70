/*
 * Shows ad progress as a spinner and a two-line label while a video status message reports the
 * video paused by an ad. respondToStatus returns true for that status and false for any other, so
 * other messages stay with the caller.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.StringUtils;

/**
 * Shows an ad status
 *
 */
public class AdStatusView extends AbstractVideoStatusView {

    private BelsarioProgressSpinner mSpinner;
    private BelsarioTextView mLabel;

    private String mAdStatusLabelText;


    public AdStatusView(Context context) {
        this(context, null);
    }

    public AdStatusView(Context context, AttributeSet attrs) {
        // Falls back to the theme's ad status view style attribute.
        this(context, attrs, R.attr.vzb_adStatusViewStyle);
    }

    public AdStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AdStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Inflates the ad status layout into this view and keeps references to the spinner and the
     * label; the style arguments are not used here.
     */
    public void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.vzb_view_ad_status, this);
        mSpinner = findViewById(R.id.vzb_player_adProgressbar);
        mLabel = findViewById(R.id.vzb_player_adProgressTextView);
    }

    @Override
    protected boolean respondToStatus(VideoStatusMessage videoStatusMessage) {
        // Update the ad status, if valid
        if ("PAUSED_BY_AD".equals(videoStatusMessage.getVideoStatus())) {
            // Position and duration must both be positive to show a countdown. For example,
            // duration 30 and position 12 give a label of 18 remaining and a spinner at 12 of 30.
            // Otherwise the spinner runs indeterminately with a loading label.
            if (videoStatusMessage.getAdPosition() > 0 && videoStatusMessage.getAdDuration() > 0) {
                // The remaining time is cast to int, dropping any fraction, before it is
                // formatted.
                mAdStatusLabelText = "Ad\n" + StringUtils.getDisplayTimeText((int)(videoStatusMessage.getAdDuration() - videoStatusMessage.getAdPosition()));
                mSpinner.setIndeterminate(false);
                mSpinner.updateProgress((int)videoStatusMessage.getAdPosition(), (int)videoStatusMessage.getAdDuration());
            } else {
                mAdStatusLabelText = "Ad\nLoading";
                mSpinner.setIndeterminate(true);
            }
            mLabel.setText(mAdStatusLabelText);
            return true;
        }
        return false;
    }
}
