package tv.belsario.model.controllers.services.common.wsprocessor;

import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Base class for commands that are executed over WebSockets using the WsCommandProcessor
 * <P/>
 * To execute a WsCommand, derive from this class and implement the buildRequest and handleResponse
 * methods.
 * Use the complete() and fail() methods to indicate success or failure.
 * Create an instance and add it to the WsCommandProcessor for it to be dispatched.
 */
public class WsCommand<T> {

	protected static final String TAG = "WSCommand";

    /**
     * Used to indicate success/failure/ignore result when processing a response message
     */
    public enum CommandResult {
        SUCCESS,
        FAILURE,
        IGNORE
    }

    private ICommandCallback<T> callback;
    /**
     * Set by whichever of complete() or fail() runs first. Every later call only logs a warning,
     * so the callback fires at most once per command.
     */
    private boolean responded;

    /**
     * Ctor
     *
     * @param callback - callback that will be fired with success response or failure error
     */
    public WsCommand(ICommandCallback<T> callback) {
        this.callback = callback;
    }

    /**
     * Generates the message that will be sent to the TV to run command
     *
     * @return constructed message
     */
    public JSONObject buildRequest() {
        return new JSONObject();
    }

    /**
     * Handle JSON response from the TV for the command
     * The implementation should either call complete() or fail(). It can choose to ignore this
     * message as well
     *
     * @param message - JSON message from the TV
     * @return CommandResult to indicate success, failure or ignore
     */
    public CommandResult handleResponse(JSONObject message) {
        // This default reports SUCCESS without calling complete(). The processor then moves on to
        // the next command and the callback never fires. IGNORE keeps this command current until a
        // later message arrives.
        return CommandResult.SUCCESS;
    }

    /**
     * Used to indicate success
     */
    protected void complete(boolean called) {
        complete(called, null);
    }

    /**
     * Passes param, which may be null, to onSuccess.
     */
    protected void complete(boolean called, T param) {
        if (!responded) {
            if (callback != null) {
                callback.onSuccess(param);
            }
            // Set even when callback is null, so a later complete() or fail() still counts as a
            // duplicate.
            responded = true;
        } else {
            Logger.w(TAG, "Duplicate command response ignored!");
        }
    }

    /**
     * Used to indicate failure
     *
     * @param error - error to be sent back to the client(caller)
     */
    protected void fail(BelsarioError error) {
        if (!responded) {
            if (callback != null) {
                callback.onFailure(error);
            }
            responded = true;
        } else {
            Logger.w(TAG, "Duplicate command response ignored!");
        }
    }
}
