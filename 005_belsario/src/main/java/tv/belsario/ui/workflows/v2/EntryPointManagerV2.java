package tv.belsario.ui.workflows.v2;

import android.app.Activity;

import androidx.annotation.NonNull;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayCardVisibility;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ConfigMode;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.castBar.CastBarManager;
import tv.belsario.ui.workflows.common.entryPoint.castIcon.CastIconManager;
import tv.belsario.ui.workflows.common.entryPoint.deepLink.DeepLinkManager;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.SmartHelpManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Root of the v2 workflow tree. Each entry method sets the starting activity, starts this state
 * and then its first child. onChildFinished picks the next child from what the finished child
 * reports.
 */
public class EntryPointManagerV2 extends EntryPointManager {

    private VideoInfo deepLinkedVideo;
    private boolean didConfirmConfig;

    private boolean didSetConfigFetchListener;

    public EntryPointManagerV2() {
        super(null);
    }

    @Override
    public void smartHelp(@NonNull SmartHelpOptions smartHelpOptions, Activity activity) {
        super.smartHelp(smartHelpOptions, activity);

        // Once this state is started, activity changes will be tracked
        // using ActivityLifecycleManager. This call informs that the
        // activity stack should start with the specified activty
        BelsarioUi.getStackManager().setActivity(activity);

        // Start the state at the top
        start();

        // Start the first child state
        startChild(SmartHelpManager.class);
    }

    @Override
    public void castIcon(Activity activity) {
        super.castIcon(activity);

        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);

        // Once this state is started, activity changes will be tracked
        // using ActivityLifecycleManager. This call informs that the
        // activity stack should start with the specified activty
        BelsarioUi.getStackManager().setActivity(activity);

        // Cleanup the old state
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);
        // The cast icon starts without a requested video and without a pre-selection, so values
        // left from an earlier flow are not reused.
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Start the state at the top
        start();

        // Start the 1st child
        startChild(CastIconManager.class);
    }

    @Override
    public void castBar(Activity activity) {
        super.castBar(activity);

        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_BAR);

        // Once this state is started, activity changes will be tracked
        // using ActivityLifecycleManager. This call informs that the
        // activity stack should start with the specified activty
        BelsarioUi.getStackManager().setActivity(activity);

        // Cleanup the old state
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Start the state at the top
        start();

        // Start the 1st child
        startChild(CastBarManager.class);
    }

    @Override
    public void smartPlay(Activity activity, BelsarioRequest videoRequestInfo, SmartPlayOptions smartPlayOptions) {
        super.smartPlay(activity, videoRequestInfo, smartPlayOptions);

        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();

        MetricsAdapter.sdkEntry(requestedVideo, EntryPoint.SMART_PLAY);

        // Once this state is started, activity changes will be tracked
        // using ActivityLifecycleManager. This call informs that the
        // activity stack should start with the specified activty
        BelsarioUi.getStackManager().setActivity(activity);

        // Cleanup pre select
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Forced card visibility disables automatic device selection
        if (smartPlayOptions.smartPlayCardVisibility == SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow) {
            // With a forced card, automatic device selection is turned off so the card is always
            // offered.
            BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None, true);
        }

        // Start the state at the top
        start();

        startChild(SmartPlayManager.class);
    }

    @Override
    public void deeplink(String deeplinkGUID, Activity currentActivity) {
        super.deeplink(deeplinkGUID, currentActivity);

        // Once this state is started, activity changes will be tracked
        // using ActivityLifecycleManager. This call informs that the
        // activity stack should start with the specified activty
        BelsarioUi.getStackManager().setActivity(currentActivity);

        // Cleanup pre select
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Get VideoInfo
        didConfirmConfig = false;
        deepLinkedVideo = null;
        getVideoInfo(deeplinkGUID);
    }

    @Override
    public void switchDevice(DeviceInstance targetDevice) {
        super.switchDevice(targetDevice);

        // Capture current video information before the device switch
        CurrentVideoModel.getInstance().saveCurrentToRequestedVideo();

        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // With no target device, the user picks one on the selection card.
        if (null == targetDevice) {

            Logger.v(LOG_TAG, "\n");

            // Start the state at the top
            start();

            // Start the 1st child
            startChild(DeviceSelectionCardManager.class);

        } else {

            // Once device selection is complete, SDK should not play the requested video
            CurrentVideoModel.getInstance().setRequestedVideoShouldNotAutoPlay(true);

            // Disconnect from current device
            CurrentDeviceModelFactory.getInstance().deselect(false);

            // Select target device
            CurrentDeviceModelFactory.getInstance().select(targetDevice);

            Logger.v(LOG_TAG, "\n");

            start();

            startChild(PostDeviceSelectionManager.class);
        }
    }

    @Override
    public void postAuth(Activity activity) {
        super.postAuth(activity);

        // Once this state is started, activity changes will be tracked
        // using ActivityLifecycleManager. This call informs that the
        // activity stack should start with the specified activty
        BelsarioUi.getStackManager().setActivity(activity);

        // Is user logged in?
        if (null != BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus()) {
            // Device pre-selected previously
            if (null != CurrentDeviceModelFactory.getInstance().getPreSelectedDevice()) {

                start();
                startChild(DeviceSelectionCardManager.class);

            } else {

                start();
                startChild(PostDeviceSelectionManager.class);

            }
        } else {
            Logger.d(LOG_TAG, "Not starting post auth workflow because user is not logged in");
        }
    }

    @Override
    public boolean onFinish(TreeStateManager exitState) {
        boolean ret = super.onFinish(exitState);
        Logger.d(BASE_LOG_TAG, "\n");
        return ret;
    }

    @Override
    public boolean onFailure() {
        boolean ret = super.onFailure();
        Logger.d(BASE_LOG_TAG, "\n");
        return ret;
    }

    /**
     * childStateManager is the child that just finished. childState is the next state it reported,
     * or null when it reported none.
     */
    @Override
    protected boolean onChildFinished(TreeStateManager childState) {
        if (!super.onChildFinished(childState)) {
            return false;
        }

        // Smart help continues only into automatic device selection or the smart handoff device
        // card. Any other result ends the workflow.
        if (childStateManager instanceof SmartHelpManager) {
            if (childState instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
            } else if (childState instanceof SmartHandoffDeviceCardManager) {
                startChild(SmartHandoffDeviceCardManager.class);
            } else {
                onFinish();
            }
        } else if (childStateManager instanceof CastIconManager
                   || childStateManager instanceof CastBarManager
                   || childStateManager instanceof SmartPlayManager
                   || childStateManager instanceof DeepLinkManager) {

            // A null next state from these entry points defaults to automatic device selection.
            if (null == childState || childState instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
            } else if (childState instanceof DeviceCardManager) {
                startChild(DeviceCardManager.class);
            } else if (childState instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
            }

        } else if (childStateManager instanceof AutomaticDeviceSelectionManager) {

            // A null next state after automatic selection falls back to the manual selection card.
            if (null == childState || childState instanceof DeviceSelectionCardManager) {
                startChild(DeviceSelectionCardManager.class);
            } else if (childState instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
            } else if (childState instanceof DeviceCardManager) {
                startChild(DeviceCardManager.class);
            }

        } else if (childStateManager instanceof DeviceSelectionCardManager) {

            // A device connected only to the phone needs no device card, so the flow goes straight
            // to post-selection.
            if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {

                startChild(PostDeviceSelectionManager.class);

            } else {

                DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
                if (null != device) {
                    // A video picked through the cast icon becomes the requested video before the
                    // card starts, so later states see it.
                    if(null != CurrentVideoModel.getInstance().getRequestedCastIconVideo()){
                        CurrentVideoModel.getInstance().switchCastIconVideoToRequestedVideo();
                    }
                    // No device selected means the user left the card without choosing, so the
                    // workflow ends.
                    startChild(DeviceCardManager.class);
                } else {
                    onFinish();
                }
            }

        } else if (childStateManager instanceof DeviceCardManager) {

            // If a smart handoff device is selected, start the card manager for it
            if (childState instanceof SmartHandoffDeviceCardManager) {
                startChild(SmartHandoffDeviceCardManager.class);
            } else {
                // Nothing requested or playing means there is nothing to hand off, so all cards
                // are dismissed and the workflow ends.
                if ((null == CurrentVideoModel.getInstance().getRequestedVideo()) &&
                        (null == CurrentVideoModel.getInstance().getCurrentVideo())) {
                    // Dismiss all cards
                    BelsarioUi.getStackManager().dismissAllCards();
                    onFinish();
                } else {
                    startChild(PostDeviceSelectionManager.class);
                }
            }

        } else if (childStateManager instanceof SmartHandoffDeviceCardManager
                   && childState instanceof SmartHandoffCompletionCardManager) {

            startChild(SmartHandoffCompletionCardManager.class);

        } else if (childStateManager instanceof SmartHandoffDeviceCardManager
                   || childStateManager instanceof SmartHandoffCompletionCardManager) {

            // Dismiss all cards
            BelsarioUi.getStackManager().dismissAllCards();

            onFinish();

        } else if (childStateManager instanceof PostDeviceSelectionManager) {

            onFinish();
        }

        return true;
    }

    /**
     * In NO_CONFIG_MODE, a config fetch listener is registered at most once per instance, and it
     * removes itself after either result. If config is available, it is confirmed right away.
     */
    private void getVideoInfo(final String guid) {
        // First check if the config mode is NO_CONFIG_MODE
        if (ConfigManager.getInstance().getConfigMode() == ConfigMode.NO_CONFIG_MODE
                && !didSetConfigFetchListener) {
            Logger.d(LOG_TAG, "Config not available, adding config fetch listener");
            ICommandCallback configFetchListener = new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean body) {
                    // On a successful fetch, the deep link starts here only if the video arrived
                    // first. Otherwise the video callback starts it.
                    if (body) {
                        Logger.d(LOG_TAG, "On fetch config");
                        didConfirmConfig = true;
                        if (null != deepLinkedVideo) {
                            startDeepLink();
                        }
                    } else {
                        Logger.d(LOG_TAG, "Failed to get config on Deeplink");
                        EntryPointManagerV2.this.onFailure();
                    }
                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "Failed to get config on Deeplink: " + error.getMessage());
                    EntryPointManagerV2.this.onFailure();
                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                    // Config failure ends the workflow and returns to the launcher activity.
                    goToLauncherActivity();
                }
            };

            BelsarioContext.getInstance().addConfigFetchListener(configFetchListener);
            didSetConfigFetchListener = true;
        } else if (ConfigManager.getInstance().getConfigMode() != ConfigMode.NO_CONFIG_MODE) {
            Logger.d(LOG_TAG, "Config is available");
            didConfirmConfig = true;
        }

        // Then fetch the video info
        if (null == deepLinkedVideo) {
            Logger.d(LOG_TAG, String.format("[%s] 1. get VideoInfo", guid));

            VideoInfo sourceVideoInfo = new VideoInfo();
            sourceVideoInfo.fetchVideoInfoForGUID(guid, new ICommandCallback<VideoInfo>() {
                @Override
                public void onSuccess(VideoInfo videoInfo) {
                    Logger.d(LOG_TAG, String.format("%s 1. got info for %s", guid, videoInfo.getTitle()));

                    deepLinkedVideo = videoInfo;
                    // If config is still pending, the config listener starts the deep link once it
                    // is confirmed.
                    if (didConfirmConfig) {
                        startDeepLink();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, String.format("[%s] 1. failed to fetch videoInfo: %s", guid, error.getMessage()));

                    // Called here if the deeplink GUID fetch fails
                    EntryPointManagerV2.this.onFailure();
                    goToLauncherActivity();
                }
            });
        }

    }

    /**
     * Posted to the UI thread so the requested video and state start happen there, whichever
     * thread delivered the callback.
     */
    private void startDeepLink() {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                Logger.d(LOG_TAG, "Starting deeplink");
                MetricsAdapter.sdkEntry(deepLinkedVideo, EntryPoint.DEEP_LINK);

                // Request the deep linked video
                CurrentVideoModel.getInstance().setRequestedVideo(deepLinkedVideo, 0);

                // Start the state at the top
                start();

                // Start the 1st child
                startChild(DeepLinkManager.class);
            }
        });
    }
}
