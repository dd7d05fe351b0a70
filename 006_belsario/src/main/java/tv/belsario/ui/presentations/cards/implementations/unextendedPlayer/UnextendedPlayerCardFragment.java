/*
 * Shows a compact player card: a titled image of the current video, with an extend button stacked
 * on its bottom right, and a device status view with a disconnect button and an audio controller.
 * Device and video data are pulled from the shared current device and current video models on
 * resume and whenever the view callbacks fire. Button presses go to the card controller when one
 * is attached. The root view is kept so that cached window insets can be applied after creation
 * and again on each local insets-changed broadcast. The receiver is registered in onViewCreated
 * and unregistered in onDestroyView.
 */
package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.EdgeUtils;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceStatusView;
import tv.belsario.ui.presentations.views.TitledImageView;
import tv.belsario.ui.presentations.views.BelsarioImageButton;
import tv.belsario.utils.Logger;

/**
 * Unextended player card UI implementation
 */
public class UnextendedPlayerCardFragment extends BaseFragment<UnextendedPlayerCardContract.Controller>
        implements UnextendedPlayerCardContract.View {

    private static final String LOG_TAG = "UnextendedPlayerCardFragment";

    private TitledImageView mTitledImageView;
    private BelsarioImageButton mExtendButton;
    private DeviceStatusView mDeviceStatusView;

    /**
     * Kept so that a hideExtendButton call made before the view exists still takes effect when
     * onViewCreated builds the button.
     */
    private boolean mShowExtendButton = true;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_unextended_player_card, container, false);
    }

    /**
     * Assigned in onViewCreated and read by applyInsets, registerForInsets and the receiver, which
     * returns early while it is still null.
     */
    private View rootView; // Store the root view reference

    /**
     * Receives the broadcast indicating that status bar or navigation bar insets have changed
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
     * Acts only once EdgeUtils has cached activity insets; until then the root view is left as
     * laid out, and a later broadcast can apply them.
     */
    private void applyInsets() {
        // Apply cached insets (if available)
        if (null != EdgeUtils.getActivityInsets()) {
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: "
                    + EdgeUtils.getActivityInsets());
            EdgeUtils.applyInsets(rootView, 0, 0, 0, 0, false, true, false, true, true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The extend button is built in code rather than found in the layout, and is then stacked
        // onto the titled image below.
        mExtendButton = new BelsarioImageButton(getActivity(), null, R.attr.vzb_playerExtendButtonStyle);
        mExtendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_extend));
        mExtendButton.setOnClickListener(mOnExtendButtonClicked);
        mExtendButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_player_controls_button));
        // Honours a hideExtendButton call made before the view was created.
        mExtendButton.setVisibility(mShowExtendButton ? View.VISIBLE : View.GONE);

        mTitledImageView = view.findViewById(R.id.unextendedPlayer_titledImage);
        mTitledImageView.stackViewOnImageBottomRight(mExtendButton);
        mDeviceStatusView = view.findViewById(R.id.unextendedPlayer_device_status);
        mDeviceStatusView.setOnDisconnectionButtonClickListener(mOnDisconnectButtonClicked);
        mDeviceStatusView.showAudioController(true);

        // Must be stored before applyInsets and registerForInsets run, because both use it.
        rootView = view; // Store the root view reference

        applyInsets();

        // Register for insets changed event
        registerForInsets();
    }

    private void registerForInsets() {
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first");
        // Unregistering first keeps a repeated onViewCreated from registering the same receiver a
        // second time.
        unregisterForInsets();

        // Register for insets changed event
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event");
        IntentFilter filter = new IntentFilter("tv.belsario.action.INSETS_CHANGED");
        // Uses the root view's context, so rootView must already be set when this runs.
        LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterForInsets() {
        // getContext is null when the fragment is not attached, and then nothing is unregistered.
        if (null != getContext()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls the selected device, its state and the current video from the shared models each
        // time the card resumes.
        setCurrentDevice();
        setCurrentDeviceState();
        setCurrentVideo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.d(LOG_TAG, "onDestroyView: unregistering receiver, context = " + getContext());
        // Pairs with the registration made in onViewCreated.
        unregisterForInsets();
    }

    @Override
    public void onSelectedDeviceStateChanged() {
        setCurrentDevice();
        setCurrentDeviceState();
    }

    @Override
    public void onVideoInfoUpdated() {
        setCurrentVideo();
    }

    /**
     * May be called before the view exists: the flag is stored, and if the button is already built
     * it is hidden at once.
     */
    public void hideExtendButton() {
        mShowExtendButton = false;
        if (null != mExtendButton) {
            mExtendButton.setVisibility(View.GONE);
        }
    }

    /**
     * The null check lets this refresher run before onViewCreated has found the status view; the
     * device from the model is passed through as is.
     */
    private void setCurrentDevice() {
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        if (null != mDeviceStatusView) {
            mDeviceStatusView.setDevice(device);
        }
    }

    private void setCurrentDeviceState() {
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        if (null != mDeviceStatusView) {
            mDeviceStatusView.setState(deviceState);
        }
    }

    /**
     * When there is no current video, the title, subtitle and image keep their previous values,
     * but the device status view is told that nothing is playing.
     */
    private void setCurrentVideo() {
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();

        if (null != videoInfo) {
            if (null != mTitledImageView) {
                mTitledImageView.setTitle(videoInfo.getTitle());
                mTitledImageView.setSubTitle(videoInfo.getSubTitle());
                mTitledImageView.loadImageURL(videoInfo.getImageURL());
            }
        }

        if (null != mDeviceStatusView) {
            mDeviceStatusView.setIsPlayingVideo(null != videoInfo);
        }
    }

    /**
     * A press is dropped when no card controller is attached; the disconnect listener below
     * follows the same rule.
     */
    private View.OnClickListener mOnExtendButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UnextendedPlayerCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.userDidPressExtendPlayer();
            }
        }
    };

    private View.OnClickListener mOnDisconnectButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UnextendedPlayerCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.userDidPressDisconnect();
            }
        }
    };
}
