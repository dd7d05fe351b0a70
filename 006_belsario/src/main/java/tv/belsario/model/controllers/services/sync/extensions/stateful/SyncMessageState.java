/*
 * Mirrors the remote player's state in public fields, filled from sync messages. Each HelloMessage
 * or VideoStatusMessage first clears every message-derived field back to its default and then
 * refills it, so no value carries over from an earlier message. A hello always sets the sender
 * fields but sets the video fields only when it reports a video in progress. A status message sets
 * the video and ad fields but leaves the sender fields null. mReceivedFirstUpdate is the one field
 * that survives resetMessageState; only reset clears it.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful;

import java.util.Arrays;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.ISyncAdStatus;
import tv.belsario.sync.message.ISyncVideoHello;
import tv.belsario.sync.message.ISyncVideoInfo;
import tv.belsario.sync.message.ISyncVideoStatus;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Stateful sync message receiver.
 * Keeps track of the state of the remote player.
 */
public class SyncMessageState implements SyncMessageEmitter.SyncMessageReceiver {

    private static final String LOG_TAG = "SyncMessageState";

    // Sender Info

    public String mSenderType;

    public String mSenderID;

    /**
     * Taken first from a hello, then recomputed from the video status string whenever status
     * fields are applied.
     */
    public boolean mVideoInProgress;


    // Video Info
    public boolean mIsLive;

    public boolean mIsDVRSupported;

    // Video Extended Info

    public String mGUID;

    public String mImageURL;

    public String mTitle;

    public String mDescription;

    // Video Status

    public String mVideoURL;

    public String mVideoStatus;

    /**
     * -1 only before any status is applied; after that it is clamped to at least 0.
     */
    public long mVideoDuration;

    /**
     * -1 only before any status is applied; after that it is clamped into 0..mVideoDuration.
     */
    public long mVideoPosition;

    /**
     * Kept within 0..100 once a status is applied.
     */
    public long mVolume;

    public VideoTrackStatus mClosedCaptions;

    public VideoTrackStatus mAudioTracks;

    public boolean mMayPlayPause;

    public boolean mMaySeekForward;

    public boolean mMaySeekBackward;

    public boolean mMayShowCaptions;

    public boolean mMayAdjustVolume;

    // Ad Status

    public boolean mHasAd;

    public String mAdID;

    public String mAdStatus;

    public long mAdDuration;

    public long mAdPosition;

    public long mAdQuartile;

    /**
     * Turns true on any received message, even one that is not handled; SyncStatefulExtension
     * waits for it before reporting a connection.
     */
    public boolean mReceivedFirstUpdate;


    public SyncMessageState() {
        reset();
    }

    /**
     * Full reset, including the first-update flag, unlike resetMessageState, which each message
     * calls.
     */
    public void reset() {
        mReceivedFirstUpdate = false;
        resetMessageState();
    }

    public void resetMessageState() {

        mSenderType = null;
        mSenderID = null;
        mVideoInProgress = false;

        // Video Info
        mIsLive = false;
        mIsDVRSupported = false;

        // Video Extended Info
        mGUID = null;
        mImageURL = null;
        mTitle = null;
        mDescription = null;

        // Video Status
        mVideoURL = null;
        mVideoStatus = "UNKNOWN";
        mVideoDuration = -1;
        mVideoPosition = -1;
        mVolume = 0;
        mClosedCaptions = new VideoTrackStatus();
        mAudioTracks = new VideoTrackStatus();
        mMayPlayPause = false;
        mMaySeekForward = false;
        mMaySeekBackward = false;
        mMayShowCaptions = false;
        mMayAdjustVolume = false;

        // Ad Status
        mHasAd = false;
        // "?" and "UNKNOWN" are the placeholders for having no ad; updateWithSyncAdStatus writes
        // the same ones when a message reports no ad.
        mAdID = "?";
        mAdStatus = "UNKNOWN";
        mAdDuration = -1;
        mAdPosition = -1;
        mAdQuartile = -1;
    }

    // -----------------------------------------------------------------------
    // Interface - SyncMessageReceiver
    // -----------------------------------------------------------------------

    @Override
    public void onReceive(SyncMessage message) {

        // Set before the type check, so unhandled message types also count as a first update.
        mReceivedFirstUpdate = true;

        if (message instanceof HelloMessage) {
            // Clearing first means a hello without a video in progress leaves all video and ad
            // fields at their defaults.
            resetMessageState();
            HelloMessage helloMessage = (HelloMessage) message;
            updateWithSyncVideoHello(helloMessage);
            // mVideoInProgress was just read from this hello; when it is false, the video fields
            // stay cleared.
            if (mVideoInProgress) {
                updateWithSyncVideoInfo(helloMessage);
                updateWithSyncVideoExtendedInfo(helloMessage);
                // This can overwrite mVideoInProgress from the hello; a hello with a terminal
                // status such as "FINISHED" ends with it false.
                updateWithSyncVideoStatus(helloMessage);
            }


        } else if (message instanceof VideoStatusMessage) {
            // The hello step is skipped here, so mSenderType and mSenderID stay null after a
            // status message.
            resetMessageState();
            VideoStatusMessage videoStatusMessage = (VideoStatusMessage) message;
            updateWithSyncVideoInfo(videoStatusMessage);
            updateWithSyncVideoExtendedInfo(videoStatusMessage);
            updateWithSyncVideoStatus(videoStatusMessage);
            updateWithSyncAdStatus(videoStatusMessage);
        } else {
            Logger.w(LOG_TAG, "Unhandled sync message: " + message.toString());
        }

        Logger.v(LOG_TAG, this.toString());
    }

    // -----------------------------------------------------------------------
    // Common
    // -----------------------------------------------------------------------

    private void updateWithSyncVideoHello(ISyncVideoHello msg) {
        mSenderType = msg.getSenderType();
        mSenderID = msg.getSenderID();
        mVideoInProgress = msg.isVideoInProgress();
    }

    private void updateWithSyncVideoInfo(ISyncVideoInfo msg) {
        mIsLive = msg.isLive();
    }

    private void updateWithSyncVideoExtendedInfo(ISyncVideoInfo msg) {
        mTitle = msg.getTitle();
        mImageURL = msg.getImageURL();
        mDescription = msg.getVideoDescription();
        mIsDVRSupported = msg.isDVRSupported();
    }

    private void updateWithSyncVideoStatus(ISyncVideoStatus msg) {

        // Any status other than these four terminal strings counts as in progress, including null
        // and "UNKNOWN".
        mVideoInProgress = ! (Arrays.asList(
            "FAILED",
            "INTERRUPTED",
            "STOPPED_ON_DISCONNECT",
            "FINISHED"
            ).contains(msg.getVideoStatus()));

        mGUID = msg.getGUID();

        mVideoStatus = msg.getVideoStatus();

        // Duration is clamped first because the position is clamped against it. For example,
        // duration -5 and position 30 give 0 and 0, and duration 100 and position 120 give 100 and
        // 100.
        mVideoDuration = msg.getVideoDuration() < 0 ? 0 : msg.getVideoDuration();
        if (msg.getVideoPosition() < 0) {
            mVideoPosition = 0;
        } else if (msg.getVideoPosition() > mVideoDuration) {
            mVideoPosition = mVideoDuration;
        } else {
            mVideoPosition = msg.getVideoPosition();
        }

        // For example, 150 becomes 100 and -3 becomes 0.
        if (msg.getVolumeLevel() < 0) {
            mVolume = 0;
        } else if (msg.getVolumeLevel() > 100) {
            mVolume = 100;
        } else {
            mVolume = msg.getVolumeLevel();
        }

        // The helper returns an empty status for a null input, so this field is not set to null by
        // it.
        mClosedCaptions = SyncTextTrackStatusHelper.toVideoTrackStatus(msg.getClosedCaptions());

        mAudioTracks = SyncAudioTrackStatusHelper.toVideoTrackStatus(msg.getAudioTracks());

        mMayPlayPause = msg.mayPlayPause();
        mMaySeekForward = msg.maySeekForward();
        mMaySeekBackward = msg.maySeekBackward();
        mMayShowCaptions = msg.mayShowCaptions();
        mMayAdjustVolume = msg.mayAdjustVolume();
    }

    private void updateWithSyncAdStatus(ISyncAdStatus msg) {

        mHasAd = msg.hasAd();
        // With no ad, the placeholders are written out explicitly, so no ad value from the message
        // is kept.
        if (mHasAd == true) {
            mAdID = msg.getAdID();
            mAdStatus = msg.getAdStatus();
            mAdDuration = msg.getAdDuration();
            mAdPosition = msg.getAdPosition();
            mAdQuartile = msg.getAdQuartile();
        } else {
            mAdID = "?";
            mAdStatus = "UNKNOWN";
            mAdDuration = -1;
            mAdPosition = -1;
            mAdQuartile = -1;
        }

    }

    private void setVideoStatus(String val) {
        if (mVideoStatus != val && ! val.toString().equals(mVideoStatus.toString())) {
            mVideoStatus = val;
        }
    }

    // Debugging

    @Override
    public String toString() {
        // Shows only the in-progress flag and the two track statuses; onReceive logs this at
        // verbose level after every message.
        StringBuilder info = new StringBuilder();

        info.append("\n===========================\n");
        info.append("Sync Player State\n");
        info.append("----------------------------\n");
        info.append(String.format("VIP : %s\n", mVideoInProgress));
        info.append(String.format("captions track status : %s\n", mClosedCaptions));
        info.append(String.format("audio track status : %s\n", mAudioTracks));
        info.append("\n===========================\n");

        return info.toString();
    }

}
