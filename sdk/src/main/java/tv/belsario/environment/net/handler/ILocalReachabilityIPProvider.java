// Gives the IP addresses of the screen devices the SDK knows, so that a network that is neither
// Wi-Fi nor Ethernet still counts as local when it reaches them (same subnet).
package tv.belsario.environment.net.handler;

import androidx.annotation.NonNull;

import java.util.List;

public interface ILocalReachabilityIPProvider {

    /** IPv4 addresses, e.g. "192.168.1.20". */
    @NonNull
    List<String> getIPAddresses();
}
