/*
 * Runs a three-step video lookup for one GUID and reports a single result: fetchAppVideo, then
 * fetchMetadata, then fetchStreamInfo, each started only when the step before it succeeds. A
 * failure or a null result at any step ends the chain. It is reported as an error built from the
 * failed step's name and either the incoming error's text or a default message naming the GUID. On
 * success the callback receives the same VideoInfo that the fetches filled in, so it holds all
 * three results.
 */
package tv.belsario.core.sendertester;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class SenderTestVideoInfo implements SenderTest<VideoInfo> {

    /**
     * Step names, passed as the first argument of BelsarioError.newError and used to choose the
     * default message in getErrorWithUserInfo.
     */
    private static final String GET_VIDEO_INFO_METHOD = "getVideoInfoByGUID";
    private static final String GET_VIDEO_METADATA_METHOD = "getMetadataFromVideo";
    private static final String GET_VIDEO_STREAM_INFO_METHOD = "getStreamingInfoFromVideo";

    @NonNull
    private final String mGuid;
    @NonNull
    private final VideoInfo mVideoInfo;
    /**
     * Kept alive by mCallbackHolder until the result is reported, so the callback is not collected
     * while the fetches run.
     */
    private WeakReference<ICommandCallback<VideoInfo>> mCallback;
    /**
     * Cleared together with the weak reference once a result is reported, which is what stops any
     * later report from reaching the caller.
     */
    private ICommandCallback<VideoInfo> mCallbackHolder;

    SenderTestVideoInfo(@NonNull String guid) {
        mGuid = guid;
        mVideoInfo = new VideoInfo();
    }

    /**
     * Lets tests supply their own VideoInfo in place of a fresh one.
     */
    @VisibleForTesting
    SenderTestVideoInfo(@NonNull String guid, @NonNull VideoInfo videoInfo) {
        mGuid = guid;
        mVideoInfo = videoInfo;
    }

    @Override
    public void execute(@NonNull ICommandCallback<VideoInfo> callback) {
        // The callback is stored first so that every step's outcome can reach it through
        // onGetVideoInfoSuccess or onGetVideoInfoFailure.
        mCallback = new WeakReference<>(callback);
        mCallbackHolder = callback;

        // Step 1 - fetch video info
        mVideoInfo.fetchAppVideo(mGuid, new ICommandCallback<Object>() {
            @Override
            public void onSuccess(Object videoInfo) {
                if (null == videoInfo) {
                    onGetVideoInfoFailure(getErrorWithUserInfo(null, GET_VIDEO_INFO_METHOD));
                    return;
                }
                fetchVideoMetadata();
            }

            @Override
            public void onFailure(BelsarioError error) {
                onGetVideoInfoFailure(getErrorWithUserInfo(error, GET_VIDEO_INFO_METHOD));
            }
        });
    }

    private void fetchVideoMetadata() {
        // Step 2 - fetch metadata
        mVideoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
            @Override
            public void onSuccess(VideoMetadata metadata) {
                if (null == metadata) {
                    onGetVideoInfoFailure(getErrorWithUserInfo(null, GET_VIDEO_METADATA_METHOD));
                    return;
                }
                fetchVideoStreamInfo();
            }

            @Override
            public void onFailure(BelsarioError error) {
                onGetVideoInfoFailure(getErrorWithUserInfo(error, GET_VIDEO_METADATA_METHOD));
            }
        });
    }

    private void fetchVideoStreamInfo() {
        // Step 3 - fetch stream info
        mVideoInfo.fetchStreamInfo(new ScreenType(), new ICommandCallback<VideoStreamInfo>() {
            @Override
            public void onSuccess(VideoStreamInfo info) {
                if (null == info) {
                    onGetVideoInfoFailure(getErrorWithUserInfo(null, GET_VIDEO_STREAM_INFO_METHOD));
                    return;
                }
                onGetVideoInfoSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                onGetVideoInfoFailure(getErrorWithUserInfo(error, GET_VIDEO_STREAM_INFO_METHOD));
            }
        });
    }

    /**
     * Keeps the incoming message when it is non-empty and otherwise uses the step's default text.
     * Example: fetchMetadata fails with a null error for guid "abc"; the result is built from
     * getMetadataFromVideo and "Failed to fetch video metadata for guid: abc". The default branch
     * is reached only for a name other than the three constants.
     */
    private BelsarioError getErrorWithUserInfo(BelsarioError error, String method) {
        String errorMsg;
        if (isErrorValid(error)) {
            errorMsg = error.getMessage();
        } else {
            switch (method) {
                case GET_VIDEO_INFO_METHOD:
                    errorMsg = "Failed to fetch video info for guid: " + mGuid;
                    break;
                case GET_VIDEO_METADATA_METHOD:
                    errorMsg = "Failed to fetch video metadata for guid: " + mGuid;
                    break;
                case GET_VIDEO_STREAM_INFO_METHOD:
                    errorMsg = "Failed to fetch video stream info for guid: " + mGuid;
                    break;
                default:
                    errorMsg = "Unknown error";
                    break;
            }
        }
        return BelsarioError.newError(method, errorMsg);
    }

    private boolean isErrorValid(BelsarioError error) {
        return null != error && !TextUtils.isEmpty(error.getMessage());
    }

    /**
     * Reports at most once: after the callback runs, both references are dropped, so any later
     * call finds get() null and does nothing.
     */
    private void onGetVideoInfoSuccess() {
        if (null != mCallback && null != mCallback.get()) {
            mCallback.get().onSuccess(mVideoInfo);
            mCallback.clear();
            mCallbackHolder = null;
        }
    }

    /**
     * Follows the same once-only rule as the success path, so any result after the first is
     * dropped.
     */
    private void onGetVideoInfoFailure(BelsarioError error) {
        if (null != mCallback && null != mCallback.get()) {
            mCallback.get().onFailure(error);
            mCallback.clear();
            mCallbackHolder = null;
        }
    }
}
