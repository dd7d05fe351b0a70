// Asks the host's ISmartPlayAdapter for the metadata of one of its video objects.
package tv.belsario.core;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.ISmartPlayAdapter;
import tv.belsario.api.VideoMetadata;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * Runs one metadata request through the Command base: action() receives the callback and either
 * fails at once or hands the callback on to the host's adapter.
 */
class FetchAppMetadataCommand extends Command<VideoMetadata> {

    private final Object mAppVideo;

    FetchAppMetadataCommand(Object appVideo) {
        mAppVideo = appVideo;
    }

    /**
     * The adapter is looked up from the BelsarioContext singleton when the command runs, not when
     * it is built, so an adapter set after construction is used.
     */
    @Override
    protected void action(ICommandCallback<VideoMetadata> callback) {
        ISmartPlayAdapter adapter = BelsarioContext.getInstance().getSmartPlayAdapter();
        // A missing adapter and a null video both fail with "BAD_ARGS", and the return keeps the
        // adapter from being called.
        if (null == adapter || null == mAppVideo) {
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "No ISmartPlayAdapter or no app video"));
            return;
        }
        // The adapter receives the same callback, so it reports its result straight to the caller.
        adapter.getMetadataFromVideo(mAppVideo, callback);
    }
}
