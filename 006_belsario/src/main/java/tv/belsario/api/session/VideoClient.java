package tv.belsario.api.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;

/**
 * Video client to control remote video player and track player updates
 * addVideoStatusListener: To register for video status updates
 * removeVideoStatusListener: To unregister video status updates
 */
public class VideoClient {


    // Apis


    public interface VideoStatusListener {
        /**
         * To get notified when the video status is updated
         **/
        void onVideoStatusUpdated(VideoStatus videoStatus);
    }


    // Interface to control remote video player


    /**
     * Start or resume playing a video
     */
    public void play() {
        if(null != mVideoModel) {
            mVideoModel.play();
        }
    }

    /**
     * Pause the playback of a video
     */
    public void pause() {
        if(null != mVideoModel) {
            mVideoModel.pause();
        }
    }

    /**
     * Seek to a new video position
     *
     * @param position      Position to seek to
     */
    public void seek(long position) {
        if (null != mVideoModel) {
            mVideoModel.seek(position);
        }
    }

    /**
     * Stop the playback of a video
     */
    public void stop() {
        if (null != mVideoModel) {
            mVideoModel.stop("stop_by_user");
        }
    }


    // Interface to control remote video player tracks


    /**
     * @hide
     * Set text tracks to the video
     *
     * @param tracks   Array list of tracks to be set on the video
     */
    public void setActiveTracks(List<tv.belsario.api.VideoTrackInfo> tracks) {
        // Uses track type 1, the type that VideoStatus.getVideoTrackStatus treats as text.
        if (null != mVideoModel) {
            mVideoModel.setActiveTracks(tracks, 1);
        }
    }

    /**
     * @hide
     * Set text and audio tracks to the video
     *
     * @param tracks   Array list of tracks to be set on the video
     * @param trackType    Type of the track to be set on video
     */
    public void setActiveTracks(List<tv.belsario.api.VideoTrackInfo> tracks, int trackType) {
        if(null != mVideoModel) {
            mVideoModel.setActiveTracks(tracks, trackType);
        }
    }


    // Interface to listen to video status updates


    /**
     * <p>Get video device status. If there is no current video it returns empty status otherwise the latest known video status.</p>
     */
    public VideoStatus getVideoStatus() {
        // With no model or no current video, the cached status is replaced by an empty one, so a
        // status from a finished video is not returned.
        if (null == mVideoModel || null == mVideoModel.getCurrentVideo()) {
            mLatestVideoStatus = new VideoStatus();
        }

        return mLatestVideoStatus;
    }

    /**
     * Register for video status updates with the device.
     * You can use the listener interface {@link VideoStatusListener#onVideoStatusUpdated(VideoStatus)} to get a notification.
     **/
    public void addVideoStatusListener(VideoStatusListener listener) {
        // The model receiver is attached only when the first listener arrives and detached when
        // the last one leaves, so the model holds at most one receiver for this client. Adding the
        // same listener twice does nothing, since the set ignores duplicates.
        if (mVideoStatusListeners.isEmpty() && null != mVideoModel) {
            mVideoModel.addReceiver(mSyncMessageReceiver);
        }

        mVideoStatusListeners.add(listener);
    }

    /**
     * Unregister for video status listener
     **/
    public void removeVideoStatusListener(VideoStatusListener listener) {
        mVideoStatusListeners.remove(listener);

        if (mVideoStatusListeners.isEmpty() && null != mVideoModel) {
            mVideoModel.removeReceiver(mSyncMessageReceiver);
        }
    }


    // Internals


    private final CopyOnWriteArraySet<VideoStatusListener> mVideoStatusListeners;
    private VideoStatus mLatestVideoStatus;
    private CurrentVideoModel mVideoModel;

    private VideoClient() {
        throw new RuntimeException("Must initialize VolumeClient with an instance of CurrentVideoModel");
    }

    VideoClient(CurrentVideoModel videoModel) {
        mVideoStatusListeners = new CopyOnWriteArraySet<>();
        mLatestVideoStatus = new VideoStatus();
        mVideoModel = videoModel;
    }

    /**
     * The status is cached first, so a listener calling getVideoStatus during the callback sees
     * the new status. Null entries in the set are skipped.
     */
    private void onVideoStatusUpdated(VideoStatus videoStatus) {
        mLatestVideoStatus = videoStatus;
        for (VideoStatusListener listener: mVideoStatusListeners) {
            if (null != listener) {
                listener.onVideoStatusUpdated(videoStatus);
            }
        }
    }

    private SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver = new SyncMessageEmitter.SyncMessageReceiver() {
        @Override
        public void onReceive(final SyncMessage message) {
            // Conversion and listener callbacks run on the UI thread, so mLatestVideoStatus, which
            // is the base for the ad-time position fallback, is read and written only there.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    VideoStatus videoStatus = VideoStatusHelper.toVideoStatus(message, mLatestVideoStatus);
                    if (null != videoStatus) {
                        onVideoStatusUpdated(videoStatus);
                    }
                }
            });
        }
    };



    // Internal methods


    // Not part of the public API
    void tearDown() {
        // After this, control calls do nothing and getVideoStatus returns an empty status, because
        // the model is null.
        if (null != mVideoModel) {
            mVideoModel.removeReceiver(mSyncMessageReceiver);
        }
        mVideoStatusListeners.clear();
        mVideoModel = null;
    }
}
