// Reads this phone's network state from Android (ConnectivityManager for the default network and
// its transports, WifiManager for SSID/BSSID), follows its changes through a default-network
// callback, and tells its NetworkChangeCallbacks, on the main thread, of each new state.
package tv.belsario.environment.net.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.environment.net.handler.ILocalReachabilityIPProvider;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * State lives in mNetworkInfo and changes only through refresh, which every public read calls, so
 * any read can notice a change and fire the callbacks even before start.
 */
public class NetworkManager implements INetworkManager {

    private static final String LOG_TAG = "NetworkManager";
    private static final String UNKNOWN_SSID = "<unknown ssid>";
    /**
     * A BSSID equal to this placeholder is stored as "", so it never becomes a network id.
     */
    private static final String UNKNOWN_BSSID = "02:00:00:00:00:00";
    private static final String DEFAULT_NETWORK_ID = "default";

    @Nullable private final ConnectivityManager mConnectivityManager;
    @Nullable private final WifiManager mWifiManager;
    @Nullable private final ILocalReachabilityIPProvider mIPProvider;
    /**
     * Copy-on-write lets the UI-thread loop in refresh iterate while another thread adds a
     * callback or stop clears the list.
     */
    private final List<NetworkChangeCallback> mCallbacks = new CopyOnWriteArrayList<>();
    @NonNull private NetworkInfo mNetworkInfo;
    /**
     * Counts only false-to-true changes of "connected to a local network", plus one if the phone
     * is already connected at construction.
     */
    private int mWifiOnCount;
    /**
     * Non-null only while a registration with ConnectivityManager is live; start and stop use it
     * to avoid registering twice or unregistering nothing.
     */
    @Nullable private ConnectivityManager.NetworkCallback mSystemCallback;

    /**
     * Without a context the network reads as not connected.
     */
    public NetworkManager(@Nullable Context context, @Nullable ILocalReachabilityIPProvider ipProvider) {
        // A null context leaves both managers null, so readNetworkInfo returns (false, "", "") and
        // start does nothing; Environment relies on this for its pre-init manager.
        mConnectivityManager = (null != context)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        mWifiManager = (null != context)
                ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
        // mIPProvider must be set before the first read, because readNetworkInfo may call
        // reachesKnownDevices.
        mIPProvider = ipProvider;
        mNetworkInfo = readNetworkInfo();
        mWifiOnCount = mNetworkInfo.isConnectedToLocalNetwork() ? 1 : 0;
    }

    /**
     * Starts following the default network.
     */
    public synchronized void start() {
        // A second start is a no-op while a callback is registered.
        if (null == mConnectivityManager || null != mSystemCallback) return;
        // Each event ignores its Network argument and re-reads the whole state through refresh, so
        // whatever thread the system calls on, listeners are notified from the UI thread.
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                refresh();
            }

            @Override
            public void onLost(@NonNull Network network) {
                refresh();
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                refresh();
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                refresh();
            }
        };
        try {
            mConnectivityManager.registerDefaultNetworkCallback(callback);
            // Set only after registration succeeds, so a failed start can be retried.
            mSystemCallback = callback;
        } catch (RuntimeException e) {
            Logger.w(LOG_TAG, "Network changes not followed: " + e);
        }
    }

    /**
     * Stops following the network and forgets the callbacks.
     */
    public synchronized void stop() {
        // Clearing also drops any forwarding callback added by Environment.init, so a replaced
        // manager no longer reaches Environment's listeners.
        mCallbacks.clear();
        if (null != mConnectivityManager && null != mSystemCallback) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mSystemCallback);
            } catch (RuntimeException e) {
                Logger.w(LOG_TAG, "unregisterNetworkCallback: " + e);
            }
        }
        // Cleared even when unregistering threw, so a later start registers afresh.
        mSystemCallback = null;
    }

    public void addNetworkChangeCallback(@NonNull NetworkChangeCallback callback) {
        mCallbacks.add(callback);
    }

    /**
     * The current state, read from Android on each call.
     */
    @NonNull
    public NetworkInfo getNetworkInfo() {
        return refresh();
    }

    @NonNull
    @Override
    public String getDefaultNetworkId() {
        // The BSSID wins, so two access points with the same SSID give different ids; with
        // neither, for example on Ethernet, the id is DEFAULT_NETWORK_ID.
        NetworkInfo info = refresh();
        if (!info.getBssid().isEmpty()) return info.getBssid();
        if (!info.getSsid().isEmpty()) return info.getSsid();
        return DEFAULT_NETWORK_ID;
    }

    @Override
    public synchronized int getWifiOnCount() {
        refresh();
        return mWifiOnCount;
    }

    /**
     * Reads the state; when it differs from the last one, keeps it as a new snapshot (with a new
     * session id) and posts it to the callbacks.
     */
    @NonNull
    private synchronized NetworkInfo refresh() {
        final NetworkInfo info = readNetworkInfo();
        // The session id is left out of the comparison because every read makes a new random one;
        // an unchanged state returns the old snapshot, so its session id survives.
        if (info.isConnectedToLocalNetwork() == mNetworkInfo.isConnectedToLocalNetwork()
                && info.getSsid().equals(mNetworkInfo.getSsid())
                && info.getBssid().equals(mNetworkInfo.getBssid())) {
            return mNetworkInfo;
        }
        // Example: a change from (false, "", "") to (true, "Home", "") raises the count, while a
        // change from one Wi-Fi network to another, both connected, does not.
        if (info.isConnectedToLocalNetwork() && !mNetworkInfo.isConnectedToLocalNetwork()) {
            mWifiOnCount++;
        }
        mNetworkInfo = info;
        Logger.i(LOG_TAG, "Network changed: " + info);
        // info is final, so the posted task delivers this exact snapshot even if a later refresh
        // replaces mNetworkInfo before the task runs.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (NetworkChangeCallback callback : mCallbacks) {
                    callback.onNetworkInfoChange(info);
                }
            }
        });
        return info;
    }

    @NonNull
    private NetworkInfo readNetworkInfo() {
        boolean isConnected = false;
        String ssid = "";
        String bssid = "";
        if (null != mConnectivityManager) {
            try {
                Network network = mConnectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = (null != network) ? mConnectivityManager.getNetworkCapabilities(network) : null;
                android.net.NetworkInfo legacyInfo = (null != network) ? mConnectivityManager.getNetworkInfo(network) : null;
                // Capabilities are required; the legacy NetworkInfo must report connected only
                // when it exists, so a missing legacy object does not block the read.
                if (null != capabilities && (null == legacyInfo || legacyInfo.isConnected())) {
                    boolean isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    // Wi-Fi or Ethernet counts as local outright; any other transport counts only
                    // when its link subnet holds a known screen device.
                    isConnected = isWifi || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || reachesKnownDevices(mConnectivityManager.getLinkProperties(network));
                    // SSID and BSSID are read only on Wi-Fi, so they stay "" on every other
                    // transport.
                    WifiInfo wifiInfo = (isWifi && null != mWifiManager) ? mWifiManager.getConnectionInfo() : null;
                    if (null != wifiInfo) {
                        ssid = cleanSsid(wifiInfo.getSSID());
                        bssid = (null == wifiInfo.getBSSID() || UNKNOWN_BSSID.equals(wifiInfo.getBSSID())) ? "" : wifiInfo.getBSSID();
                    }
                }
            } catch (SecurityException e) {
                // Values set before the exception are kept, so a snapshot can read connected yet
                // have an empty SSID and BSSID.
                Logger.w(LOG_TAG, "Network state not readable: " + e);
            }
        }
        return new NetworkInfo(isConnected, ssid, bssid);
    }

    @NonNull
    private static String cleanSsid(@Nullable String ssid) {
        if (TextUtils.isEmpty(ssid) || UNKNOWN_SSID.equals(ssid)) return "";
        // Strips the surrounding quotes that Android adds to names, so "\"Home\"" becomes "Home".
        // The length check keeps a lone quote character from reaching substring(1, 0), which would
        // throw.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * True when an IPv4 address of a known screen device lies in the subnet of one of the link's
     * addresses.
     */
    private boolean reachesKnownDevices(@Nullable LinkProperties linkProperties) {
        // Without a provider or link properties, only Wi-Fi or Ethernet can make the network
        // local.
        if (null == mIPProvider || null == linkProperties) return false;
        for (String ip : mIPProvider.getIPAddresses()) {
            byte[] device = parseIPv4(ip);
            // Addresses that are not IPv4 dotted quads are skipped rather than failing the whole
            // check.
            if (null == device) continue;
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                byte[] own = linkAddress.getAddress().getAddress();
                // The length check skips IPv6 link addresses (16 bytes) when comparing with a
                // 4-byte device address.
                if (own.length == device.length && samePrefix(own, device, linkAddress.getPrefixLength())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private static byte[] parseIPv4(@Nullable String ip) {
        if (null == ip) return null;
        // The limit of -1 keeps trailing empty parts, so "192.168.1." gives four parts, and its
        // empty last part fails parseInt.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            try {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255) return null;
                // Values 128 to 255 become negative bytes, but their bit pattern is unchanged,
                // which is all samePrefix compares.
                address[i] = (byte) part;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return address;
    }

    private static boolean samePrefix(byte[] a, byte[] b, int prefixLength) {
        for (int bit = 0; bit < prefixLength && bit < a.length * 8; bit++) {
            // For example, bit 9 gives byte 1 with mask 0x40; the & with the sign-extended byte
            // still keeps just that bit.
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) return false;
        }
        return true;
    }
}
