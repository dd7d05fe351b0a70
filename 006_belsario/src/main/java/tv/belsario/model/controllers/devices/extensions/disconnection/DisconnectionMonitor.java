/*
 * Watches one device controller for loss of contact and reports it once through a listener. After
 * startMonitoring, a task runs every 2 seconds and reads how long it has been since the
 * controller's sync client last got a message. When that gap exceeds the current mode's inactivity
 * timeout, it starts one round of two retried checks, one on the sync channel and one on the app.
 * A sync success cancels both checks and ends the round. Any failure cancels both, calls the
 * listener and stops monitoring. Local app foreground and background broadcasts resume and pause
 * the timer in between.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sync.extensions.connection.SyncCheckHelloCommand;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.MetaCommand;
import tv.belsario.utils.BelsarioError;

public class DisconnectionMonitor {

    public static final String LOG_TAG = "DisconnectionMonitor";

    // >>>>> Disconnection check stuff

    // Every 2 seconds, check the time since the last sync message
    private static final int INACTIVITY_CHECK_INTERVAL = 2000; // 2 Seconds

    /**
     * Starts as PASSIVE and is reset to ACTIVE or PASSIVE on every tick. FIRST_TIME is never
     * assigned here and is only read for its sync and device budgets.
     */
    private ConnectionCheckMode mMode;
    public DeviceController mMonitoredDeviceClient;
    private BroadcastReceiver mApplicationForegroundReceiver;
    private BroadcastReceiver mApplicationBackgroundReceiver;

    /**
     * Set while a round of checks is running, so later ticks do not start another round. Only
     * onSyncSuccess and pauseMonitoring clear it.
     */
    private boolean mIsDoingResponsivenessChecks;

    /**
     * Last gap read from the sync client, kept so toString can log it.
     */
    private long mGap;

    /**
     * Both flags are cleared by startMonitoring. Until a check of that kind succeeds, the getters
     * use FIRST_TIME's budgets instead of the current mode's.
     */
    private boolean mAppCheckSucceededOnce;
    private boolean mSyncCheckSucceededOnce;
    /**
     * Null means no timer is scheduled, which resumeMonitoring relies on to avoid scheduling a
     * second one.
     */
    private Future mInactivityCheckTimerTask;
    private Command mAppCheckCommand;
    private Command mSyncCheckCommand;

    private DisconnectionListener mDisconnectionListener;

    /**
     * onFailure reads mAppCheckStatus to choose which listener method to call. Otherwise these
     * statuses are only shown by toString.
     */
    private @ConnectionCheckStatus
    int mAppCheckStatus;
    private @ConnectionCheckStatus
    int mSyncCheckStatus;

    /**
     * Within one startMonitoring session, at most one of these methods is called, because
     * onFailure nulls the listener after calling it.
     */
    public interface DisconnectionListener {
        void onSyncDisconnected();

        void onAppDisconnected();
    }

    /**
     * The three values are the gap that triggers checks, the overall budget for the sync check and
     * the overall budget for the app check. ACTIVE and PASSIVE currently hold the same numbers.
     */
    private enum ConnectionCheckMode {

        ACTIVE(5000L, 30000L, 10000L), PASSIVE(
                5000L, 30000L, 10000L), FIRST_TIME(
                5000L, 60000L, 60000L);

        ConnectionCheckMode(long inactiveTimeout, long syncTimeout, long deviceTimeout) {
            this.inactiveTimeout = inactiveTimeout;
            this.syncTimeout = syncTimeout;
            this.deviceTimeout = deviceTimeout;
        }

        long inactiveTimeout;
        long syncTimeout;
        long deviceTimeout;
    }

    @IntDef({ CHECKING, CHECK_SUCCESS, CHECK_FAILURE, NOT_CHECKING })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionCheckStatus {
    }

    public static final int CHECKING = 1;

    public static final int CHECK_SUCCESS = 2;

    public static final int CHECK_FAILURE = 3;

    public static final int NOT_CHECKING = 4;

    /**
     * Constructing the monitor starts nothing; no timer runs until startMonitoring is called.
     */
    public DisconnectionMonitor(DeviceController monitoredDeviceClient) {
        mMonitoredDeviceClient = monitoredDeviceClient;
        mMode = ConnectionCheckMode.PASSIVE;
    }

    public void startMonitoring(final DisconnectionListener listener) {
        Logger.i(LOG_TAG, "Start Monitoring " + mMonitoredDeviceClient);
        // Stopping first means a repeated start cannot leave a second timer or a second pair of
        // receivers behind.
        stopMonitoring();
        mSyncCheckStatus = NOT_CHECKING;
        mAppCheckStatus = NOT_CHECKING;

        mSyncCheckSucceededOnce = false;
        mAppCheckSucceededOnce = false;

        mDisconnectionListener = listener;
        registerApplicationStateReceivers();
        // The timer is scheduled with zero initial delay, so the first gap check runs right away.
        resumeMonitoring();
    }

    public void stopMonitoring() {
        Logger.i(LOG_TAG, "Stop Monitoring " + mMonitoredDeviceClient);
        pauseMonitoring();
        mDisconnectionListener = null;
        unregisterApplicationStateReceivers();
    }

    /**
     * Also called by the foreground receiver. It does nothing when a timer already exists.
     */
    private void resumeMonitoring() {

        Logger.i(LOG_TAG, "Resume Monitoring " + mMonitoredDeviceClient);
        if (null == mInactivityCheckTimerTask) {

            mInactivityCheckTimerTask = AsyncManager.scheduleTaskAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    onInactivityCheck();
                }
            }, 0, INACTIVITY_CHECK_INTERVAL, TimeUnit.MILLISECONDS);

        }
    }

    /**
     * Cancels in-flight checks and the timer. The statuses and succeeded-once flags are kept, so
     * after a resume the shorter timeouts still apply if a check succeeded before.
     */
    private void pauseMonitoring() {

        Logger.i(LOG_TAG, "Pause Monitoring " + mMonitoredDeviceClient);
        if (null != mAppCheckCommand) {
            mAppCheckCommand.cancel();
        }
        if (null != mSyncCheckCommand) {
            mSyncCheckCommand.cancel();
        }
        mIsDoingResponsivenessChecks = false;

        if (null != mInactivityCheckTimerTask) {
            mInactivityCheckTimerTask.cancel(true);
            // Clearing the handle lets a later resumeMonitoring schedule the timer again.
            mInactivityCheckTimerTask = null;
        }
    }

    /**
     * Called by a timer task every 2 seconds. Measures how long it has been since the last sync message
     * and, if that gap exceeds the inactivity timeout of the current mode, starts active responsiveness
     * checks of the sync channel and the app.
     */
    private void onInactivityCheck() {

        Logger.d(LOG_TAG, "onInactivityCheck() " + this.toString());

        // ACTIVE while video is playing, PASSIVE otherwise (each mode has its own timeouts)
        mMode = mMonitoredDeviceClient.isVideoPlaying() ? ConnectionCheckMode.ACTIVE : ConnectionCheckMode.PASSIVE;
        // Example: in PASSIVE the threshold is 5000, so a gap of 6000 starts a round and a gap of
        // 4000 does not.
        mGap = mMonitoredDeviceClient.getSyncVideoClient().getTimeSinceLastMessage();

        // check responsiveness if no message arrived within the inactivity timeout
        if (mGap > getInactivityTimeout()) {
            doResponsivenessChecks();
        }

        Logger.v(LOG_TAG, toString());
    }

    private void doResponsivenessChecks() {

        // Ticks that arrive while a round is unresolved end here, so only one pair of check
        // commands is in flight.
        if (mIsDoingResponsivenessChecks) {
            return;
        }
        mIsDoingResponsivenessChecks = true;
        mAppCheckStatus = CHECKING;
        mSyncCheckStatus = CHECKING;
        // The sync check is launched first. checkApp can report app success synchronously when the
        // device has no usable app check.
        checkSync();
        checkApp();
    }

    private void checkSync() {

        Logger.d(LOG_TAG, "Checking sync status");

        mSyncCheckStatus = CHECKING;

        // Each hello attempt gets 4 seconds. The MetaCommand wrapper gets up to 50 retries and an
        // overall budget from getSyncTimeout, which is 60000 before the first sync success and
        // then 30000.
        SyncCheckHelloCommand cmd = new SyncCheckHelloCommand(mMonitoredDeviceClient.getSyncVideoClient());
        cmd.setTimeout(1000 * 4);
        // The wrapper is stored so that success, failure and pause can cancel it.
        mSyncCheckCommand = new MetaCommand(cmd).setTimeout(getSyncTimeout()).setRetries(50);

        mSyncCheckCommand.execute(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                onSyncSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                onSyncCheckFailure();
            }
        });
    }

    private void checkApp() {

        Logger.d(LOG_TAG, "Checking app status");
        Command checkAppCmd;


        // Levels 1 and 3 both use AppStatusCheckCommand and level 2 uses
        // IsAnyAppRunningCheckCommand. Any other level gets no app check.
        int responsivenessCheckLevel = mMonitoredDeviceClient.getResponsivenessCheckLevel();
        switch (responsivenessCheckLevel) {
            case 1:

                checkAppCmd = new AppStatusCheckCommand(mMonitoredDeviceClient);

                break;
            case 2:

                checkAppCmd = new IsAnyAppRunningCheckCommand(mMonitoredDeviceClient);

                break;
            case 3:

                checkAppCmd = new AppStatusCheckCommand(mMonitoredDeviceClient);

                break;
            default:
                checkAppCmd = null;
                break;
        }

        if (null == checkAppCmd) {

            // some types of 'checks' can't really indicate that the app is not running
            // so, on using those checks, we don't care.
            mAppCheckCommand = null;
            // With no command the app counts as healthy at once, and the null field makes the
            // later cancels skip it.
            onAppCheckSuccess();
        } else {
            // The overall budget comes from getDeviceTimeout, which is 60000 until the first app
            // success and 10000 after it in either mode.
            checkAppCmd.setTimeout(1000 * 4);
            mAppCheckCommand = new MetaCommand(checkAppCmd).setTimeout(getDeviceTimeout()).setRetries(50);

            mAppCheckCommand.execute(new ICommandCallback() {

                @Override
                public void onSuccess(Object result) {
                    onAppCheckSuccess();
                }

                @Override
                public void onFailure(BelsarioError error) {
                    onAppCheckFailure();
                }
            });
        }
    }

    /**
     * A sync success ends the round even if the app check is still pending. That check is
     * cancelled and the flag is cleared, so a later tick can start a new round if the gap is still
     * too large.
     */
    private void onSyncSuccess() {

        Logger.d(LOG_TAG, "Sync check successful!");

        mSyncCheckStatus = CHECK_SUCCESS;
        mSyncCheckSucceededOnce = true;
        if (null != mSyncCheckCommand) {
            mSyncCheckCommand.cancel();
            mSyncCheckCommand = null;
        }

        if (null != mAppCheckCommand) {
            mAppCheckCommand.cancel();
            mAppCheckCommand = null;
        }

        mIsDoingResponsivenessChecks = false;
    }

    private void onSyncCheckFailure() {

        Logger.d(LOG_TAG, "Sync check failed!");

        mSyncCheckStatus = CHECK_FAILURE;
        onFailure();
    }

    /**
     * Only records the result. The round stays open until the sync check resolves.
     */
    private void onAppCheckSuccess() {

        Logger.d(LOG_TAG, "App check successful!");

        mAppCheckStatus = CHECK_SUCCESS;
        mAppCheckSucceededOnce = true;
    }

    private void onAppCheckFailure() {

        Logger.d(LOG_TAG, "App check failed!");

        mAppCheckStatus = CHECK_FAILURE;
        onFailure();
    }

    /**
     * Shared end path for either failed check. It cancels both commands, notifies the listener and
     * tears monitoring down until startMonitoring is called again.
     */
    private void onFailure() {

        if (null != mSyncCheckCommand) {
            mSyncCheckCommand.cancel();
            mSyncCheckCommand = null;
        }

        if (null != mAppCheckCommand) {
            mAppCheckCommand.cancel();
            mAppCheckCommand = null;
        }

        if (null != mDisconnectionListener) {
            // An app failure takes priority: it is reported as onAppDisconnected even if the sync
            // check also failed. Otherwise onSyncDisconnected is called.
            if (mAppCheckStatus == CHECK_FAILURE) {
                mDisconnectionListener.onAppDisconnected();
            } else {
                mDisconnectionListener.onSyncDisconnected();
            }
            // Clearing the listener means any later failure in the same session notifies nobody.
            mDisconnectionListener = null;
        }

        stopMonitoring();
    }

    /**
     * The receivers are registered through LocalBroadcastManager on the application context, so
     * only broadcasts sent in-process through it reach them.
     */
    private void registerApplicationStateReceivers() {

        // Create a BroadcastReceiver for APPLICATION_ENTERED_FOREGROUND messages
        mApplicationForegroundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                resumeMonitoring();
            }
        };

        // Register receiver for APPLICATION_ENTERED_FOREGROUND messages
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(
                mApplicationForegroundReceiver, new IntentFilter("tv.belsario.action.APPLICATION_ENTERED_FOREGROUND"));

        // Create a BroadcastReceiver for APPLICATION_ENTERED_BACKGROUND messages
        mApplicationBackgroundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Going to the background cancels pending checks as well as the timer. A round
                // then starts fresh after the next foreground broadcast.
                pauseMonitoring();
            }
        };

        // Register receiver for APPLICATION_ENTERED_BACKGROUND messages
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(
                mApplicationBackgroundReceiver, new IntentFilter("tv.belsario.action.APPLICATION_ENTERED_BACKGROUND"));

    }

    private void unregisterApplicationStateReceivers() {
        if (mApplicationForegroundReceiver != null)
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).unregisterReceiver(
                    mApplicationForegroundReceiver);
        if (mApplicationBackgroundReceiver != null)
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).unregisterReceiver(
                    mApplicationBackgroundReceiver);
    }

    // <<<<< Disconnection check stuff

    // >>>>> Utils

    /*
     * Utils
     */

    private long getInactivityTimeout() {
        return mMode.inactiveTimeout;
    }

    /**
     * Example: before any app success this returns 60000, and after one it returns ACTIVE or
     * PASSIVE's 10000.
     */
    private long getDeviceTimeout() {
        return mAppCheckSucceededOnce ? mMode.deviceTimeout : ConnectionCheckMode.FIRST_TIME.deviceTimeout;
    }

    private long getSyncTimeout() {
        return mSyncCheckSucceededOnce ? mMode.syncTimeout : ConnectionCheckMode.FIRST_TIME.syncTimeout;
    }

    /**
     * NOT_CHECKING and any unlisted value print as "-".
     */
    private String getStatusString(@ConnectionCheckStatus int status) {
        switch (status) {
        case CHECK_SUCCESS:
            return "S";
        case CHECK_FAILURE:
            return "F";
        case CHECKING:
            return "C";
        }
        return "-";
    }

    @Override
    public @NonNull
    String toString() {
        // Example output is "PASSIVE | 6000 | CHECKING | app=C | sync=C".
        return String.format(Locale.US, "%s | %d | %s | app=%s | sync=%s", mMode, mGap, mIsDoingResponsivenessChecks ? "CHECKING"
                : "NOT CHECKING", getStatusString(mAppCheckStatus), getStatusString(mSyncCheckStatus));
    }

    // <<<<< Utils
}
