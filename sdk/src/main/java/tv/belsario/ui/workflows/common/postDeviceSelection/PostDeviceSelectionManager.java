// Workflow state run once a device is selected: plays the requested video on the phone when the
// phone was chosen, otherwise (signing the user in and connecting first if needed) starts it on the
// TV and shows the player card until the user is done with it.
package tv.belsario.ui.workflows.common.postDeviceSelection;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.device.ICurrentDeviceModel;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Fails when no device is selected or the selected TV cannot be connected; finishes otherwise.
 */
public class PostDeviceSelectionManager extends ParentStateManager {

    /**
     * True when the user picked the device on the device selection card, the state run just
     * before this one; otherwise the SDK chose it (no Wi-Fi, no TVs, smart play frequency...).
     */
    private final boolean mIsDeviceSelectedByUser;

    public PostDeviceSelectionManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
        mIsDeviceSelectedByUser = null != parentStateManager
                && parentStateManager.getChildStateManager() instanceof DeviceSelectionCardManager;
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) {
            return false;
        }

        ICurrentDeviceModel deviceModel = CurrentDeviceModelFactory.getInstance();
        if (deviceModel.isLocalDeviceSelected()) {
            playRequestedVideoOnPhone();
            onFinish();
        } else if (null != deviceModel.getConnectedScreenDevice() || null != deviceModel.getSelectedDevice()) {
            // The host signs the user in first when it asks for that
            startChild(UserAuthStateManager.class);
        } else {
            Logger.w(LOG_TAG, "No device selected");
            onFailure();
        }
        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {
        if (!super.onChildFinished(nextState)) {
            return false;
        }

        if (childStateManager instanceof UserAuthStateManager) {
            if (null != nextState) {
                // The host is signing the user in: EntryPointManagerV2.postAuth goes on from here
                onFinish();
            } else if (null != CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice()) {
                startVideoOnTV();
            } else {
                // Selected but not connected yet (e.g. a device switch): the device card connects it
                startChild(DeviceCardManager.class);
            }
        } else if (childStateManager instanceof DeviceCardManager) {
            if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()) {
                startVideoOnTV();
            } else {
                onFailure();
            }
        } else {
            // The player card is closed
            onFinish();
        }
        return true;
    }

    /**
     * Starts the requested video on the connected TV, then shows the player card. A TV that has
     * just connected already starts the requested video by itself (CurrentVideoModel), so a start
     * that fails here can still leave a video playing; the player card finishes at once when none
     * is.
     */
    private void startVideoOnTV() {
        CurrentVideoModel.getInstance().start(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean started) {
                Logger.d(LOG_TAG, "Requested video started on the TV");
                showPlayerCard();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "Requested video not started here: " + error.getMessage());
                showPlayerCard();
            }
        });
    }

    private void showPlayerCard() {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (isStateStartedOrResumed()) {
                    startChild(PlayerCardManager.class);
                }
            }
        });
    }

    /**
     * Hands the requested video to the host to play on the phone (through the smart play request's
     * callback when there is one), then closes the SDK's cards.
     */
    private void playRequestedVideoOnPhone() {
        CurrentVideoModel videoModel = CurrentVideoModel.getInstance();
        VideoInfo requestedVideo = videoModel.getRequestedVideo();

        if (null != requestedVideo && null != requestedVideo.getAppVideoObject()) {
            Logger.d(LOG_TAG, "Playing the requested video on the phone");
            MetricsAdapter.newMobileView(requestedVideo);

            BelsarioStatus status = new BelsarioStatus(mIsDeviceSelectedByUser
                    ? BelsarioStatus.USER_SELECTED_PLAY_ON_PHONE
                    : BelsarioStatus.CONFIG_FORCES_TO_PLAY_ON_PHONE);
            BelsarioContext.getInstance().playVideoOnPhone(BelsarioUi.getStackManager().getPresentingActivity(),
                    requestedVideo.getAppVideoObject(), videoModel.getRequestedVideoPosition(),
                    !videoModel.shouldRequestedVideoNotAutoPlay(), status, videoModel.getLastVideoStatus());

            // Played now, so a TV connected later does not start it as well
            videoModel.setRequestedVideo(null, 0);
        }

        BelsarioUi.getStackManager().dismissAllCards();
    }
}
