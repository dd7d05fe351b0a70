/*
 * Checks that a sync channel answers by sending a hello request at once and again after two
 * seconds. It reports success on the first message of any kind that arrives while it waits.
 * action() stores the callback, marks the command active and registers it as a receiver before
 * sending anything, so an immediate reply still reaches onReceive. onReceive() reports true once,
 * and then stop() deregisters, clears the callback and cancels the pending resend.
 */
package tv.belsario.model.controllers.services.sync.extensions.connection;

import java.lang.ref.WeakReference;

import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class SyncCheckHelloCommand extends Command<Boolean> implements SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Delay before the hello (ping) is sent a second time
     */
    private static final int HELLO_INTERVAL = 2 * 1000;

    private BaseSyncClient mSyncClient;

    /**
     * True from start() until stop(); it keeps onReceive from reporting after the command has
     * finished.
     */
    private boolean mIsActive;

    private ICommandCallback<Boolean> mCallback;

    /**
     * Task that resends the hello message after a delay
     */
    private Runnable mDelayedHelloTask;

    public SyncCheckHelloCommand(BaseSyncClient syncClient) {
        mSyncClient = syncClient;
    }

    @Override
    protected void action(ICommandCallback<Boolean> commandCallback) {
        Logger.d(LOG_TAG, "Running check hello command on channel " + mSyncClient.getSyncChannelId());
        mCallback = commandCallback;
        start();

        // We are sending the first hello right away here
        mSyncClient.hello("req");
        // If we time out, we send another hello here, one more chance
        synchronized (this) {
            // Assigned under the same lock that resetDelayedHelloTask takes, so this write and the
            // cancel-and-clear in stop() do not interleave.
            mDelayedHelloTask = new SendHelloTimerTask(mSyncClient);
            AsyncManager.runOnUIDelayed(mDelayedHelloTask, HELLO_INTERVAL);
        }
    }

    private void start() {
        mIsActive = true;
        mSyncClient.addReceiver(this);
    }

    /**
     * Clearing mCallback here means the command reports at most once per run.
     */
    private void stop() {
        mIsActive = false;
        mSyncClient.removeReceiver(this);
        mCallback = null;

        resetDelayedHelloTask();
    }

    // Wrapper Util Methods

    private synchronized void resetDelayedHelloTask() {
        if (null != mDelayedHelloTask) {
            AsyncManager.cancelUIRunnable(mDelayedHelloTask);
            mDelayedHelloTask = null;
        }
    }

    /**
     * Sends a hello message if the sync client is still alive
     */
    private static class SendHelloTimerTask implements Runnable {

        /**
         * Held weakly so the pending task does not keep the client reachable; once the client is
         * collected, run() sends nothing.
         */
        private final WeakReference<BaseSyncClient> syncClientWeakReference;

        SendHelloTimerTask(BaseSyncClient syncClient) {
            syncClientWeakReference = new WeakReference<>(syncClient);
        }

        @Override
        public void run() {
            BaseSyncClient syncClient = syncClientWeakReference.get();

            if (null != syncClient) {
                syncClient.hello("req");
            }
        }
    }

    @Override
    public void onReceive(SyncMessage message) {
        Logger.d(LOG_TAG, String.format("Got message on channel = %s while waiting for hello response %s", mSyncClient.getSyncChannelId(), message.toString()));

        if (mIsActive) {
            // The callback must run before stop(), because stop() sets mCallback to null;
            // reversing the order would throw a NullPointerException.
            mCallback.onSuccess(true);
            stop();
        }
    }
}
