// A provider of the sync channel between the phone and the TV app; every sync client's connect
// reports through its IChannelStatusCallback.
package tv.belsario.sync;

import tv.belsario.utils.BelsarioError;

public interface IChannelProvider {

    interface IChannelStatusCallback {

        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        /**
         * The channel went away after it was connected.
         */
        void onDisconnection(BelsarioError error);
    }
}
