/*
 * Wraps one DIAL server and one application name: it reads the app's state with an HTTP GET, keeps
 * that state for two seconds, and launches the app, closes it or opens its install page. Each
 * public command answers through an ICommandCallback. The status queries run a GetAppStatus
 * command that writes mAppState, mDIALInstallURL and the update time, then answer by reading those
 * fields through the matching FromCache method. Launching goes through DialLaunchAppCommand, or
 * through a verifying command wrapped in ExponentialRetriesCommand. Install polling reruns the
 * status query on a Timer until the app is found or the try limit is passed.
 */
package tv.belsario.model.controllers.services.dial;

import android.os.Handler;

import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.session.Constants;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ExponentialRetriesCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class DIALController {

    public static final String LOG_TAG = DIALController.class.getSimpleName();

    // IOW If we executed cmdIsAppAvailable (App State) within last 2 seconds then
    // do not execute again
    private final long APP_STATE_CACHE_TIMEOUT = 2000;
    /**
     * Passed to setRetries for every GetAppStatus and LaunchAppStoreCommand this class builds;
     * launch commands take their own retry counts instead.
     */
    private final int COMMAND_RETRIES = 3;

    // State variables
    private SSDPServiceInstance mDIALServiceInstance = null;
    private String mDIALAppName = null;
    private AppState mAppState = null;
    private String mDIALInstallURL = null;
    /**
     * Starts at -1, so the first cache check compares the current time against -1 and always
     * fails, which forces a real status query.
     */
    private long mAppStateUpdateTimeMS = -1;


    public DIALController(String uniqueAppName, SSDPServiceInstance s) {
        mDIALAppName = uniqueAppName;
        mDIALServiceInstance = s;
        mAppState = AppState.INVALID;
        mDIALInstallURL = null;
    }

    /**
     * Cache hit when the last state update is at most APP_STATE_CACHE_TIMEOUT ms old. Example:
     * updated at 10,000 ms and asked at 11,500 ms gives 1,500 <= 2,000, a hit; asked at 12,001 ms
     * gives 2,001, so a new query is run.
     */
    private boolean shouldRespondFromCache() {
        boolean respondFromCache = false;
        if (System.currentTimeMillis() - mAppStateUpdateTimeMS <= APP_STATE_CACHE_TIMEOUT) {
            respondFromCache = true;
        }

        return respondFromCache;
    }

    /**
     * Called only on paths that actually set mAppState, so the cache window starts from the last
     * answer the server gave.
     */
    private void setAppStateUpdateTime() {
        Logger.v(LOG_TAG, "AppState updated");
        mAppStateUpdateTimeMS = System.currentTimeMillis();
    }

    // === cmdIsAppAvailable ===
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdIsAppAvailable invoked");
        cmdIsAppAvailable(false, commandCallback);
    }

    /**
     * With byPassCache true the server is always queried. The inner callback ignores the command's
     * Boolean and answers from the fields GetAppStatus just wrote, so a successful query can still
     * report false.
     */
    public void cmdIsAppAvailable(boolean byPassCache, final ICommandCallback<Boolean> commandCallback) {
        if (!byPassCache && shouldRespondFromCache()) {
            cmdIsAppAvailableFromCache(commandCallback);
        } else {
            GetAppStatus command = new GetAppStatus();
            command
                    .setRetries(COMMAND_RETRIES)
                    .execute(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            cmdIsAppAvailableFromCache(commandCallback);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            commandCallback.onFailure(error);
                        }
                    });
        }
    }

    @VisibleForTesting
    void cmdIsAppAvailableFromCache(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "cmdIsAppAvailable FROM CACHE invoked");

        if ((mAppState == AppState.RUNNING) || (mAppState == AppState.STOPPED)) {
            callback.onSuccess(true);

        } else {
            // If the App state is unknown or installable or any other state then return false
            // Note:
            // On Chromecast if the app is not installed then
            // the APP_STATE returns "installable" instead of "stopped"
            callback.onSuccess(false);
        }
    }

    /**
     * One GET of the app resource per run. The response is parsed into a fresh
     * DIALGetResponseParser, and the result is stored in the controller's fields rather than
     * passed through the callback's value.
     */
    private class GetAppStatus extends Command<Boolean> {

        @Override
        protected void action(final ICommandCallback<Boolean> commandCallback) {
            final DIALGetResponseParser dialGetResponseParser =
                    new DIALGetResponseParser(mDIALAppName);
            String uniqueAppURL = getControlURLWithSlashAtEnd() + mDIALAppName;

            // The state is reset when the response arrives. After the reset, any path that does
            // not assign mAppState leaves it INVALID with no
            // install URL. A stale INSTALLABLE URL from an earlier query is never reused.
            Logger.v(LOG_TAG, "Checking for availability of app with name " + mDIALAppName);
            Logger.v(LOG_TAG, "DIAL URL = " + uniqueAppURL);

            AsyncHttp.getInstance().get(uniqueAppURL, new AsyncXMLHttpResponseHandler<DIALGetResponseParser>(dialGetResponseParser) {

                public void onSuccess(int statusCode, Header[] headers) {
                    // Reset state variables
                    mAppState = AppState.INVALID;
                    mDIALInstallURL = null;

                    // Both conditions are needed: a 200 whose XML never named this app, or named a
                    // different one, is treated as an error and leaves the state INVALID.
                    if ((200 == statusCode) && (dialGetResponseParser.mFound)) {
                        Logger.v(GetAppStatus.this.LOG_TAG, "App with DIAL name " + mDIALAppName + " found in state " + dialGetResponseParser.mDialAppState.toString());

                        if (dialGetResponseParser.mDialAppState == AppState.INVALID) {
                            // Note: This will result in cmdIsAppAvailableFailure
                            mAppState = AppState.INVALID;
                            setAppStateUpdateTime();
                            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid state"));

                        } else if ((dialGetResponseParser.mDialAppState == AppState.RUNNING) || (dialGetResponseParser.mDialAppState == AppState.STOPPED)) {
                            // Running and stopped both keep the install URL null because of the
                            // reset above.
                            mAppState = dialGetResponseParser.mDialAppState;
                            setAppStateUpdateTime();
                            commandCallback.onSuccess(true);

                        } else if (dialGetResponseParser.mDialAppState == AppState.INSTALLABLE) {
                            mAppState = dialGetResponseParser.mDialAppState;
                            // The install URL comes from the text after "=" in the state element,
                            // so cmdLaunchAppStoreFromCache can only go ahead after this branch.
                            mDIALInstallURL = dialGetResponseParser.mDialInstallURI;
                            setAppStateUpdateTime();
                            commandCallback.onSuccess(true);
                        }
                    } else {
                        // Non-200 status code or app name not found in the response
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unknown HTTP success code: " + statusCode));
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable e) {
                    // Reset state variables
                    mAppState = AppState.INVALID;
                    mDIALInstallURL = null;

                    // A 404 ends in success rather than failure, so callers go on to read the
                    // cache and see INVALID. cmdIsAppAvailable then reports false, and
                    // cmdLaunchAppStore reports an invalid state.
                    if (404 == statusCode) {
                        // This case arises when app is not installed
                        Logger.v(GetAppStatus.this.LOG_TAG, "cmdIsAppRunning returned 404 app not installed");

                        // Note: This will result in cmdIsAppAvailableFailure
                        mAppState = AppState.INVALID;
                        setAppStateUpdateTime();
                        commandCallback.onSuccess(true);

                    } else {
                        // Any other failure keeps the earlier update time and passes an error
                        // carrying the status code and the throwable's text.
                        String errorString = statusCode + " e" + (e == null ? "null" : e.toString());
                        Logger.v(GetAppStatus.this.LOG_TAG, "cmdIsAppAvailable failed with statuscode=" + errorString);
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
                    }
                }

            });
        }

    }

    // === LaunchAppStoreCommand ===
    public void cmdLaunchAppStore(final ICommandCallback<Boolean> commandCallback) {
        // Unlike the status queries, there is no bypass flag here. The server is queried again
        // only when the cached state is older than two seconds.
        if (!shouldRespondFromCache()) {
            // Go and check the latest state of app
            GetAppStatus command = new GetAppStatus();
            command
                    .setRetries(COMMAND_RETRIES)
                    .execute(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            cmdLaunchAppStoreFromCache(commandCallback);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            commandCallback.onFailure(error);
                        }
                    });
        } else {
            Logger.v(LOG_TAG, "cmdLaunchAppStore - responding from cache");
            cmdLaunchAppStoreFromCache(commandCallback);
        }
    }

    @VisibleForTesting
    void cmdLaunchAppStoreFromCache(ICommandCallback<Boolean> commandCallback) {
        // Both checks are needed, because an INSTALLABLE response with no "=" part sets the state
        // but leaves the URL null.
        if ((mAppState != AppState.INSTALLABLE) || (mDIALInstallURL == null)) {
            // NOTE: This condition will arise if user calls cmdIsAppAvailable & then calls this cmdLaunchAppStore
            Logger.v(LOG_TAG, "Launch app store called when app is in invalid state = " + mAppState.toString());
            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid DIAL state"));
        } else {
            LaunchAppStoreCommand command = new LaunchAppStoreCommand();
            command
                    .setRetries(COMMAND_RETRIES)
                    .execute(commandCallback);
        }
    }

    /**
     * Runs a GET on the install URL that the last status query stored. It reads mDIALInstallURL at
     * run time, so a status query finishing in between changes which URL is used.
     */
    private class LaunchAppStoreCommand extends Command<Boolean> {

        @Override
        protected void action(final ICommandCallback<Boolean> commandCallback) {
            Logger.v(LOG_TAG, "Launch app store page for app " + mDIALAppName);
            Logger.v(LOG_TAG, "App store URL = " + mDIALInstallURL);
            AsyncHttp.getInstance().get(mDIALInstallURL, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Only status 200 counts as launched; any other status that reaches onSuccess
                    // reports false, not an error.
                    if (statusCode == 200) {
                        commandCallback.onSuccess(true);
                    } else {
                        commandCallback.onSuccess(false);
                    }
                }

                public void onFailure(int statusCode, Header[] headers, byte[] e, Throwable errorResponse) {
                    // Falls back to a fixed message when no throwable is given, so the error text
                    // is never null.
                    String errorString = null != errorResponse ? errorResponse.getLocalizedMessage() : "Unknown DIAL Launch app error";
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
                }

            });
        }
    }

    // === cmdPollAppInstalled ===
    // Polls roughly once per second, up to 180 tries
    private final class PollAppInstallTask extends TimerTask {
        ICommandCallback<Boolean> mCallback;
        private int MAX_TRIES = Constants.APP_INSTALL_POLLING_MAX_TRIES;
        private int mTries = 0;
        /**
         * Polls can overlap, because Timer keeps firing while earlier HTTP requests are still
         * pending. The compare-and-set lets only the first found result cancel the timer and call
         * back.
         */
        private final AtomicBoolean mFinished = new AtomicBoolean(false);
        Timer mTimer;

        public PollAppInstallTask(Timer t, ICommandCallback<Boolean> callback) {
            mTries = 0;
            mCallback = callback;
            mTimer = t;
        }

        @Override
        public void run() {
            // Passes true to skip the two-second cache, so every tick makes a real request.
            cmdIsAppAvailable(true, new ICommandCallback<Boolean>() {
                public void onSuccess(Boolean isInstalled) {
                    // isInstalled is true only for RUNNING or STOPPED; INSTALLABLE and INVALID
                    // count as a failed try.
                    if (isInstalled) {
                        if (!mFinished.compareAndSet(false, true)) {
                            return;
                        }
                        mTimer.cancel();
                        // The result is posted to the UI thread because this callback may run on
                        // the timer or HTTP thread.
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onSuccess(true);
                            }
                        });
                    } else {
                        onIsAppAvailableFailure();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    onIsAppAvailableFailure();
                }
            });
        }

        /**
         * Counts failed tries and gives up when the count passes MAX_TRIES, that is on failure
         * number MAX_TRIES + 1. This path does not check mFinished.
         */
        private void onIsAppAvailableFailure() {
            mTries++;
            if (mTries > MAX_TRIES) {
                mTimer.cancel();
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for DIAL installed app availability"));
                    }
                });
            } else {
                Logger.d(LOG_TAG, "Polling for app with id = " + mDIALAppName + "; retry = " + mTries + " prev call failed");
            }
        }
    }

    /**
     * Each call creates its own Timer with a zero start delay, so the first check runs at once and
     * later ones run every APP_INSTALL_POLLING_RATE ms. Only the task cancels it, after success or
     * after the try limit.
     */
    public void cmdPollAppInstalled(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdPollAppInstalled invoked");
        Timer timer = new Timer();
        long pollDelay = 0;
        long pollRate = Constants.APP_INSTALL_POLLING_RATE;
        timer.scheduleAtFixedRate(new PollAppInstallTask(timer, commandCallback), pollDelay, pollRate);
    }

    // === cmdIsAppRunning ===
    /**
     * NOTE: isAppAvailable return true in all (RUNNING,STOPPED) other cases it IS false
     * so we can trust on that result; but this is NOT true when returning response from cache
     * So introducing this method separately
     */
    public void cmdIsAppRunning(final ICommandCallback<Boolean> commandCallback) {
        cmdIsAppRunning(false, commandCallback);
    }

    /**
     * Same flow as cmdIsAppAvailable, but answers through cmdIsAppRunningFromCache, so STOPPED
     * gives false here.
     */
    public void cmdIsAppRunning(boolean byPassCache, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdIsAppRunning invoked");

        if (!byPassCache && shouldRespondFromCache()) {
            cmdIsAppRunningFromCache(commandCallback);
        } else {
            GetAppStatus command = new GetAppStatus();
            command
                    .setRetries(COMMAND_RETRIES)
                    .execute(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            cmdIsAppRunningFromCache(commandCallback);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            commandCallback.onFailure(error);
                        }
                    });
        }
    }

    @VisibleForTesting
    void cmdIsAppRunningFromCache(ICommandCallback<Boolean> callback) {
        // Only RUNNING counts. A 404, an INSTALLABLE app or a stopped app all report false.
        if (mAppState == AppState.RUNNING) {
            callback.onSuccess(true);
        } else {
            // If the App state is unknown or installable or stopped or any other state then return false
            callback.onSuccess(false);
        }
    }

    // === cmdLaunchApp ===
    // Launch APP wrappers defaulting timeout
    public void cmdLaunchApp(Map<String, String> launchParams, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchApp invoked");
        // Defaults are 20 retries and a 60,000 ms timeout, both handed to the launch command.
        cmdLaunchApp(launchParams, 20, 60 * 1000, commandCallback);
    }

    public void cmdLaunchApp(Map<String, String> launchParams, int retryCount, int timeOut, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchApp invoked");

        // Passes the raw control URL without adding a slash; DialLaunchAppCommand joins the app
        // name with Uri.Builder instead.
        DialLaunchAppCommand cmd = new DialLaunchAppCommand(mDIALAppName, mDIALServiceInstance.mControlURL, launchParams);
        cmd.setTimeout(timeOut)
                .setRetries(retryCount)
                .execute(commandCallback);
    }

    public void cmdLaunchAppWithVerification(Map<String, String> launchParams, int maxAttempts, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchAppWithVerification invoked (maxAttempts=" + maxAttempts + ")");

        // Values of one or less, including zero and negatives, skip verification and fall back to
        // the default launch of 20 retries and 60 s.
        if (maxAttempts <= 1) {
            // Launch without verification
            Logger.w(LOG_TAG, "launching app without verification");
            cmdLaunchApp(launchParams, commandCallback);
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this path needs a thread that has
        // one, such as the main thread.
        DialLaunchAndVerifyCommand dialLaunchAndVerifyCommand = createLaunchAndVerifyCommand(launchParams, new Handler());
        ExponentialRetriesCommand<Boolean> exponentialRetriesCommand = new ExponentialRetriesCommand<Boolean>(dialLaunchAndVerifyCommand);
        // A multiplier of 0 is set together with maxAttempts retries and an overall 60 s timeout.
        exponentialRetriesCommand.setRetryDelayMultiplier(0);
        exponentialRetriesCommand.setRetries(maxAttempts);
        exponentialRetriesCommand.setTimeout(60 * 1000);
        exponentialRetriesCommand.execute(commandCallback);
    }

    @VisibleForTesting
    DialLaunchAndVerifyCommand createLaunchAndVerifyCommand(Map<String, String> launchParams, Handler handler) {
        return new DialLaunchAndVerifyCommand(launchParams, handler, this);
    }

    // === close app ===
    public void cmdCloseApp(final ICommandCallback<Boolean> commandCallback) {

        // The close request is an HTTP DELETE on "<control URL>/<app name>/run".
        String appDialUrl = getControlURLWithSlashAtEnd() + mDIALAppName + "/run";
        AsyncHttp.getInstance().delete(appDialUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // As with the app store GET, only 200 reports true. Other statuses delivered to
                // onSuccess report false rather than an error.
                if (statusCode == 200) {
                    Logger.d(DIALController.LOG_TAG, "DIAL launch succeeded");
                    commandCallback.onSuccess(true);
                } else {
                    commandCallback.onSuccess(false);
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] e, Throwable errorResponse) {
                Logger.d(DIALController.LOG_TAG, "DIAL launch failed");

                // The fallback message "unknown" keeps the error text non-null when no throwable
                // arrives.
                String errorString = null != errorResponse ? errorResponse.getLocalizedMessage() : "unknown";
                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Dial command close app error: " + errorString));
            }

        });
    }

    private String getControlURLWithSlashAtEnd() {
        String controlUrl = mDIALServiceInstance.mControlURL;
        if(!controlUrl.endsWith("/")) {
            controlUrl +="/";
        }
        return controlUrl;
    }
}
