// Snapshot of this phone's network: whether it is on a local network (Wi-Fi, Ethernet, or a link
// that reaches known screen devices), the Wi-Fi's SSID and BSSID, and an id of this connection.
package tv.belsario.environment.net.info;

import androidx.annotation.NonNull;

import java.util.UUID;

public class NetworkInfo {

    private final boolean mIsConnectedToLocalNetwork;
    @NonNull private final String mSsid;
    @NonNull private final String mBssid;
    @NonNull private final String mSessionId;

    /**
     * Each snapshot of a new connection gets a new random session id.
     */
    public NetworkInfo(boolean isConnectedToLocalNetwork, @NonNull String ssid, @NonNull String bssid) {
        mIsConnectedToLocalNetwork = isConnectedToLocalNetwork;
        mSsid = ssid;
        mBssid = bssid;
        mSessionId = UUID.randomUUID().toString();
    }

    public boolean isConnectedToLocalNetwork() {
        return mIsConnectedToLocalNetwork;
    }

    /** Name of the Wi-Fi network, "" when unknown or not on Wi-Fi. */
    @NonNull
    public String getSsid() {
        return mSsid;
    }

    /** MAC address of the Wi-Fi access point, "" when unknown or not on Wi-Fi. */
    @NonNull
    public String getBssid() {
        return mBssid;
    }

    /** Stays the same while the phone stays on the same network. */
    @NonNull
    public String getSessionId() {
        return mSessionId;
    }

    @NonNull
    @Override
    public String toString() {
        return "NetworkInfo(connectedToLocalNetwork=" + mIsConnectedToLocalNetwork + ", ssid=" + mSsid
                + ", bssid=" + mBssid + ", sessionId=" + mSessionId + ")";
    }
}
