/*
 * Polls whether an app is installed by asking the delegator on a fixed-rate timer until it answers
 * true or too many attempts fail. Each call to cmdPollAppInstalled starts its own Timer and
 * PollAppInstallTask, so polls from different calls do not share state. A true answer, or
 * exceeding the try limit, cancels that timer and posts exactly one result to the caller through
 * AsyncManager.runOnUI. Negative answers and query errors both count toward the same limit.
 */
package tv.belsario.model.controllers.services.common.pollappinstall;

import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.model.session.Constants;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PollAppInstallDelegate {

    // ----------------------------------------------------------------------
    // Constants and Data Members
    // ----------------------------------------------------------------------

    private static final String LOG_TAG = PollAppInstallDelegate.class.getSimpleName();


    /**
     * The source of the availability answer and the app id used in log messages;
     * PollAppInstallTask reads it on every tick.
     */
    IPollAppInstallDelegator mDelegator;

    // ----------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------

    public PollAppInstallDelegate(IPollAppInstallDelegator delegator) {
        mDelegator = delegator;
    }

    public void cmdPollAppInstalled(ICommandCallback<Boolean> callback) {

        long pollFrequency = Constants.APP_INSTALL_POLLING_RATE;

        // A new Timer, and so a new timer thread, is created for each call; only the task's own
        // cancel calls stop it.
        Timer timer = new Timer();
        // The initial delay of 0 makes the first check run at once; later checks start every
        // pollFrequency milliseconds, measured from the scheduled start and not from when the
        // previous check ended.
        timer.scheduleAtFixedRate(new PollAppInstallTask(timer, callback), 0, pollFrequency);

    }

    private final class PollAppInstallTask extends TimerTask {

        /**
         * The task fails only after more than MAX_TRIES negative results; with a limit of 3,
         * results one to three are logged and the fourth fails the poll.
         */
        private final int MAX_TRIES = Constants.APP_INSTALL_POLLING_MAX_TRIES;

        ICommandCallback<Boolean> mCallback;
        Timer mTimer;
        /**
         * Timer.cancel stops future ticks but does not withdraw availability queries already
         * issued, so late answers can still arrive; this flag lets only the first posted result
         * reach mCallback.
         */
        boolean mCallbackCalled;
        private int mTries;

        public PollAppInstallTask(Timer timer, ICommandCallback<Boolean> callback) {
            mTries = 0;
            mCallback = callback;
            mTimer = timer;
            mCallbackCalled = false;

        }

        @Override
        public void run() {

            // Each tick asks the delegator once, and the decision to stop or continue is made only
            // inside this callback.
            mDelegator.cmdIsAppAvailable(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isInstalled) {

                    if (isInstalled) {
                        // The timer is cancelled before the result is posted, so no further
                        // queries start while the success is being delivered.
                        mTimer.cancel();
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCallbackCalled) {
                                    mCallbackCalled = true;
                                    mCallback.onSuccess(true);
                                }
                            }
                        });
                    } else {
                        // A false answer uses up one try, just like an error in onFailure below.
                        mTries++;
                        if (mTries > MAX_TRIES) {
                            mTimer.cancel();
                            AsyncManager.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mCallbackCalled) {
                                        mCallbackCalled = true;
                                        mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for app install"));
                                    }
                                }
                            });
                        } else {
                            Logger.d(LOG_TAG, "Polling for app with id = " + mDelegator.getAppID() + "; retry = " + mTries + " prev call falsed");
                        }
                    }
                }

                @Override
                public void onFailure(final BelsarioError error) {
                    // Errors share the counter with negative answers, so a mix of the two also
                    // reaches the limit; the last error received is the one passed to the caller.
                    mTries++;
                    if (mTries > MAX_TRIES) {
                        mTimer.cancel();
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCallbackCalled) {
                                    mCallbackCalled = true;
                                    mCallback.onFailure(error);
                                }
                            }
                        });
                    } else {
                        Logger.d(LOG_TAG, "Polling for app with id = " + mDelegator.getAppID() + "; retry = " + mTries + " prev call failed");
                    }

                }
            });

        }

    }
}
