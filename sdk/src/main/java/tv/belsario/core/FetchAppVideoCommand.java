// Asks the host's ISmartPlayAdapter for its video object of a GUID.
package tv.belsario.core;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.ISmartPlayAdapter;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * Its result type is Object because the video object comes from the host's adapter, and this
 * command never inspects it.
 */
class FetchAppVideoCommand extends Command<Object> {

    private final String mGuid;

    FetchAppVideoCommand(String guid) {
        mGuid = guid;
    }

    @Override
    protected void action(ICommandCallback<Object> callback) {
        ISmartPlayAdapter adapter = BelsarioContext.getInstance().getSmartPlayAdapter();
        // Without an adapter the command fails at once with GENERIC_ERROR rather than calling
        // through, so the caller's callback still gets an answer.
        if (null == adapter) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No ISmartPlayAdapter: the SDK is not initialized"));
            return;
        }
        // The caller's callback goes to the adapter unchanged, so the adapter's answer reaches the
        // caller directly; mGuid is not checked, so a null GUID is passed on as is.
        adapter.getVideoInfoByGUID(mGuid, callback);
    }
}
