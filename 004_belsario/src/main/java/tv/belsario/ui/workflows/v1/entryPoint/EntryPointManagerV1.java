package tv.belsario.ui.workflows.v1.entryPoint;

import android.app.Activity;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ConfigMode;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.castBar.CastBarManager;
import tv.belsario.ui.workflows.common.entryPoint.castIcon.CastIconManager;
import tv.belsario.ui.workflows.common.entryPoint.deepLink.DeepLinkManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Entry point for the v1 workflows. Each public entry sets the activity that hosts the UI, adjusts
 * the video and device pre-selection, then restarts this manager with a single child workflow.
 * onChildFinished decides which child runs next.
 */
public class EntryPointManagerV1 extends EntryPointManager {
    // Flags for deeplink and config
    private boolean didSetConfigFetchListener;
    /**
     * Set to true once config is known to be usable for the pending deeplink. Together with
     * deepLinkedVideo it gates startDeepLink, because the config fetch and the GUID lookup can
     * finish in either order.
     */
    private boolean didConfirmConfig;

    /**
     * Non-null only after the GUID lookup succeeds. It is cleared on every GUID deeplink so that
     * getVideoInfo runs a fresh lookup.
     */
    private VideoInfo deepLinkedVideo;

    public EntryPointManagerV1() {
        super(null);
    }

    @Override
    public void castIcon(Activity activityForDecor) {
        super.castIcon(activityForDecor);
        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);
        BelsarioUi.getStackManager().setActivity(activityForDecor);

        // Clear pre-selection
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        start();
        startChild(CastIconManager.class);
    }

    @Override
    public void castBar(Activity activityForDecor) {
        super.castIcon(activityForDecor);

        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_BAR);
        BelsarioUi.getStackManager().setActivity(activityForDecor);

        // Clear pre-selection
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        start();
        startChild(CastBarManager.class);
    }

    @Override
    public void smartPlay(Activity activityForDecor, BelsarioRequest belsarioRequest, SmartPlayOptions options) {
        super.smartPlay(activityForDecor, belsarioRequest, options);

        // Read after the super call, so the metrics see whatever requested video that call left in
        // place.
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        MetricsAdapter.sdkEntry(videoInfo, EntryPoint.SMART_PLAY);
        BelsarioUi.getStackManager().setActivity(activityForDecor);

        // Clear pre-selection
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        start();
        startChild(SmartPlayManager.class);
    }

    @Override
    public void deeplink(String guid, String friendlyName, String ipAddress, String machineId, Activity activityForDecor) {
        super.deeplink(guid, friendlyName, ipAddress, machineId, activityForDecor);
        BelsarioUi.getStackManager().setActivity(activityForDecor);

        // Clear pre-selection
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // A non-blank GUID takes precedence over receiver details. Both flags are reset first, so
        // a stale config confirmation or an earlier video cannot start this deeplink early.
        if (null != guid && !guid.isBlank()) {
            didConfirmConfig = false;
            deepLinkedVideo = null;
            getVideoInfo(guid);
        } else if ((null != friendlyName) && (null != ipAddress) && (null != machineId)) {
            connectToReceiver(friendlyName, ipAddress, machineId);
        } else {
            onFinish();
        }
    }

    @Override
    public void switchDevice(DeviceInstance deviceInstance) {
        super.switchDevice(deviceInstance);

        // Save current video to request
        CurrentVideoModel.getInstance().saveCurrentToRequestedVideo();
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // A null device opens the selection card so the user can pick one. Otherwise the device is
        // selected here, and the selection card is skipped.
        if (null == deviceInstance) {
            Logger.v(LOG_TAG, "\n");
            start();
            startChild(DeviceSelectionCardManager.class);
        } else {
            // Set this video NOT to autoplay
            CurrentVideoModel.getInstance().setRequestedVideoShouldNotAutoPlay(true);

            CurrentDeviceModelFactory.getInstance().deselect(false);
            CurrentDeviceModelFactory.getInstance().select(deviceInstance);

            Logger.v(LOG_TAG, "\n");
            start();
            startChild(PostDeviceSelectionManager.class);
        }
    }

    @Override
    public void postAuth(Activity activityForDecor) {
        super.postAuth(activityForDecor);
        BelsarioUi.getStackManager().setActivity(activityForDecor);

        // The workflow resumes only when the authentication adapter reports a non-null status. A
        // null status just logs a message.
        if (null != BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus()) {
            DeviceInstance preSelectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
            if (null != preSelectedDevice) {
                // Pre-selected device available
                // pre-select has the highest priority, start with this
                start();
                startChild(DeviceSelectionCardManager.class);
            } else {
                // No pre-selected device
                start();
                startChild(PostDeviceSelectionManager.class);
            }
        } else {
            Logger.d(LOG_TAG, "Not starting post auth workflow because user is not logged in");
        }
    }

    @Override
    public boolean onFinish(final TreeStateManager nextState) {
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
        // A false result from the base class stops all routing below.
        if (!super.onChildFinished(nextState)) return false;

        if (
                childStateManager instanceof CastIconManager ||
                        childStateManager instanceof SmartPlayManager ||
                        childStateManager instanceof DeepLinkManager
        ) {
            // In these scenarios, we always begin with pre selection
            // The flow is always device selection card -> post-ds manager
            if ((null == nextState)
                    ||
                    (nextState instanceof DeviceSelectionCardManager)) {
                startChild(DeviceSelectionCardManager.class);
                return true;
            } else if (nextState instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
                return true;
            }
        }

        if (childStateManager instanceof DeviceSelectionCardManager) {
            // important to note: we can get here by starting a cast icon or deep link regardless of connection or app state
            // this means that requested or casted content are null if that is the case
            // we should handle this here
            if (null == CurrentVideoModel.getInstance().getRequestedVideo() && null == CurrentVideoModel.getInstance().getCurrentVideo()) {
                // we have no video so we should just stop
                onFinish();
                return true;
            }
            if (null != CurrentVideoModel.getInstance().getCurrentVideo()) {
                // we have a current video, so switch it to the requested video
                CurrentVideoModel.getInstance().switchCastIconVideoToRequestedVideo();
            }
            startChild(PostDeviceSelectionManager.class);
            return true;
        } else if (childStateManager instanceof PostDeviceSelectionManager) {
            onFinish();
            return true;
        }
        return true;
    }

    ///////////
    // Route //
    ///////////

    private void getVideoInfo(String guid) {
        // The listener is added only while no config is present, and only one at a time. Its callback
        // then starts the deeplink, but only if the video lookup has already succeeded.
        if (ConfigManager.getInstance().getConfigMode() == ConfigMode.NO_CONFIG_MODE && !didSetConfigFetchListener) {
            // Config is not fetched yet, wait for it before starting the deeplink
            Logger.d(LOG_TAG, "Config not available, adding config fetch listener");
            ICommandCallback fetchListener = new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    if (aBoolean) {
                        Logger.d(LOG_TAG, "On fetch config");
                        didConfirmConfig = true;
                        if (null != deepLinkedVideo) {
                            startDeepLink();
                        }
                    } else {
                        Logger.d(LOG_TAG, "Failed to get config on Deeplink");
                        EntryPointManagerV1.this.onFailure();
                    }
                    // The listener removes itself after a true or false result, so a later config
                    // fetch does not retrigger the deeplink.
                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                    didSetConfigFetchListener = false;
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "Failed to get config on Deeplink: " + error.getMessage());
                    EntryPointManagerV1.this.onFailure();
                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                    didSetConfigFetchListener = false;
                    goToLauncherActivity();
                }
            };

            BelsarioContext.getInstance().addConfigFetchListener(fetchListener);
            didSetConfigFetchListener = true;
        } else if (ConfigManager.getInstance().getConfigMode() != ConfigMode.NO_CONFIG_MODE) {
            // Config has already been fetched or we're not in no config mode. proceed to look up guid with a flag
            // indicating we're ok
            Logger.d(LOG_TAG, "Config is available");
            didConfirmConfig = true;
        }

        // Look up guid and save it
        if (null == deepLinkedVideo) {
            Logger.d(LOG_TAG, String.format("[%s] 1. get VideoInfo", guid));
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.fetchVideoInfoForGUID(guid, new ICommandCallback<VideoInfo>() {
                @Override
                public void onSuccess(VideoInfo videoInfo) {
                    Logger.d(LOG_TAG, String.format("%s 1. got info for %s", guid, videoInfo.getTitle()));
                    // Query successfully returned
                    deepLinkedVideo = videoInfo;
                    // at this point we should have config. if we finished our query prior to getting
                    // config, we will have not launched guid
                    if (didConfirmConfig) {
                        // Start the playback
                        startDeepLink();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, String.format("[%s] 1. failed to fetch videoInfo: %s", guid, error.getMessage()));
                    // Query failed
                    EntryPointManagerV1.this.onFailure();
                    goToLauncherActivity();
                }
            });
        }
    }

    private void startDeepLink() {
        // Posted to the UI thread, so the workflow starts there whichever thread delivered the
        // callback.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                Logger.d(LOG_TAG, "Starting deeplink");
                MetricsAdapter.sdkEntry(deepLinkedVideo, EntryPoint.DEEP_LINK);
                CurrentVideoModel.getInstance().setRequestedVideo(deepLinkedVideo, 0);
                start();
                startChild(DeepLinkManager.class);
            }
        });
    }
}
