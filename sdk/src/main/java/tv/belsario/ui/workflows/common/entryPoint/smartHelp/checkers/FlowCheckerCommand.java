// Base of the smart help checkers: a command whose work is to decide whether a smart help sub flow
// may run now, answering through the callback (with the flow's data on success).
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;

import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * Run through execute() so the checker gets the command's timeout: SmartHelpChecker gives each
 * sub flow check a few seconds before it counts as failed.
 */
public abstract class FlowCheckerCommand<T> extends Command<T> {

    /**
     * Reports success when the sub flow should run, failure (with the failed rule) otherwise.
     */
    public abstract void shouldProceedWithFlow(@NonNull ICommandCallback<T> callback);

    @Override
    protected void action(ICommandCallback<T> commandCallback) {
        shouldProceedWithFlow(commandCallback);
    }
}
