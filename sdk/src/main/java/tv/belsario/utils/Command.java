// Base of the SDK's asynchronous commands. Subclasses implement action(); execute() runs it,
// re-runs it on failure up to the set number of retries, fails with EXCEEDED_TIMEOUT once the
// whole execution outlasts the timeout, and hands the caller exactly one result.
package tv.belsario.utils;

import tv.belsario.utils.Async.AsyncManager;

public abstract class Command<T> {

    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * Milliseconds for a whole execution, retries included; 0 means no timeout.
     */
    private long mTimeout;

    /**
     * How many times action() is run again after a failure.
     */
    private int mRetries;

    private int mRetriesLeft;

    /**
     * Bumped by every execute, finish and cancel, so results of an earlier run are dropped.
     */
    private int mExecution;

    private ICommandCallback<T> mCallback;

    private Runnable mTimeoutTask;

    /**
     * Does the work once and reports its result to the given callback.
     */
    protected abstract void action(ICommandCallback<T> commandCallback);

    public Command<T> setTimeout(long timeout) {
        mTimeout = timeout;
        return this;
    }

    public Command<T> setRetries(int retries) {
        mRetries = retries;
        return this;
    }

    /**
     * Runs the command. Executing it again drops whatever an earlier execution still had
     * pending.
     */
    public void execute(ICommandCallback<T> callback) {
        final int execution;
        synchronized (this) {
            stop();
            execution = mExecution;
            mCallback = callback;
            mRetriesLeft = mRetries;
            if (mTimeout > 0) {
                mTimeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        onTimeout(execution);
                    }
                };
                AsyncManager.runOnUIDelayed(mTimeoutTask, mTimeout);
            }
        }
        runAction(execution);
    }

    /**
     * After cancel nothing more is reported to the caller.
     */
    public void cancel() {
        synchronized (this) {
            stop();
        }
    }

    // Called with the lock held: forgets the caller and the timeout of the current execution.
    private void stop() {
        mExecution++;
        mCallback = null;
        if (null != mTimeoutTask) {
            AsyncManager.cancelUIRunnable(mTimeoutTask);
            mTimeoutTask = null;
        }
    }

    private void runAction(final int execution) {
        action(new ICommandCallback<T>() {

            private boolean mAnswered;

            @Override
            public void onSuccess(T result) {
                ICommandCallback<T> callback;
                synchronized (Command.this) {
                    if (mAnswered || execution != mExecution) {
                        return;
                    }
                    mAnswered = true;
                    callback = mCallback;
                    stop();
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                ICommandCallback<T> callback = null;
                synchronized (Command.this) {
                    if (mAnswered || execution != mExecution) {
                        return;
                    }
                    mAnswered = true;
                    if (mRetriesLeft > 0) {
                        mRetriesLeft--;
                    } else {
                        callback = mCallback;
                        stop();
                    }
                }
                if (null == callback) {
                    Logger.d(LOG_TAG, "Failed, retrying: " + error);
                    runAction(execution);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

    private void onTimeout(int execution) {
        ICommandCallback<T> callback;
        synchronized (this) {
            if (execution != mExecution) {
                return;
            }
            mTimeoutTask = null;
            callback = mCallback;
            stop();
        }
        Logger.w(LOG_TAG, "Timed out after " + mTimeout + " ms");
        // Lets decorators stop what they still have running.
        cancel();
        callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", LOG_TAG + " timed out after " + mTimeout + " ms"));
    }
}
