package tv.belsario.ui.workflows.common.userAuth;

import android.app.Activity;

import tv.belsario.api.BelsarioContext;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class UserAuthStateManager extends ThreadSafeStateManager {

    public UserAuthStateManager(TreeStateManager host) {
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
            Logger.d(LOG_TAG, "NO AUTH: adapter not set");
            onFinish();
            return true;
        }

        VideoInfo playbackRequest = CurrentVideoModel.getInstance().getRequestedVideo();

        // Check if we have content for which authentication is required
        if (playbackRequest == null
                || !BelsarioContext.getInstance().isAuthenticationRequired()) {
            Logger.d(LOG_TAG, "NO AUTH: no requested video or auth not required");
            onFinish();
            return true;
        }

        // see if user is already authorized to play
        if (BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus() == null
                && !BelsarioContext.getInstance().getAuthorizationAdapter().isUserAuthorizedToPlay(playbackRequest.getGUID())) {

            // Authentication starts only when the adapter reports a null status and the content id
            // is not already authorized; any non-null status goes straight to finish.
            Logger.d(LOG_TAG, "START AUTH: Starting authorization");

            Activity activeVisibleActivity = BelsarioUi.getStackManager().getPresentingActivity();

            BelsarioContext.getInstance().getAuthenticationAdapter().startUserAuthentication(activeVisibleActivity);
            // Unlike the other exits, this one finishes with the state that postAuth starts once
            // the host has signed the user in (onUserAuthCompleted), so the flow ends here.
            onFinish(new PostDeviceSelectionManager(this));
            return true;
        }

        Logger.d(LOG_TAG, "YES AUTH: User already authorized");
        onFinish();
        return true;
    }

}
