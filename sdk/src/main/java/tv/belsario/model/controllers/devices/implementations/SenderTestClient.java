// Controller the sender tester talks to the phone through: no TV app to launch, only a sync
// channel, "sender_test:<this phone's id>", that the tester joins.
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sync.implementations.sendertester.SenderTestSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Logger;

/**
 * Has no device instance and nothing to launch, so connecting only joins the sync channel through
 * the sync client set in the constructor.
 */
public class SenderTestClient extends DeviceController {

    private static final String LOG_TAG = SenderTestClient.class.getSimpleName();

    /**
     * Built once per controller and passed to every connect, so each reconnect joins the same
     * channel.
     */
    private final SyncChannelConfig mSyncChannelConfig;

    public SenderTestClient() {
        // Passes no device instance: none of this class's code reads one.
        super(null);
        // Fills the inherited sync client field with the sender-test client that launchAndConnect
        // connects.
        mSyncVideoClient = new SenderTestSyncClient();
        mSyncChannelConfig = SyncChannelConfigFactory.createPubnubChannelConfig("sender_test");
    }

    public SyncChannelConfig getSyncChannelConfig() {
        return mSyncChannelConfig;
    }

    /** Joins the tester's channel; there is nothing to launch. */
    @Override
    public void launchAndConnect(HashMap<String, String> params, boolean reconnect, final IAppConnectionCallback callback) {
        // Joins under the phone's device ID from ConfigManager and passes the reconnect flag
        // through; each of the three channel outcomes goes to the caller's callback with the same
        // error.
        mSyncVideoClient.connect(mSyncChannelConfig, ConfigManager.getInstance().getDeviceID(), reconnect,
                new IChannelProvider.IChannelStatusCallback() {
                    @Override
                    public void onConnectionSuccess() {
                        Logger.v(LOG_TAG, "Joined the sender test channel");
                        // Logs the join first, then passes the success on.
                        callback.onConnectionSuccess();
                    }

                    @Override
                    public void onConnectionFailure(BelsarioError error) {
                        callback.onConnectionFailure(error);
                    }

                    @Override
                    public void onDisconnection(BelsarioError error) {
                        callback.onDisconnection(error);
                    }
                });
    }
}
