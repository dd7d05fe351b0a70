// Asks the host's ISmartPlayAdapter for the stream of one of its video objects that suits a
// screen type.
package tv.belsario.core;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.ISmartPlayAdapter;
import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * Takes a host video object, such as the one FetchAppVideoCommand yields, and a screen type, and
 * gets the matching stream info from the adapter.
 */
class FetchStreamingInfoCommand extends Command<VideoStreamInfo> {

    private final Object mAppVideo;
    private final ScreenType mScreenType;

    FetchStreamingInfoCommand(Object appVideo, ScreenType screenType) {
        mAppVideo = appVideo;
        mScreenType = screenType;
    }

    @Override
    protected void action(ICommandCallback<VideoStreamInfo> callback) {
        ISmartPlayAdapter adapter = BelsarioContext.getInstance().getSmartPlayAdapter();
        // Both a missing adapter and a missing video object are refused up front with the same
        // BAD_ARGS error; mScreenType is not checked and may reach the adapter as null.
        if (null == adapter || null == mAppVideo) {
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "No ISmartPlayAdapter or no app video"));
            return;
        }
        // The callback is handed on unchanged, so the adapter's VideoStreamInfo or error goes
        // straight to the caller.
        adapter.getStreamingInfoFromVideo(mAppVideo, mScreenType, callback);
    }
}
