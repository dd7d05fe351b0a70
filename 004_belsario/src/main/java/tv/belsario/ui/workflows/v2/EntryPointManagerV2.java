/*
 * Routes each SDK entry point (smart help, cast icon, cast bar, smart play, deep link, switch
 * device, post-auth) into a tree of child state managers, then chains the children as each one
 * finishes. Each entry method calls the parent implementation, prepares the shared singleton video
 * and device models, calls start() and then startChild() with the first child. onChildFinished
 * looks at which child just ended (childStateManager) and the suggested nextState, and either
 * starts the next child or finishes. A deep link with a GUID waits on two asynchronous results, a
 * config fetch and a video lookup, and starts DeepLinkManager only once both are in.
 */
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
 * works with DeviceSelectionCardManager as its child
 */

public class EntryPointManagerV2 extends EntryPointManager {

    /**
     * Set once a config fetch listener is registered and never cleared here, so one instance
     * registers that listener at most once.
     */
    private boolean didSetConfigFetchListener;
    /**
     * Video returned for the deep-link GUID. deeplink() resets it to null, and it stays null until
     * the lookup succeeds.
     */
    private VideoInfo deepLinkedVideo;
    /**
     * True once config is known to be available, either right away or through the fetch listener.
     * deeplink() resets it before each GUID lookup.
     */
    private boolean didConfirmConfig;

    public EntryPointManagerV2() {
        super(null);
    }

    /**
     * Smart Help entry point
     *
     * @param smartHelpOptions
     * @param activity
     */
    @Override
    public void smartHelp(@NonNull SmartHelpOptions smartHelpOptions, Activity activity) {
        super.smartHelp(smartHelpOptions, activity);

        // The activity is recorded on the stack manager before start() and startChild(), in the
        // same order as the other entry points that take an activity.
        BelsarioUi.getStackManager().setActivity(activity);
        start();
        startChild(SmartHelpManager.class);
    }

    /**
     * Cast Icon entry point
     *
     * @param activity
     */
    @Override
    public void castIcon(Activity activity) {
        super.castIcon(activity);

        // The cast icon entry has no video, so the metric is sent with a null video.
        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);

        BelsarioUi.getStackManager().setActivity(activity);
        // Clears any earlier requested video (position 0L), so a video from a previous flow does
        // not carry into this cast icon flow.
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0L);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();
        start();
        startChild(CastIconManager.class);
    }

    /**
     * Cast Bar entry point
     *
     * @param activity
     */
    @Override
    public void castBar(Activity activity) {
        super.castIcon(activity);

        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_BAR);

        BelsarioUi.getStackManager().setActivity(activity);
        // Same reset as the cast icon path, so the cast bar flow also begins with no requested
        // video and no pre-selected device.
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0L);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();
        start();
        startChild(CastBarManager.class);
    }

    /**
     * Smart Play entry point
     *
     * @param activity
     * @param smartPlayOptions
     */
    @Override
    public void smartPlay(Activity activity, BelsarioRequest belsarioRequest, SmartPlayOptions smartPlayOptions) {
        super.smartPlay(activity, belsarioRequest, smartPlayOptions);

        // Read after super.smartPlay returns, so the metric reports the requested video as it
        // stands at that point.
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        MetricsAdapter.sdkEntry(videoInfo, EntryPoint.SMART_PLAY);


        BelsarioUi.getStackManager().setActivity(activity);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // If application requested SmartPlay card forced to be shown,
        // then call start connection with "None" policy
        if (smartPlayOptions.smartPlayCardVisibility ==
            SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow) {
            // When the app forces the SmartPlay card to show, the automatic device selection
            // policy for this workflow state is set to None before the workflow starts.
            BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().
                    setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None, true);
        }

        start();
        startChild(SmartPlayManager.class);
    }

    /**
     * Cast To Device entry point
     *
     * @param guid
     * @param deviceType
     * @param deviceIP
     * @param deviceName
     * @param activity
     */
    @Override
    public void deeplink(String guid, String deviceType, String deviceIP, String deviceName, Activity activity) {
        super.deeplink(guid, deviceType, deviceIP, deviceName, activity);
        Logger.d(LOG_TAG, "deeplink: guid=" + guid + ", deviceType=" + deviceType + ", deviceIp=" + deviceIP + ", deviceName=" + deviceName);

        BelsarioUi.getStackManager().setActivity(activity);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();
        // A non-blank GUID takes priority over device fields. For example, a guid of "  " is
        // blank, so the call falls through to the deviceType branch.
        if (null != guid && !guid.isBlank()) {
            // Both flags are reset so that getVideoInfo's two callbacks coordinate from a clean
            // state for this GUID.
            didConfirmConfig = false;
            deepLinkedVideo = null;
            getVideoInfo(guid);

        } else if (null != deviceType) {
            // Without a GUID, a non-null deviceType connects straight to the receiver; deviceIP
            // and deviceName are passed as given.
            connectToReceiver(deviceType, deviceIP, deviceName);
        } else {
            // With neither a GUID nor a device type there is nothing to open, so the manager
            // finishes at once.
            onFinish();
        }
    }

    /**
     * Switch Device entry point
     *
     * @param device - can be null
     */
    @Override
    public void switchDevice(DeviceInstance device) {
        super.switchDevice(device);

        // save the current video as the requested video
        CurrentVideoModel.getInstance().saveCurrentToRequestedVideo();

        // The pre-selection is cleared on both branches below, so an explicit device or the card's
        // choice is the one that counts.
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // If device is null, show the device selection card
        if (null == device) {
            Logger.v(LOG_TAG, "\n");
            start();
            startChild(DeviceSelectionCardManager.class);
        }
        // Device is not null, select it and continue with post device selection
        else {
            // Marks the saved video so it does not auto-play, then drops the current device
            // (deselect(false)) before selecting the new one. PostDeviceSelectionManager then
            // starts with the new device already selected.
            CurrentVideoModel.getInstance().setRequestedVideoShouldNotAutoPlay(true);
            CurrentDeviceModelFactory.getInstance().deselect(false);
            CurrentDeviceModelFactory.getInstance().select(device);

            Logger.v(LOG_TAG, "\n");
            start();
            startChild(PostDeviceSelectionManager.class);
        }
    }

    /**
     * Post-Auth Workflow entry point
     *
     * @param activity
     */
    @Override
    public void postAuth(Activity activity) {
        super.postAuth(activity);

        BelsarioUi.getStackManager().setActivity(activity);

        // The post-auth workflow runs only when the authentication adapter reports a non-null
        // status; otherwise it only logs.
        if (null != BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus()) {
            // If there is already a pre-selected device, let Device Card Manager automatically pick up
            // the device
            if (null != CurrentDeviceModelFactory.getInstance().getPreSelectedDevice()) {
                start();
                startChild(DeviceSelectionCardManager.class);
            }
            // If no pre-selected device already, then just trigger regular post device selection
            else {
                start();
                startChild(PostDeviceSelectionManager.class);
            }
        } else {
            Logger.d(LOG_TAG, "Not starting post auth workflow because user is not logged in");
        }
    }

    @Override
    public boolean onFinish(TreeStateManager nextState) {
        // Delegates to the parent and keeps its result; the extra log line only adds a blank
        // separator.
        boolean ret = super.onFinish(nextState);
        Logger.d(BASE_LOG_TAG, "\n");
        return ret;
    }

    @Override
    public boolean onFailure() {
        boolean ret = super.onFailure();
        Logger.d(BASE_LOG_TAG, "\n");
        return ret;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {
        // If the parent declines the transition, no child is started and false is passed on.
        if (!super.onChildFinished(nextState)) {
            return false;
        }

        // from SmartHelpManager?
        if (childStateManager instanceof SmartHelpManager) {
            // After smart help, automatic device selection is the only continuation; any other
            // nextState, including null, ends the workflow.
            if (nextState instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
            } else {
                onFinish();
            }

            return true;
        }

        // from CastIconManager, CastBarManager, SmartPlayManager or DeepLinkManager?
        if (childStateManager instanceof CastIconManager || childStateManager instanceof CastBarManager || childStateManager instanceof SmartPlayManager || childStateManager instanceof DeepLinkManager) {
            // A null nextState defaults to automatic device selection. An explicit
            // DeviceCardManager or PostDeviceSelectionManager skips that step.
            if (null == nextState || nextState instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
            } else if (nextState instanceof DeviceCardManager) {
                startChild(DeviceCardManager.class);
            } else if (nextState instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
            }

            return true;
        }

        // from AutomaticDeviceSelectionManager?
        if (childStateManager instanceof AutomaticDeviceSelectionManager) {
            // After automatic selection, a null nextState defaults to the manual device selection
            // card.
            if (null == nextState || nextState instanceof DeviceSelectionCardManager) {
                startChild(DeviceSelectionCardManager.class);
            } else if (nextState instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
            } else if (nextState instanceof DeviceCardManager) {
                startChild(DeviceCardManager.class);
            }

            return true;
        }

        // from DeviceSelectionCardManager?
        if (childStateManager instanceof DeviceSelectionCardManager) {
            // Phone connected: continue with post device selection
            CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
            // When the selection card leaves the phone connected, the device card is skipped and
            // post device selection runs directly.
            if (deviceState == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
                startChild(PostDeviceSelectionManager.class);
                return true;
            }

            // Expected next states: DeviceCardManager OR finish
            if (null != CurrentDeviceModelFactory.getInstance().getSelectedDevice()) {
                // Use the cast icon video as the requested video, if there is one
                if(null != CurrentVideoModel.getInstance().getRequestedCastIconVideo()) {
                    // A video held from the cast icon flow becomes the requested video before the
                    // device card opens, so the card and later steps act on it.
                    CurrentVideoModel.getInstance().switchCastIconVideoToRequestedVideo();
                }
                startChild(DeviceCardManager.class);
            } else {
                onFinish();
            }

            return true;
        }

        // from DeviceCardManager?
        if (childStateManager instanceof DeviceCardManager) {
            // Had cast request?
            Logger.d(LOG_TAG, "DeviceCardManager finished: requestedVideo = " + CurrentVideoModel.getInstance().getRequestedVideo() + ", currentVideo = " + CurrentVideoModel.getInstance().getCurrentVideo());
            // Finishes only when there is neither a requested video nor a current video; if either
            // exists, post device selection continues.
            if (null == CurrentVideoModel.getInstance().getRequestedVideo() && null == CurrentVideoModel.getInstance().getCurrentVideo()) {
                onFinish();
            } else {
                // otherwise, continue with post device selection
                startChild(PostDeviceSelectionManager.class);
            }

            return true;
        }

        // from PostDeviceSelectionManager?
        if (childStateManager instanceof PostDeviceSelectionManager) {
            final CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
            final CurrentDeviceModel.DeviceRoute deviceRoute = CurrentDeviceModelFactory.getInstance().getSelectedDeviceRoute();
            Logger.d(LOG_TAG, "PostDeviceSelectionManager finished. " + "DeviceState: " + deviceState + ", DeviceRoute: " + deviceRoute);
            // Returns to the device card only when a screen is connected and the route is not
            // PLAYER. For example, SCREEN_CONNECTED with route PLAYER finishes the workflow.
            if ((deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) &&
                (deviceRoute != CurrentDeviceModel.DeviceRoute.PLAYER)) {
                startChild(DeviceCardManager.class);
            } else {
                onFinish();
            }

            return true;
        }

        // A child type not matched above still reports true but starts no further child.
        return true;
    }

    /**
     * Runs the config check and the GUID lookup side by side. Whichever result arrives second
     * calls startDeepLink(), since each side checks the other's flag.
     */
    private void getVideoInfo(String guid) {

        // Listen to config fetch so we only start deeplinking once config is initialized
        if (ConfigManager.getInstance().getConfigMode() == ConfigMode.NO_CONFIG_MODE && !didSetConfigFetchListener) {
            Logger.d(LOG_TAG, "Config not available, adding config fetch listener");
            ICommandCallback configFetchListener = new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    // Config arriving first sets the flag but waits for the video. If the video is
                    // already stored, the deep link starts here.
                    if (success) {
                        Logger.d(LOG_TAG, "On fetch config");
                        didConfirmConfig = true;
                        if (null != deepLinkedVideo) {
                            startDeepLink();
                        }
                    } else {
                        Logger.d(LOG_TAG, "Failed to get config on Deeplink");
                        EntryPointManagerV2.this.onFailure();
                    }

                    // The listener removes itself after handling success or a false result, so it
                    // fires only for this fetch.
                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "Failed to get config on Deeplink: "+error.getMessage());
                    EntryPointManagerV2.this.onFailure();
                    BelsarioContext.getInstance().removeConfigFetchLister(this);

                    // On a config error the workflow fails and control moves to the launcher
                    // activity.
                    goToLauncherActivity();
                }
            };

            BelsarioContext.getInstance().addConfigFetchListener(configFetchListener);
            didSetConfigFetchListener = true;

        } else {
            Logger.d(LOG_TAG, "Config is available");
            // This branch also runs when config is still missing but a listener was registered
            // earlier; config is then treated as confirmed.
            didConfirmConfig = true;
        }

        // Call API to query videoInfo for GUID
        if (null == deepLinkedVideo) {
            Logger.d(LOG_TAG, String.format("[%s] 1. get VideoInfo", guid));

            VideoInfo vi = new VideoInfo();
            vi.fetchVideoInfoForGUID(guid, new ICommandCallback<VideoInfo>() {
                @Override
                public void onSuccess(VideoInfo videoInfo) {
                    Logger.d(LOG_TAG, String.format("%s 1. got info for %s", guid, videoInfo.getTitle()));
                    // Stores the video before checking the flag. If config is not yet confirmed,
                    // the config listener starts the deep link later.
                    deepLinkedVideo = videoInfo;
                    if (didConfirmConfig) {
                        startDeepLink();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, String.format("[%s] 1. failed to fetch videoInfo: %s", guid, error.getMessage()));
                    // A failed lookup fails the workflow and moves to the launcher activity, just
                    // as a config error does.
                    EntryPointManagerV2.this.onFailure();

                    goToLauncherActivity();
                }
            });
        }
    }

    private void startDeepLink() {
        // Posted to the UI thread, so start() and startChild() run there whichever thread
        // delivered the callback.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                Logger.d(LOG_TAG, "Starting deeplink");
                // Start deeplink manager with the video retrieved
                MetricsAdapter.sdkEntry(deepLinkedVideo, EntryPoint.DEEP_LINK);
                // The fetched video becomes the requested video at position 0L before
                // DeepLinkManager starts, so the deep-link child finds it in CurrentVideoModel.
                CurrentVideoModel.getInstance().setRequestedVideo(deepLinkedVideo, 0L);
                start();
                startChild(DeepLinkManager.class);
            }
        });
    }

}
