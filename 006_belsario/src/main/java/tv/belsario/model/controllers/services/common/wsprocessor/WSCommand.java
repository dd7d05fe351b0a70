package tv.belsario.model.controllers.services.common.wsprocessor;

import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Base command with one-shot completion: the first success or failure reaches the callback, and
 * later ones are logged and dropped. Subclasses supply the request and interpret the response.
 */
public class WSCommand<T> {

    protected static final String LOG_TAG = "WSCommand";
  
    public WSCommand(ICommandCallback<T> callback) {
        mCommandCallback = callback;
    }

    /**
     * Create the JSON request object to be sent to the server
     * Responsibility of the ConcreteCommand class
     *
     */
    public JSONObject getRequest() {

        // By default the request is an empty JSON object.
        return new JSONObject();

    }

    /**
     * Purely a hook method
     * Returns SUCCESS by default
     * @param json
     * @return WSCommandResponse
     */
    public WSCommandResponse handleJSONResponse(JSONObject json) {

        // Indicate success
        return WSCommandResponse.SUCCESS;

    }

    protected void onCommandSuccess(boolean successStatus) {
        // The callback receives null as the success info.
        onCommandSuccess(successStatus, null);
    }

    protected void onCommandSuccess(boolean successStatus, T successInfo) {
        if (!mCommandExecutionFinished) {
            // A null callback still marks the command finished.
            if (null != mCommandCallback) {
                mCommandCallback.onSuccess(successInfo);
            }
            mCommandExecutionFinished = true;
        } else {
            Logger.w(LOG_TAG, "Duplicate command response ignored!");
        }
    }

    public void onCommandFailure(BelsarioError error) {
        if (!mCommandExecutionFinished) {
            if (null != mCommandCallback) {
                mCommandCallback.onFailure(error);
            }
            mCommandExecutionFinished = true;
        } else {
            Logger.w(LOG_TAG, "Duplicate command response ignored!");
        }
    }

    private ICommandCallback<T> mCommandCallback;

    /**
     * Never cleared, so an instance completes at most once.
     */
    private boolean mCommandExecutionFinished;

    /**
     * Enum used to indicate the result of WSCommand's "handleJSONResponse" hook method.
     *
     * WSCommandResponse.SUCCESS : WebSocket Command completed SUCCESS
     * WSCommandResponse.FAILURE : WebSocket Command completed FAILURE
     * WSCommandResponse.IGNORE : ignore the response
     */
    public enum WSCommandResponse {
        SUCCESS,
        FAILURE,
        IGNORE;
    }
}
