// Opens the webOS content store on the app's page by queueing a LaunchAppStoreWSCommand on the
// TV's WSProcessor; as a Command it gets retries and a timeout.
package tv.belsario.model.controllers.services.webos.commands.nonws;

import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.webos.commands.LaunchAppStoreWSCommand;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchAppStoreCommand extends Command<Boolean> {

    private WSProcessor mWSProcessor;
    private String mWebOSAppID;

    public LaunchAppStoreCommand(WSProcessor wsProcessor, String webOSAppID) {
        mWSProcessor = wsProcessor;
        mWebOSAppID = webOSAppID;
    }

    /**
     * A launch the TV refuses counts as a failure, so the command tries again.
     */
    @Override
    protected void action(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store for app " + mWebOSAppID);
        mWSProcessor.addCommand(new LaunchAppStoreWSCommand(mWebOSAppID, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean launched) {
                if (Boolean.TRUE.equals(launched)) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "App store was not launched"));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        }));
    }
}
