/*
 * Asks the user whether to replace the playing video with a newly requested one, showing both
 * posters and a sentence naming both titles. Both videos are read from the CurrentVideoModel
 * singleton on every onResume and every updateUIForVideo call. The sentence is rebuilt from the
 * format string loaded in onCreate and the two title fields. The cancel and confirm buttons share
 * this fragment as click listener and forward the choice to the controller when one is attached.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ClassicSwitchVideoCardFragment extends BaseFragment<SwitchVideoCardContract.Controller> implements View.OnClickListener, SwitchVideoCardContract.View {

    private final static String LOG_TAG = ClassicSwitchVideoCardFragment.class
            .getSimpleName();

    /**
     * Format string loaded in onCreate and filled with the current title, then the requested
     * title.
     */
    private String mVideoDetailsString;
    private String mCurrentVideoTitle;
    private String mRequestedVideoTitle;
    private BelsarioTelevisionView iv_currentVideo;
    private BelsarioTelevisionView iv_requestedVideo;
    private TextView tv_details;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoDetailsString = getResources().getString(R.string.vzb_video_switch_details);
        // Fallback phrases keep the sentence readable when the model has no video; a title field
        // keeps its last value until a video replaces it.
        mCurrentVideoTitle = "A video";
        mRequestedVideoTitle = "the requested video";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.vzb_fragment_switch_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnCancel = view.findViewById(R.id.vzb_switchVideo_cancelButton);
        btnCancel.setOnClickListener(this);

        Button btnStartNext = view.findViewById(R.id.vzb_switchVideo_confirmSwitchButton);
        btnStartNext.setOnClickListener(this);

        // Cached for setPostersAndMessage; onResume runs after onViewCreated, so these are set
        // before first use.
        iv_currentVideo = view.findViewById(R.id.vzb_switchVideo_currentVideoTelevisionView);
        iv_requestedVideo = view.findViewById(R.id.vzb_switchVideo_requestedVideoTelevisionView);
        tv_details = view.findViewById(R.id.vzb_switchVideo_bodyTextView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on each resume picks up model changes made while the card was not in front.
        setPostersAndMessage();
    }

    /**
     * Entry point the contract gives the controller when the videos change; it performs the same
     * refresh as onResume.
     */
    public void updateUIForVideo() {
        setPostersAndMessage();
    }

    private void setPostersAndMessage() {
        // Each setter calls setDetailsText, so the sentence is formatted twice per refresh, and
        // only the second pass has both titles from this refresh.
        setRequestedVideoImageAndTitle();
        setCurrentVideoImageAndTitle();
    }

    private void setCurrentVideoImageAndTitle() {
        VideoInfo currentVideoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
        if (null != currentVideoInfo) {

            Logger.d(LOG_TAG, "Current Video Info = " + currentVideoInfo.toString());
            String currentVideoImageURL = currentVideoInfo.getImageURL();
            // An empty URL skips the poster load; the overlay icon is added only after a
            // successful load, and a failed load leaves it off.
            if (!currentVideoImageURL.isEmpty()) {
                iv_currentVideo.setTelevisionPosterImage(currentVideoImageURL, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        iv_currentVideo.setBelsarioIconAsOverlay();
                    }

                    @Override
                    public void onFailure(BelsarioError error) {

                    }
                });
            }

            // A title such as Intro becomes 'Intro' with quotes, and an empty title gives the
            // phrase A video.
            mCurrentVideoTitle = !currentVideoInfo.getTitle().isEmpty() ? "'" + currentVideoInfo.getTitle() + "'" : "A video";
        }

        setDetailsText();
    }

    private void setRequestedVideoImageAndTitle() {
        VideoInfo requestedVideoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        if (null != requestedVideoInfo) {
            Logger.d(LOG_TAG, "Requested Video Info = " + requestedVideoInfo.toString());
            String requestedVideoImageURL = requestedVideoInfo.getImageURL();
            if (!requestedVideoImageURL.isEmpty()) {
                iv_requestedVideo.setTelevisionPosterImage(requestedVideoImageURL, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        iv_requestedVideo.setBelsarioIconAsOverlay();
                    }

                    @Override
                    public void onFailure(BelsarioError error) {

                    }
                });
            }
            // Same rule as the current title: Finale becomes 'Finale', and an empty title gives a
            // generic phrase.
            mRequestedVideoTitle = !requestedVideoInfo.getTitle().isEmpty() ? "'" + requestedVideoInfo.getTitle() + "'" : "requested video";
        }

        setDetailsText();
    }

    private void setDetailsText() {
        // With titles Intro and Finale, the arguments are 'Intro' and 'Finale', in that order.
        String switchVideoDetails = String.format(mVideoDetailsString, mCurrentVideoTitle, mRequestedVideoTitle);
        tv_details.setText(switchVideoDetails);
    }

    @Override
    public void onClick(View v) {
        // Both buttons route here; a click from any other view id does nothing.
        int id = v.getId();

        if (id == R.id.vzb_switchVideo_cancelButton) {
            cancel();
        } else if (id == R.id.vzb_switchVideo_confirmSwitchButton) {
            switchToNextVideo();

        }
    }

    private void cancel() {
        SwitchVideoCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.userDidChooseToCancelSwitch();
        }
    }

    private void switchToNextVideo() {
        SwitchVideoCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.userDidChooseToSwitchVideos();
        }
    }
}
