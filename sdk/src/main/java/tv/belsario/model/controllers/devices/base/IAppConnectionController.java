// Launching the TV app and connecting to it, with the callback that reports how that goes.
package tv.belsario.model.controllers.devices.base;

import java.util.HashMap;

import tv.belsario.utils.BelsarioError;

public interface IAppConnectionController {

    interface IAppConnectionCallback {

        /** Step "step" of "total" started; msg says which. */
        void onProgressUpdate(int step, String msg, int total);

        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        /** The connection went away after it was made. */
        void onDisconnection(BelsarioError error);
    }

    /**
     * Launches the TV app (unless reconnect, which only joins a running one) and connects to it.
     */
    void launchAndConnect(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback);

    void disconnect(boolean stopVideo, String reason);
}
