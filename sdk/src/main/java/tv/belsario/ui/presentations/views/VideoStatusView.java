// Status overlay of a video poster: shows the ad countdown while the TV plays an ad and a spinner
// while the video loads or buffers, and nothing while it plays or is paused.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import tv.belsario.sync.message.VideoStatusMessage;

public class VideoStatusView extends FrameLayout implements VideoControlWidget {

    private static final int SPINNER_SIZE_DP = 48;

    private final AdStatusView mAdStatusView;
    private final BelsarioProgressSpinner mLoadingSpinner;

    public VideoStatusView(Context context) {
        super(context);

        mAdStatusView = new AdStatusView(context);
        mAdStatusView.setVisibility(GONE);
        addView(mAdStatusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int size = (int) (SPINNER_SIZE_DP * getResources().getDisplayMetrics().density);
        mLoadingSpinner = new BelsarioProgressSpinner(context);
        mLoadingSpinner.setIndeterminate(true);
        mLoadingSpinner.setVisibility(GONE);
        addView(mLoadingSpinner, new LayoutParams(size, size, Gravity.CENTER));
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatusMessage) {
        if (null == videoStatusMessage) {
            return;
        }
        mAdStatusView.updateStatus(videoStatusMessage);
        String status = videoStatusMessage.getVideoStatus();
        boolean loading = mAdStatusView.getVisibility() != View.VISIBLE
                && ("LOADING".equals(status) || "BUFFERING".equals(status));
        mLoadingSpinner.setVisibility(loading ? VISIBLE : GONE);
    }
}
