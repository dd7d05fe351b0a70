// A service of a simulated test device (TestDeviceScanner): on when made, of the device type it
// names, carrying the properties its TestAppController simulates. It has no description URL, so
// the SSDP scanner never fetches it.
package tv.belsario.model.types.services;

import androidx.annotation.Nullable;

import tv.belsario.model.controllers.devices.implementations.DeviceControllerProperties;
import tv.belsario.model.types.devices.DeviceType;

public class DiscoveredService extends SSDPServiceInstance {

    /** Null for a service that only joins a device whose other service carries them. */
    @Nullable
    public final DeviceControllerProperties mControllerProperties;

    /**
     * The unique id is the friendly id with the kind of service; the cache keys the device by its
     * address while on. deviceMapId, the id the scanner's allow list goes by, is the device id.
     */
    public DiscoveredService(DeviceType deviceType, ServiceType serviceType, String friendlyName, String friendlyId,
                             String ipAddress, String deviceMapId,
                             @Nullable DeviceControllerProperties controllerProperties) {
        super();
        mBelsarioDeviceType = deviceType;
        mServiceType = serviceType;
        mFriendlyName = friendlyName;
        mBelsarioUniqueID = friendlyId + "::" + serviceType;
        mInternalIP = ipAddress;
        setIPAsDeviceMapID();
        mDeviceID = deviceMapId;
        mControllerProperties = controllerProperties;
        setOn();
    }
}
