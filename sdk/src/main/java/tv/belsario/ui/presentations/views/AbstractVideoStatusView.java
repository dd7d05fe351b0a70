// Base of the status badges laid over a video poster: each shows itself only for the statuses it
// responds to and hides for all others.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.belsario.sync.message.VideoStatusMessage;

public abstract class AbstractVideoStatusView extends FrameLayout implements VideoControlWidget {

    public AbstractVideoStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractVideoStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Updates the badge for this status and returns true when it applies, false when the badge has
     * nothing to show for it.
     */
    protected abstract boolean respondToStatus(VideoStatusMessage videoStatusMessage);

    @Override
    public void updateStatus(VideoStatusMessage videoStatusMessage) {
        setVisibility(respondToStatus(videoStatusMessage) ? VISIBLE : GONE);
    }
}
