// Connection strategy around a device controller: launches the TV app through the controller,
// connects the sync client on the controller's default channel for this TV (alias: the TV's unique
// device id), and reports the connection once the TV app answers a hello on it.
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.connection.SyncCheckHelloCommand;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.MetaCommand;

public class AppConnectionExtension extends DeviceClientExtension {

    private static final String LOG_TAG = AppConnectionExtension.class.getSimpleName();

    private static final int TOTAL_STEPS = 3;
    private static final int STEP_LAUNCH = 1;
    private static final int STEP_CONNECT = 2;
    private static final int STEP_HELLO = 3;

    /** Each hello gets 4 s; the TV app has 30 s in all to answer one. */
    private static final long HELLO_TIMEOUT = 4 * 1000;
    private static final long HELLO_TOTAL_TIMEOUT = 30 * 1000;
    private static final int HELLO_RETRIES = 10;

    /** Marks the strategy that connects the receiver app an applet controller runs in. */
    private boolean mIsVTVExtension;
    private Command<Boolean> mHelloCommand;

    public AppConnectionExtension(DeviceController extendedClient) {
        super(extendedClient);
    }

    public void setIsVTVExtension(boolean isVTVExtension) {
        mIsVTVExtension = isVTVExtension;
    }

    @Override
    public void launchAndConnect(HashMap<String, String> params, final boolean reconnect, final IAppConnectionCallback callback) {
        Logger.v(LOG_TAG, describe() + "launchAndConnect reconnect=" + reconnect + " for " + mDeviceInstance.mFriendlyName);
        callback.onProgressUpdate(STEP_LAUNCH, describe() + "Launching app", TOTAL_STEPS);

        mExtendedClient.launchApp(params, reconnect, new IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int step, String msg, int total) {
                callback.onProgressUpdate(step, msg, total);
            }

            @Override
            public void onConnectionSuccess() {
                Logger.v(LOG_TAG, describe() + "App launched, connecting to sync channel");
                callback.onProgressUpdate(STEP_CONNECT, describe() + "Connecting to app", TOTAL_STEPS);
                connectToSync(reconnect, callback);
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, describe() + "App launch failed: " + error);
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, describe() + "App disconnected: " + error);
                cancelHello();
                callback.onDisconnection(error);
            }
        });
    }

    private void connectToSync(boolean reconnect, final IAppConnectionCallback callback) {
        final BaseSyncClient syncClient = getSyncVideoClient();
        if (null == syncClient) {
            // No sync channel to this app: launching it is all there is to connect
            callback.onConnectionSuccess();
            return;
        }

        // The channel is keyed on the TV's unique device id, which the TV app knows too
        SyncChannelConfig channelConfig = getDefaultSyncChannelConfig();
        // The hello wait runs from the connect, so that an app that never joins the channel fails
        // after the hello timeout too
        callback.onProgressUpdate(STEP_HELLO, describe() + "Waiting for app", TOTAL_STEPS);
        waitForHello(syncClient, callback);
        syncClient.connect(channelConfig, mDeviceInstance.mBelsarioUniqueDeviceID, reconnect, new IChannelProvider.IChannelStatusCallback() {
            /**
             * The stateful sync extension reports success on the first message (again after each
             * video start); the hello wait reports the connection.
             */
            @Override
            public void onConnectionSuccess() {
                Logger.v(LOG_TAG, describe() + "Sync channel connected");
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, describe() + "Sync channel connection failed: " + error);
                // The launched app is no longer watched
                disconnectFromSync();
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, describe() + "Sync channel disconnected: " + error);
                disconnectFromSync();
                callback.onDisconnection(error);
            }
        });
    }

    private void waitForHello(BaseSyncClient syncClient, final IAppConnectionCallback callback) {
        cancelHello();
        SyncCheckHelloCommand helloCommand = new SyncCheckHelloCommand(syncClient);
        helloCommand.setTimeout(HELLO_TIMEOUT);
        mHelloCommand = new MetaCommand<>(helloCommand).setTimeout(HELLO_TOTAL_TIMEOUT).setRetries(HELLO_RETRIES);
        mHelloCommand.execute(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.v(LOG_TAG, describe() + "App answered hello, connected");
                mHelloCommand = null;
                callback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, describe() + "App did not answer hello: " + error);
                mHelloCommand = null;
                disconnectFromSync();
                callback.onConnectionFailure(error);
            }
        });
    }

    private void cancelHello() {
        Command<Boolean> helloCommand = mHelloCommand;
        mHelloCommand = null;
        if (null != helloCommand) {
            helloCommand.cancel();
        }
    }

    @Override
    public void disconnect(boolean stopVideo, String reason) {
        cancelHello();
        super.disconnect(stopVideo, reason);
    }

    @Override
    public void disconnectFromSync() {
        cancelHello();
        super.disconnectFromSync();
    }

    private String describe() {
        return mIsVTVExtension ? "[VTV] " : "";
    }
}
