// Checks through the TV's WSProcessor that the webOS content store is the foreground app; any
// other answer is a failure, so a retrying wrapper can poll until it is.
package tv.belsario.model.controllers.services.webos.commands.nonws;

import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.webos.commands.GetForegroundAppCommand;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CheckAppStoreInForegroundCommand extends Command<Boolean> {

    /**
     * The app LaunchAppStoreWSCommand opens.
     */
    private static final String APP_STORE_ID = "com.webos.app.discovery";

    private WSProcessor mWSProcessor;

    public CheckAppStoreInForegroundCommand(WSProcessor wsProcessor) {
        mWSProcessor = wsProcessor;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> callback) {
        mWSProcessor.addCommand(new GetForegroundAppCommand(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String appId) {
                if (APP_STORE_ID.equalsIgnoreCase(appId)) {
                    Logger.v(CheckAppStoreInForegroundCommand.this.LOG_TAG, "App store is in foreground");
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "App store not in foreground, foreground app = " + appId));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        }));
    }
}
