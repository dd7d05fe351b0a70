// Gives the network layer the IP addresses of the screen devices found so far, so a network that
// reaches them counts as local.
package tv.belsario.model.types.devices;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.environment.net.handler.ILocalReachabilityIPProvider;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.services.ServiceInstance;

public class DeviceIpProvider implements ILocalReachabilityIPProvider {

    /**
     * The real IP of every found device, without duplicates; devices whose IP is not known yet
     * are left out.
     */
    @NonNull
    @Override
    public List<String> getIPAddresses() {
        List<String> ipAddresses = new ArrayList<>();
        for (DeviceInstance device : DeviceCache.getInstance().getFoundDeviceList()) {
            String ip = device.getRealIP();
            if (null != ip && !ip.isEmpty() && !ServiceInstance.UNKNOWN.equals(ip) && !ipAddresses.contains(ip)) {
                ipAddresses.add(ip);
            }
        }
        return ipAddresses;
    }
}
