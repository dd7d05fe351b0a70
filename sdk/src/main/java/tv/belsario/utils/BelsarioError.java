// Error passed to ICommandCallback.onFailure: a string error code (GENERIC_ERROR,
// COMMAND_FAILED, EXCEEDED_TIMEOUT, ...) and a message.
package tv.belsario.utils;

public class BelsarioError extends Exception {

    private final String mError;

    public BelsarioError(String error, String message) {
        super(message);
        mError = error;
    }

    public static BelsarioError newError(String error, String message) {
        return new BelsarioError(error, message);
    }

    /**
     * An error given only a message carries the GENERIC_ERROR code.
     */
    public static BelsarioError newError(String message) {
        return new BelsarioError("GENERIC_ERROR", message);
    }

    /**
     * The error code, e.g. "GENERIC_ERROR".
     */
    public String getError() {
        return mError;
    }

    @Override
    public String toString() {
        return mError + ": " + getMessage();
    }
}
