package tv.belsario.ui.workflows.common.userAuth;

import android.app.Activity;

import tv.belsario.api.BelsarioContext;
import tv.belsario.repackaged.ActivityHelper;
import tv.belsario.repackaged.AuthFinishCallback;
import tv.belsario.repackaged.BaseStateManager;
import tv.belsario.repackaged.PlaybackRequest;
import tv.belsario.repackaged.SessionManager;
import tv.belsario.repackaged.WorkflowHost;
import tv.belsario.utils.Logger;

public class UserAuthStateManager extends BaseStateManager {

    public UserAuthStateManager(WorkflowHost host) {
        super(host);
    }

    @Override
    public boolean start() {
        // If the base refuses to start, return false without finishing.
        if(!super.start()) {
            return false;
        }

        // Without an adapter, authentication is skipped and the step finishes at once.
        if (BelsarioContext.getInstance().getAuthenticationAdapter() == null) {
            Logger.d(TAG, "NO AUTH: adapter not set");
            onFinish();
            return true;
        }

        PlaybackRequest playbackRequest = SessionManager.getInstance().getCurrentVideo();

        // Check if we have content for which authentication is required
        if (playbackRequest == null
                || !playbackRequest.getContent().isAuthenticationRequired()) {
            Logger.d(TAG, "NO AUTH: no requested video or auth not required");
            onFinish();
            return true;
        }

        // see if user is already authorized to play
        if (BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus() == null
                && !BelsarioContext.getInstance().getAuthorizationAdapter().isUserAuthorizedToPlay(playbackRequest.getContentId())) {

            // Authentication starts only when the adapter reports a null status and the content id
            // is not already authorized; any non-null status goes straight to finish.
            Logger.d(TAG, "START AUTH: Starting authorization");

            Activity activeVisibleActivity = ActivityHelper.getInstance().getActivity();

            BelsarioContext.getInstance().getAuthenticationAdapter().startUserAuthentication(activeVisibleActivity);
            // Unlike the other exits, this one finishes through an AuthFinishCallback bound to
            // this manager.
            onFinish(new AuthFinishCallback(this));
            return true;
        }

        Logger.d(TAG, "YES AUTH: User already authorized");
        onFinish();
        return true;
    }

}
