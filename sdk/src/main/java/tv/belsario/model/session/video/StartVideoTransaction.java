// Starts CurrentVideoModel's requested video on the connected TV: the requested video becomes
// the current one and the TV's sync client is told to start it at the requested position (and to
// pause it at once when it should not auto play).
package tv.belsario.model.session.video;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class StartVideoTransaction {

    private static final String LOG_TAG = "StartVideoTransaction";

    private final CurrentVideoModel mVideoModel;

    public StartVideoTransaction(CurrentVideoModel videoModel) {
        mVideoModel = videoModel;
    }

    /**
     * Fails without a requested video or without a connected TV that has a sync client.
     */
    public void execute(ICommandCallback<Boolean> callback, boolean fromUI) {
        VideoInfo requestedVideo = mVideoModel.getRequestedVideo();
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        BaseSyncClient syncClient = (null != device && null != device.mDeviceController)
                ? device.mDeviceController.getSyncVideoClient() : null;
        if (null == requestedVideo || null == syncClient) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No requested video or no connected TV to start it on"));
            return;
        }

        long position = mVideoModel.getRequestedVideoPosition();
        boolean shouldNotAutoPlay = mVideoModel.shouldRequestedVideoNotAutoPlay();
        Logger.d(LOG_TAG, String.format("Starting %s at %d on %s (%s)", requestedVideo, position,
                device.mFriendlyName, fromUI ? "FROM UI" : "FROM MODEL"));

        mVideoModel.switchRequestedToCurrentVideo();
        VideoInfo video = mVideoModel.getCurrentVideo();
        syncClient.start(video, position);
        if (shouldNotAutoPlay) {
            syncClient.pause(video);
        }
        callback.onSuccess(true);
    }
}
