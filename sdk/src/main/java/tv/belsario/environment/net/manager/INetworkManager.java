// Watches this phone's network (see NetworkManager); NetworkChangeCallback is told of each change.
package tv.belsario.environment.net.manager;

import androidx.annotation.NonNull;

import tv.belsario.environment.net.info.NetworkInfo;

public interface INetworkManager {

    /**
     * Id of the current network, under which per-network state (the device cache) is kept: the
     * Wi-Fi's BSSID, else its SSID, else "default".
     */
    @NonNull
    String getDefaultNetworkId();

    /**
     * How many times the phone came onto a local network since the SDK started.
     */
    int getWifiOnCount();

    interface NetworkChangeCallback {
        void onNetworkInfoChange(@NonNull NetworkInfo networkInfo);
    }
}
