/*
 * Shows the player card: it inflates a layout, stacks a VideoStatusView over a TitledImageView,
 * and wires the PlayerControlsStackView listeners so each user action is forwarded to the
 * controller from getCardController, or dropped when there is none. On every onResume the title,
 * subtitle and image are read from CurrentVideoModel and the connected device from
 * CurrentDeviceModelFactory, while updateStatus pushes status messages to both status-showing
 * views. Insets for the card root are applied once in onViewCreated and again on each local
 * insets-changed broadcast. The receiver is registered in onViewCreated and unregistered in
 * onDestroyView, so rootView must be set before registration.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sdkutils.EdgeUtils;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.PlaybackControlsView;
import tv.belsario.ui.presentations.views.PlayerControlsStackView;
import tv.belsario.ui.presentations.views.TitledImageView;
import tv.belsario.ui.presentations.views.VideoControlSeekBar;
import tv.belsario.ui.presentations.views.VideoStatusView;
import tv.belsario.utils.Logger;

/**
 * Fragment representing content for the Player card
 *
 */

public class PlayerCardFragmentV2 extends BaseFragment<PlayerCardContract.Controller> implements PlayerCardContract.View {

    private static final String LOG_TAG = "PlayerCardFragmentV2";

    private TitledImageView mTitledImageView;
    private PlayerControlsStackView mPlayerControlsStackView;
    private VideoStatusView mVideoStatusView;

    /**
     * Card root, looked up by id in onViewCreated; it stays null until then, which the receiver
     * and registerForInsets both rely on.
     */
    private View rootView;

    /**
     * Empty public no-argument constructor, which the framework needs in order to recreate the
     * fragment from saved state.
     */
    public PlayerCardFragmentV2() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.vzb_fragment_player_card_v2, container, false);
    }

    /**
     * Listens for the local "tv.belsario.action.INSETS_CHANGED" broadcast and reapplies insets to
     * the card root. It returns early while rootView is still unset, because applyInsets would
     * otherwise be passed a null view.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(LOG_TAG, "onReceive: " + intent.getAction() + " - " + intent.getExtras()
                                 + " rootView: " + rootView);
            if (null == rootView) {
                Logger.w(LOG_TAG, "rootView is null");
                return;
            }
            applyInsets();
        }
    };

    /**
     * Does nothing unless EdgeUtils holds cached activity insets, so before any are cached the
     * card waits for the insets-changed broadcast instead. The four numeric offsets passed are all
     * zero.
     */
    private void applyInsets() {
        if (null != EdgeUtils.getActivityInsets()) {
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: " + EdgeUtils.getActivityInsets());
            EdgeUtils.applyInsets(rootView, 0, 0, 0,
                    0,
                    false, true, false, true, true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built in code rather than taken from the layout, then handed to the titled image view to
        // be drawn on top of its image.
        mVideoStatusView = new VideoStatusView(getActivity());

        mTitledImageView = view.findViewById(R.id.playerCard_titledImageView);
        mTitledImageView.stackViewOnImage(mVideoStatusView);

        mPlayerControlsStackView = view.findViewById(R.id.playerCard_playerControlsStackView);
        // Each listener only forwards to the card controller, so the stack view itself never talks
        // to the playback model.
        mPlayerControlsStackView.setOnDeviceInfoClickListener(mOnDeviceInfoClickListener);
        mPlayerControlsStackView.setOnVideoControlButtonClickListener(mOnVideoControlButtonClickListener);
        mPlayerControlsStackView.setOnVideoPositionChangeListener(mOnVideoPositionChangeListener);

        // Must be assigned before the next two calls: applyInsets passes rootView on, and
        // registerForInsets dereferences it to get a context, so the layout has to contain
        // vzb_player_card.
        rootView = view.findViewById(R.id.vzb_player_card);
        // Applies any already cached insets right away, since a broadcast sent before registration
        // would not reach this fragment.
        applyInsets();
        registerForInsets();
    }

    private void registerForInsets() {
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first");
        // Clears any earlier registration first, so a second onViewCreated does not leave the
        // receiver registered twice and applying insets twice per broadcast.
        unregisterForInsets();
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event");
        IntentFilter filter = new IntentFilter("tv.belsario.action.INSETS_CHANGED");
        // LocalBroadcastManager.getInstance works from the application context, so this
        // registration and the one removed through getContext() in unregisterForInsets use the
        // same manager.
        LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterForInsets() {
        // getContext() is null once the fragment is detached; the unregister is then skipped.
        if (null != getContext()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a video or device that changed while the card was hidden is
        // shown again, or the card is dismissed if no video remains.
        updateUIForVideo();
        mPlayerControlsStackView.setDevice(CurrentDeviceModelFactory.getInstance().getConnectedDevice());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d(LOG_TAG, "onDestroyView: unregistering receiver, context = " + getContext());
        // Stops insets broadcasts from reaching a view hierarchy that has just been torn down.
        unregisterForInsets();
    }

    @Override
    public void updateUIForVideo() {
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

        // The card is dismissed both when there is no current video and when the view has not been
        // created yet, because in either case mTitledImageView cannot be filled in.
        if (null != currentVideo && null != mTitledImageView) {
            mTitledImageView.setTitle(currentVideo.getTitle());
            mTitledImageView.setSubTitle(currentVideo.getSubTitle());
            mTitledImageView.loadImageURL(currentVideo.getImageURL());
        } else  {
            dismiss();
        }
    }

    @Override
    public void updatePlayingStatus(long position, long duration) {

    }

    @Override
    public void updateAdStatus(long position, long duration) {

    }

    @Override
    public void showPausedStatus() {

    }

    @Override
    public void showLoadingStatus() {

    }

    @Override
    public void updateStatus(VideoStatusMessage status) {
        // A null status is ignored. Each view is null-checked because status can arrive before
        // onViewCreated has created them.
        if (null != status) {
            if (null != mPlayerControlsStackView) {
                mPlayerControlsStackView.updateStatus(status);
            }
            if (null != mVideoStatusView) {
                mVideoStatusView.updateStatus(status);
            }
        }
    }

    /*
    Click handlers for user actions
     */

    private View.OnClickListener mOnDeviceInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Looked up on every click rather than cached, so a controller attached or removed
            // later is respected; with none, the click is dropped.
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                // Passes the video and position read at the moment of the click.
                controller.onChangedDeviceClick(CurrentVideoModel.getInstance().getCurrentVideo(),
                        CurrentVideoModel.getInstance().getCurrentVideoPosition());
            }
        }
    };

    private PlaybackControlsView.OnVideoControlButtonClickListener mOnVideoControlButtonClickListener =
            new PlaybackControlsView.OnVideoControlButtonClickListener() {

                @Override
                public void onPauseButtonClick() {
                    // Every button callback follows the same pattern: fetch the controller and
                    // forward the event only if one is attached.
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onPauseButtonClick();
                    }
                }

                @Override
                public void onPlayButtonClick() {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onPlayButtonClick();
                    }
                }

                @Override
                public void onSeek(long seekTo) {
                    // Seeking from the controls and dragging the seek bar both end in
                    // onSeekVideoPosition.
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onSeekVideoPosition(seekTo);
                    }
                }

                @Override
                public void onStopButtonClick() {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onStopButtonClick();
                    }
                }

                @Override
                public void onClosedCaptionsButtonClick(boolean show)  {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller)  {
                        controller.onClosedCaptionsButtonClick(show);
                    }
                }

                @Override
                public void onAudioButtonClick() {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onAudioTrackSelectionButtonClicked();
                    }
                }
            };

    private VideoControlSeekBar.OnVideoPositionChangeListener mOnVideoPositionChangeListener = new VideoControlSeekBar.OnVideoPositionChangeListener() {
        @Override
        public void onPositionChanged(long position) {
            // Forwards the new seek bar position to the controller as a seek request.
            PlayerCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.onSeekVideoPosition(position);
            }
        }
    };
}
