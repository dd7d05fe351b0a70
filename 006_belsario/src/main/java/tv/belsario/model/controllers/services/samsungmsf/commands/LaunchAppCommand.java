/*
 * Wraps an app launch for the command framework: action() builds a LaunchAppWSCommand from the
 * stored app ID, params and the caller's callback, then queues it on the WSProcessor. The callback
 * is therefore answered from that web-socket command's response handling, not from this class.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import java.util.HashMap;

import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * App launch command
 */
public class LaunchAppCommand extends Command<Boolean>
{
    private final String mSMFAppID;
    private final HashMap<String, String> mParams;
    private final WSProcessor mWSProcessor;

    public LaunchAppCommand(String appID, HashMap<String, String> params,
                            WSProcessor wsProcessor)
    {
        mSMFAppID = appID;
        mParams = params;
        mWSProcessor = wsProcessor;
    }

    protected void action(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app via WSProcessor, appID=" + mSMFAppID);
        LaunchAppWSCommand wsCommand = new LaunchAppWSCommand(mSMFAppID, mParams, callback);
        mWSProcessor.addCommand(wsCommand);
    }
}
