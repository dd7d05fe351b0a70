/*
 * Waits for a config fetch to end or for a timeout, whichever comes first, and reports the outcome
 * to its listener. startWaitingWithTimeInSeconds schedules a timeout task and registers a callback
 * with the config manager. Both paths go through finishWaiting, which stops the timer and removes
 * the callback before notifying the listener. stopWaiting can also be called from outside to
 * cancel the wait without notifying anyone.
 */
package tv.belsario.ui.workflows.common.entryPoint.configWaiter;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ConfigFetchWaiter {
    private static final String LOG_TAG = ConfigFetchWaiter.class.getSimpleName();

    private final IConfigFetchWaitListener configFetchWaitListener;
    /**
     * Handle to the scheduled timeout task; null until startTimer runs.
     */
    private Future<?> configFetchWaitTimer;

    public ConfigFetchWaiter(IConfigFetchWaitListener listener) {
        configFetchWaitListener = listener;
    }

    /**
     * The timer is scheduled before the callback is registered, so a fetch result delivered at
     * once still finds a timer to cancel.
     */
    public void startWaitingWithTimeInSeconds(Long maxWaitTimeInSeconds) {
        startTimer(maxWaitTimeInSeconds);
        addConfigFetchCallback();
    }

    private void startTimer(Long maxWaitTimeInSeconds) {

        configFetchWaitTimer = AsyncManager.scheduleTask(new Runnable() {

            @Override
            public void run() {
                // Reaching the timeout is reported to the listener as a failure.
                finishWaiting(false);
            }
        }, maxWaitTimeInSeconds, TimeUnit.SECONDS);
    }

    private void addConfigFetchCallback() {
        ConfigManager.getInstance().addConfigFetchCallback(configFetchCallback);
    }

    /**
     * A single callback instance kept in a field, so the same reference is passed to both add and
     * remove on the config manager.
     */
    ICommandCallback<SDKMode> configFetchCallback = new ICommandCallback<SDKMode>() {

        @Override
        public void onSuccess(SDKMode config) {
            Logger.d(LOG_TAG, "Config fetch success callback");
            finishWaiting(true);
        }

        @Override
        public void onFailure(BelsarioError error) {
            Logger.d(LOG_TAG, "Config fetch failure callback " + error.getMessage());
            finishWaiting(false);
        }
    };


    private void finishWaiting(boolean isSuccess) {
        // Stopping first cancels the other path: a fetch result cancels the timer, and a timeout
        // removes the fetch callback.
        stopWaiting();

        if (null != configFetchWaitListener) {
            configFetchWaitListener.didFinish(isSuccess);
        }
    }

    public void stopWaiting() {
        stopTimer();
        removeConfigFetchCallback();
    }

    private void stopTimer() {
        if (null != configFetchWaitTimer) {
            // cancel(true) lets the timeout task be interrupted if it is already running.
            configFetchWaitTimer.cancel(true);
        }
    }

    private void removeConfigFetchCallback() {
        ConfigManager.getInstance().removeConfigFetchCallback(configFetchCallback);
    }
}
