// Command decorator that tries a wrapped command again after each failure, waiting between
// tries a delay that is multiplied by the retry-delay multiplier every time (0: no wait,
// 1: a steady 500 ms, 2: 1 s, 2 s, 4 s, ...). The timeout covers all tries.
package tv.belsario.utils;

import tv.belsario.utils.Async.AsyncManager;

public class ExponentialRetriesCommand<T> extends Command<T> {

    private static final long INITIAL_RETRY_DELAY = 500;

    private final Command<T> mCommand;

    /**
     * The most tries of the wrapped command, the first one included.
     */
    private int mRetries = 1;

    private double mRetryDelayMultiplier = 2;

    // The callback of the running execution; cleared by cancel so no further try starts.
    private ICommandCallback<T> mActiveCallback;

    private Runnable mPendingRetry;

    public ExponentialRetriesCommand(Command<T> command) {
        mCommand = command;
    }

    /**
     * Callers pass the number of tries they allow (e.g. max attempts), so the wrapped command
     * runs at most that many times.
     */
    @Override
    public ExponentialRetriesCommand<T> setRetries(int retries) {
        mRetries = retries;
        return this;
    }

    public void setRetryDelayMultiplier(double multiplier) {
        mRetryDelayMultiplier = multiplier;
    }

    @Override
    protected void action(ICommandCallback<T> commandCallback) {
        synchronized (this) {
            mActiveCallback = commandCallback;
            if (null != mPendingRetry) {
                AsyncManager.cancelUIRunnable(mPendingRetry);
                mPendingRetry = null;
            }
        }
        runTry(commandCallback, 1, INITIAL_RETRY_DELAY);
    }

    private void runTry(final ICommandCallback<T> commandCallback, final int tryNumber, final long delay) {
        mCommand.execute(new ICommandCallback<T>() {
            @Override
            public void onSuccess(T result) {
                commandCallback.onSuccess(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (tryNumber >= mRetries) {
                    commandCallback.onFailure(error);
                    return;
                }
                final long nextDelay = (long) (delay * mRetryDelayMultiplier);
                Logger.d(LOG_TAG, "Try " + tryNumber + " failed (" + error + "), next in " + nextDelay + " ms");
                synchronized (ExponentialRetriesCommand.this) {
                    if (commandCallback != mActiveCallback) {
                        return;
                    }
                    mPendingRetry = new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ExponentialRetriesCommand.this) {
                                if (mPendingRetry != this) {
                                    return;
                                }
                                mPendingRetry = null;
                            }
                            runTry(commandCallback, tryNumber + 1, nextDelay);
                        }
                    };
                    AsyncManager.runOnUIDelayed(mPendingRetry, nextDelay);
                }
            }
        });
    }

    @Override
    public void cancel() {
        synchronized (this) {
            mActiveCallback = null;
            if (null != mPendingRetry) {
                AsyncManager.cancelUIRunnable(mPendingRetry);
                mPendingRetry = null;
            }
        }
        mCommand.cancel();
        super.cancel();
    }
}
