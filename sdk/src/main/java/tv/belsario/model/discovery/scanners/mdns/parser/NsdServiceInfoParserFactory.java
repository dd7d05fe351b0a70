// Turns a resolved mDNS service (NsdServiceInfo) into a ServiceInstance of the ServiceType whose
// search target is its service type (e.g. "_viziocast._tcp" gives VIZIOCAST); null for other types.
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;

import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Logger;

public class NsdServiceInfoParserFactory {

    private static final String LOG_TAG = NsdServiceInfoParserFactory.class.getSimpleName();

    /**
     * The service is ON, keyed by its instance name (unique per type on a network), at its host's
     * address. Null when the type is not one the SDK searches over mDNS, or the host is unknown.
     */
    @Nullable
    public static ServiceInstance parse(@NonNull NsdServiceInfo nsdServiceInfo) {
        ServiceType serviceType = getServiceType(nsdServiceInfo.getServiceType());
        InetAddress host = nsdServiceInfo.getHost();

        if (null == serviceType || null == host) {
            Logger.w(LOG_TAG, "Cannot parse mDNS service " + nsdServiceInfo);
            return null;
        }

        ServiceInstance serviceInstance = new ServiceInstance();
        serviceInstance.mServiceType = serviceType;
        serviceInstance.mBelsarioUniqueID = nsdServiceInfo.getServiceName();
        serviceInstance.mFriendlyName = nsdServiceInfo.getServiceName();
        serviceInstance.mInternalIP = host.getHostAddress();
        serviceInstance.setIPAsDeviceMapID();
        serviceInstance.setOn();
        return serviceInstance;
    }

    /**
     * NsdManager may report the type with dots around it ("._viziocast._tcp" or
     * "_viziocast._tcp."); they are ignored, as is case. Only types found over mDNS (no SSDP
     * scanner, a search target) match.
     */
    @Nullable
    private static ServiceType getServiceType(@Nullable String nsdServiceType) {
        if (null == nsdServiceType) {
            return null;
        }
        String type = trimDots(nsdServiceType);
        for (ServiceType serviceType : ServiceType.values()) {
            if (!serviceType.hasSSDPScanner() && !serviceType.searchTarget.isEmpty()
                    && trimDots(serviceType.searchTarget).equalsIgnoreCase(type)) {
                return serviceType;
            }
        }
        return null;
    }

    private static String trimDots(String type) {
        int start = 0;
        int end = type.length();
        while (start < end && type.charAt(start) == '.') {
            start++;
        }
        while (end > start && type.charAt(end - 1) == '.') {
            end--;
        }
        return type.substring(start, end);
    }
}
