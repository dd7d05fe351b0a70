/*
 * Shows the player card split into header, body and footer layouts. The header offers close and
 * device-info actions, the body holds the image, playback controls and seek bar, and the footer
 * shows title and subtitle. On each onResume the action bar is hidden, the current video is loaded
 * from CurrentVideoModel, and the connected device is pushed into all three layouts. Status
 * messages are passed only to the body layout. Insets for the card root are applied in
 * onViewCreated and again on each local insets-changed broadcast, using a receiver that is
 * registered there and unregistered in onDestroyView.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.EdgeUtils;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BodyPlayerLayout;
import tv.belsario.ui.presentations.views.FooterPlayerLayout;
import tv.belsario.ui.presentations.views.HeaderPlayerLayout;
import tv.belsario.ui.presentations.views.PlaybackControlsView;
import tv.belsario.ui.presentations.views.VideoControlSeekBar;
import tv.belsario.utils.Logger;

/**
 * Fragment representing content for the Player card
 *
 */

public class PlayerCardFragmentV3 extends BaseFragment<PlayerCardContract.Controller> implements PlayerCardContract.View {

    private static final String LOG_TAG = "PlayerCardFragmentV3";

    private BodyPlayerLayout bodyPlayerLayout;
    private FooterPlayerLayout footerPlayerLayout;

    /**
     * Unlike the other layout fields, this one is public, so code outside the class can reach it
     * directly.
     */
    public HeaderPlayerLayout headerPlayerLayout;

    /**
     * Card root, looked up by id in onViewCreated; the receiver and registerForInsets depend on it
     * being set first.
     */
    private View rootView;

    /**
     * Public no-argument constructor, required so the framework can recreate the fragment.
     */
    public PlayerCardFragmentV3() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container here; the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.vzb_fragment_player_card_v3, container, false);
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
     * Runs only while EdgeUtils has cached activity insets; all four numeric offsets are zero, and
     * the flags are forwarded unchanged.
     */
    private void applyInsets() {
        if (null != EdgeUtils.getActivityInsets()) {
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: " + EdgeUtils.getActivityInsets());
            EdgeUtils.applyInsets(rootView, 0, 0, 0,
                    0,
                    false, true, false, true, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerPlayerLayout = view.findViewById(R.id.header_player_layout);
        // The close button dismisses the card locally, while device info goes through the
        // controller.
        headerPlayerLayout.setOnCloseButtonClickListener(closeButtonClickListener);
        headerPlayerLayout.setOnDeviceInfoClickListener(deviceInfoClickListener );

        bodyPlayerLayout = view.findViewById(R.id.body_player_layout);
        // Play, pause, stop, captions, audio and seek events from the body all go through the card
        // controller.
        bodyPlayerLayout.setOnVideoControlButtonClickListener(mOnVideoControlButtonClickListener);
        bodyPlayerLayout.setOnVideoPositionChangeListener(mOnVideoPositionChangeListener);

        // Receives no listeners; it is only filled with title, subtitle and device.
        footerPlayerLayout = view.findViewById(R.id.footer_player_layout);

        // Has to be assigned before applyInsets and registerForInsets, since the latter takes its
        // context from rootView.
        rootView = view.findViewById(R.id.vzb_player_card);
        applyInsets();
        // Registration happens after the immediate applyInsets, so cached insets take effect even
        // if no broadcast follows.
        registerForInsets();
    }

    private void registerForInsets() {
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first");
        // Removes any previous registration so the same receiver is never added twice, which would
        // double the work on each broadcast.
        unregisterForInsets();
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event");
        IntentFilter filter = new IntentFilter("tv.belsario.action.INSETS_CHANGED");
        // The manager is keyed by application context, so unregistering through getContext() later
        // reaches this same registration.
        LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterForInsets() {
        // Skipped when the fragment is detached and getContext() returns null.
        if (null != getContext()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        // Refreshing here means a video change made while paused is shown on return, or the card
        // is dismissed when no video is left.
        updateUIForVideo();

        // Read once and handed to every layout, so header, body and footer all show the same
        // device.
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        if (null != headerPlayerLayout) {
            headerPlayerLayout.setDevice(device);
        }
        if (null != bodyPlayerLayout) {
            bodyPlayerLayout.setDevice(device);
        }
        if (null != footerPlayerLayout) {
            footerPlayerLayout.setDevice(device);
        }

    }

    @Override
    public void showActionBar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d(LOG_TAG, "onDestroyView: unregistering receiver, context = " + getContext());
        // Unregisters so broadcasts no longer try to apply insets to a view that is gone.
        unregisterForInsets();
    }

    @Override
    public void updateUIForVideo() {
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        Logger.d(LOG_TAG, "updateUIForVideo current video = " + currentVideo + " body player layout = " + bodyPlayerLayout);
        // Only a missing current video dismisses the card; a layout that is still null is skipped,
        // leaving that part unfilled.
        if (null != currentVideo) {
            if (null != bodyPlayerLayout) {
                bodyPlayerLayout.loadImageURL(currentVideo.getImageURL());
            }
            if (null != footerPlayerLayout) {
                footerPlayerLayout.setTitle(currentVideo.getTitle());
                footerPlayerLayout.setSubTitle(currentVideo.getSubTitle());
            }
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
        // A null status is dropped, and only the body layout is updated from a status message.
        if (null != status) {
            Logger.d(LOG_TAG, "updateStatus - imageURL " + status.getImageURL());
            if (null != bodyPlayerLayout) {
                bodyPlayerLayout.updateStatus(status);
            }
        }
    }

    /*
    Click handlers for user actions
     */

    private final View.OnClickListener deviceInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The controller is fetched per click; without one, the device-change request is only
            // logged.
            PlayerCardContract.Controller controller = getCardController();
            Logger.d(LOG_TAG, "Device info clicked - controller = " + controller);
            if (controller != null) {
                // Sends the current video and its position at click time so the controller can
                // continue playback on another device.
                controller.onChangedDeviceClick(CurrentVideoModel.getInstance().getCurrentVideo(),
                        CurrentVideoModel.getInstance().getCurrentVideoPosition());
            }
        }
    };

    private final View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.d(LOG_TAG, "Close Button clicked");
            // Closes the card directly, without involving the controller.
            dismiss();
        }
    };

    private PlaybackControlsView.OnVideoControlButtonClickListener mOnVideoControlButtonClickListener =
            new PlaybackControlsView.OnVideoControlButtonClickListener() {

                @Override
                public void onPauseButtonClick() {
                    // Each playback callback below forwards to the controller only when one is
                    // attached, otherwise the event is lost.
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
                    // A seek from the playback controls and a seek bar change both map to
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
            // Passes the seek bar's new position to the controller as a seek target.
            PlayerCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.onSeekVideoPosition(position);
            }
        }
    };
}
