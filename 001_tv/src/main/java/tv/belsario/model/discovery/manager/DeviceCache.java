package tv.belsario.model.discovery.manager;

import android.content.Intent;

import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.Environment;
import tv.belsario.metrics.Metrics;
import tv.belsario.model.session.SessionHelper;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.DiscoveryService;
import tv.belsario.model.types.services.ServiceInfo;
import tv.belsario.model.types.services.ServiceInfo2;
import tv.belsario.model.types.services.ServiceProtocol;
import tv.belsario.model.types.services.ServiceStatus;
import tv.belsario.model.types.services.SsdpService;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Receives device/service updates from discovery providers.
 * Manages all device instances.
 * Generates list of devices that are usable.
 */

public class DeviceCache {

    private static final String TAG = "DeviceCache";

    // Local variable that determines if TAG prints all logs or only MediaRenderer logs
    private boolean verboseLogging = true;
    /**
     * Logging checks read "!verboseLogging || matches default". When true, only MEDIA_RENDERER
     * services and LG_NETCAST devices are logged; when false, everything is logged.
     */
    private ServiceProtocol defaultServiceType = ServiceProtocol.MEDIA_RENDERER;
    private DeviceType defaultDeviceType = DeviceType.LG_NETCAST;

    private static int storeCount = 0;

    private boolean changed = false;

    private static DeviceCache instance;

    public static DeviceCache getInstance() {
        if (instance == null) {
            instance = new DeviceCache();
        }
        return instance;
    }

    // Singleton
    @VisibleForTesting
    public DeviceCache() {
        // The maps and the allowed list are concurrent types. sortedDevices is a plain list that
        // is only swapped on the UI thread.
        services = new ConcurrentHashMap<String, DiscoveryService>();

        devicesById = new ConcurrentHashMap<String, DeviceInstance>();

        allowedDevices = new CopyOnWriteArrayList<DeviceInstance>();
        sortedDevices = new ArrayList<DeviceInstance>();
    }

    @VisibleForTesting
    public static void setInstance(DeviceCache cache) {
        instance = cache;
    }

    /**
     * Services are keyed by uuid, across all devices.
     */
    public ConcurrentHashMap<String, DiscoveryService> services;
    private ConcurrentHashMap<String, DeviceInstance> devicesById;
    private CopyOnWriteArrayList<DeviceInstance> allowedDevices;
    // Final list of unique devices
    private ArrayList<DeviceInstance> sortedDevices;
    private String networkId;
    private boolean initialized = false;

    // Service discovery methods
    // --------------------------------------------------------------

    private boolean createOrAttachToFoundDevice(DiscoveryService service) {
        if (!verboseLogging || service.protocol == defaultServiceType) {
            Logger.v(TAG, "IN createOrAttachToFoundDevice");
        }

        if (!verboseLogging || service.protocol == defaultServiceType) {
            Logger.v(TAG, "DeviceMapID = " + service.deviceMapId);
        }
        // Devices are keyed by deviceMapId. Discovered ON services carry their IP there, while
        // devices that went off are keyed by storageId.
        DeviceInstance device = devicesById.get(service.deviceMapId);
        if (device == null) {
            // create new device and assign service to the newly created device instance
            device = new DeviceInstance();
            // The storage id is independent of the IP. A map id already in "SMI_" form, as set for
            // off devices, is reused as is. Otherwise it becomes "SMI_" + uuid, for example uuid
            // "abc" gives "SMI_abc".
            if (service.deviceMapId.contains("SMI_")) {
                device.storageId = service.deviceMapId;
            } else {
                device.storageId = "SMI_" + service.uuid;
            }
            device.deviceMapId = service.deviceMapId;
            device.internalIp = service.internalIp;
            service.storageId = device.storageId;
            service.deviceInstance = device;
            device.services.put(service.protocol, service);
            services.put(service.uuid, service);
            devicesById.put(device.deviceMapId, device);
            if (!verboseLogging || service.protocol == defaultServiceType) {
                Logger.v(TAG, "==> UPDATE: NEW SERVICE FOR NEW DEVICE");
            }
        } else {
            // first check whether the duplicated service is found
            DiscoveryService currService = device.services.get(service.protocol);
            if (currService != null) {
                // we found a duplicate
                if (!verboseLogging || service.protocol == defaultServiceType) {
                    Logger.w(TAG, "SHOULD RARELY HAPPEN: Found duplicate service!" + device.label());

                }
                // A second service with the same protocol on one device is refused. updateService
                // then returns without marking changed or re-evaluating the device.
                return false;
            }

            // A device of UNKNOWN type accepts any protocol. A known type accepts only protocols
            // listed in its compatible services.
            if (device.type != DeviceType.UNKNOWN) {
                // check that this remains a valid combination of services for a
                // particular device type
                boolean isCompatible = false;
                for (ServiceProtocol compatibleService : device.type.getCompatibleServices()) {
                    if (service.protocol == compatibleService) {
                        isCompatible = true;
                        break;
                    }
                }
                if (isCompatible) {
                    // the service belongs to this device type, attach it to the device
                    service.storageId = device.storageId;
                    service.deviceInstance = device;
                    device.services.put(service.protocol, service);
                    services.put(service.uuid, service);
                    if (!verboseLogging || service.protocol == defaultServiceType) {
                        Logger.v(TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE");
                    }
                } else {
                    // the service does not fit this device type, do not add it
                    if (!verboseLogging || service.protocol == defaultServiceType) {
                        Logger.d(TAG, "SHOULD RARELY HAPPEN: Found unexpected device for service!" +
                                device.details());
                        Logger.d(TAG, "ABORTING add of service!" + service.details());
                    }
                    return false;
                }
            } else {
                // device of unknown type, attach the service to it
                service.storageId = device.storageId;
                service.deviceInstance = device;
                device.services.put(service.protocol, service);
                services.put(service.uuid, service);
                if (!verboseLogging || service.protocol == defaultServiceType) {
                    Logger.v(TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE of UNKNOWN TYPE");
                }
            }
        }

        return true;
    }

    private void updateOtherServicesOfDevice(DiscoveryService service) {
        // Turn on all services and update IP address if necessary
        if (!verboseLogging || service.protocol == defaultServiceType) {
            Logger.v(TAG, "IN updateOtherServicesOfDevice");
        }
        DeviceInstance device = service.deviceInstance;
        // The device's IP follows the most recently updated service.
        device.internalIp = service.internalIp;

        for (DiscoveryService didd : device.services.values()) {
            // No need to hit self
            boolean isServiceSelf = didd.uuid.equalsIgnoreCase(service.uuid);
            if (isServiceSelf) {
                continue;
            }

            // The new service has a different IP address from the other service of the
            // device. Invalidate other services of the device immediately.
            if (!didd.internalIp.equalsIgnoreCase(service.internalIp)) {
                // this service has a different IP address, invalidate it immediately
                didd.invalidate();
                // Siblings on a different IP are invalidated and then given the new service's map
                // id and IP. After this, every service of the device shares one IP, which is what
                // areIdsConsistent checks.
                didd.deviceMapId= service.deviceMapId;
                // Also, set the internalIp to match new service for consistency in logs
                didd.internalIp = service.internalIp;
                changed = true;
                continue;
            }

            // When the service advertises its available, turn on all services always
            if (service.isOn() && (didd.isOff() || didd.isInvalid())) {
                // An ON service brings OFF or INVALID siblings on the same IP back at once. An OFF
                // service turns ON siblings off without waiting for their own byebye.
                didd.fastTurnOn();
                if (!verboseLogging || service.protocol == defaultServiceType) {
                    Logger.v(TAG, "Fast turn on for device=" + service.deviceInstance.friendlyName +
                            " | ST=" + didd.protocol.toString() + " due to ST=" + service.protocol.toString());
                }
            } else if (service.isOff()) {
                // try turning off a sibling service, resistant to missed byebyes
                if (didd.isOn()) {
                    // fast turn off, no grace period for byebye
                    didd.sendTurnOff();
                }
            }
        }

    }

    private void updateDeviceInstance(DeviceInstance device) {
        if (!verboseLogging || device.type == defaultDeviceType) {
            Logger.v(TAG, "START updateDeviceInstance");
        }

        // if any of the services of the device are ON, the device is considered ON
        device.refreshState();

        device.normalizeServices();

        if (device.isActive()) {
            // make sure any OFF - not off conflicts are resolved here
            updateMapIdForDeviceNotOff(device);

            // device of unknown type is only reported
            if (DeviceType.UNKNOWN == device.getType()) {
                // Add report
                if (BelsarioContext.getInstance().isSdkActive()) {
                    Metrics.recordDevice(device);
                }
            } else {
                if (!verboseLogging || device.type == defaultDeviceType) {
                    Logger.v(TAG, "UpdateDeviceInstance: for " + device.label());
                }

                // First make sure at least one service that is
                // required for the device is on
                if (device.hasRequiredServices()) {
                    if (!verboseLogging || device.type == defaultDeviceType) {
                        Logger.v(TAG, "UpdateDeviceInstance: hasRequiredServices=true");
                    }

                    device.resolveRequiredServices();

                    // Second make sure that there are no more services available than the
                    // maximum allowed by this type of device.
                    if (device.areRequiredServicesValid()) {
                        if (!verboseLogging || device.type == defaultDeviceType) {
                            Logger.v(TAG, "UpdateDeviceInstance: requiredServicesAreValid=true");
                        }

                        // Third, apply always and no other specific device configurations
                        device.applyConfiguration();

                        if (BelsarioContext.getInstance().isSdkActive()) {
                            // Fourth, set up controller and media modules
                            boolean setCtlrSuccess = device.setController();
                            // Metrics are recorded only while device.attempts is at most 3.
                            if (device.attempts <= 3) {
                                Metrics.recordDevice(device);
                            }
                            if (!setCtlrSuccess) {
                                if (device.type == defaultDeviceType) {
                                    Logger.v(TAG, "updateDeviceInstance: setController returned false");
                                }
                                // When setController fails, the method returns before
                                // refreshAllowedDevice. The device is then neither added to nor
                                // removed from the allowed list in this pass.
                                return;
                            }
                        }
                    } else {
                        // A device failing areRequiredServicesValid is powered off and released,
                        // yet still goes through refreshAllowedDevice below. That call decides by
                        // isEligible whether it is listed.
                        disableDevice(device);
                    }

                    if (BelsarioContext.getInstance().isSdkActive()) {
                        // Fifth, mark the entry to be entered into device list
                        if (!verboseLogging || device.type == defaultDeviceType) {
                            Logger.v(TAG, "updateDeviceInstance: adding to allowed devices");
                        }
                        refreshAllowedDevice(device);
                    }
                }
            }
        } else {
            // make sure any ON - off conflicts are resolved here and the Off device goes offline
            updateMapIdForDeviceOff(device);

            // An off device of known type with required services is disabled and refreshed so it
            // can leave the list. Off UNKNOWN devices are only remapped.
            if ((DeviceType.UNKNOWN != device.getType()) && device.hasRequiredServices()) {
                device.resolveRequiredServices();
                disableDevice(device);
                if (BelsarioContext.getInstance().isSdkActive()) {
                    refreshAllowedDevice(device);
                }
            }
        }
        Logger.v(TAG, "END updateDeviceInstance");
    }

    private void disableDevice(DeviceInstance device) {
        device.powerOff();
        device.release();
    }

    private void removeDevice(DeviceInstance device) {
        allowedDevices.remove(device);
        devicesById.remove(device.deviceMapId);
        for (DiscoveryService s : device.services.values()) {
            services.remove(s.uuid);
        }
    }

    // *******************************************************************************************
    //                                     DEVICE CACHE CONSISTENCY
    // *******************************************************************************************

    private void updateMapIdForDeviceNotOff(DeviceInstance device) {
        if (!verboseLogging || device.type == defaultDeviceType) {
            Logger.v(TAG, "IN updateMapIdForDeviceNotOff");
        }

        if (!areIdsConsistent(device)) {
            Logger.d(TAG, "SHOULD NOT HAPPEN - inconsistent IDs");
        }

        // Drop the old mapping if the mapID differs from the internal IP
        if ( !device.deviceMapId.equalsIgnoreCase(device.internalIp) &&
                devicesById.containsKey(device.deviceMapId)) {
            devicesById.remove(device.deviceMapId);
        }

        device.refreshIds();

        for (DiscoveryService s : device.services.values()) {
            // Mark the mapID as valid for the services as well
            s.markMapIdActive();
        }

        DeviceInstance deviceForMapId = devicesById.get(device.deviceMapId);
        // Two different live devices can resolve to the same map id, for example when an IP is
        // reused. The already-mapped one loses: it is powered off, its services are invalidated,
        // it is released and moved to its storageId key, so the put below cannot overwrite it.
        if (deviceForMapId != null) {
            if (deviceForMapId == device) {
                // same device already in mapping, continue on
                return;
            } else {
                // two devices collide on map ID, turn off the one already mapped
                if (!verboseLogging || device.type == defaultDeviceType) {
                    Logger.v(TAG, "Dealing with collision by turning off device");
                }
                deviceForMapId.powerOff();
                for (DiscoveryService s : deviceForMapId.services.values()) {
                    // invalidate all of its services
                    s.invalidate();
                }
                deviceForMapId.release();
                updateMapIdForDeviceOff(deviceForMapId);
                if (BelsarioContext.getInstance().isSdkActive()) {
                    refreshAllowedDevice(deviceForMapId);
                }
            }
        }

        // Continue with the devices treatment
        devicesById.put(device.deviceMapId, device);

    }

    private void updateMapIdForDeviceOff(DeviceInstance device) {
        if (!verboseLogging || device.type == defaultDeviceType) {
            Logger.v(TAG, "IN updateMapIdForDeviceOff ");
        }

        // Off devices are keyed by storageId rather than IP. That frees the IP key for whichever
        // device shows up there next. The services' deviceMapId is moved along so areIdsConsistent
        // and later remapping see matching values.
        if (!device.deviceMapId.equalsIgnoreCase(device.storageId)) {
            // Changing the device mapId to storageId as the device is off
            devicesById.remove(device.deviceMapId);
            device.deviceMapId = device.storageId;
            for (DiscoveryService s : device.services.values()) {
                // Keep the services mapId consistent corresponding to the device mapId
                s.deviceMapId = s.storageId;
            }

            devicesById.put(device.deviceMapId, device);
        }
    }

    // *******************************************************************************************
    //                                      NOTIFICATION
    // *******************************************************************************************

    private void notifyDeviceCacheChanged(final DeviceInstance device) {
        // A copy of the allowed devices is made on this thread and swapped into sortedDevices
        // on the UI thread, so clients iterate on a distinct copy of sortedDevices.
        final ArrayList<DeviceInstance> sortedDevicesCopy = new ArrayList<DeviceInstance>(allowedDevices);

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // sortedDevices is only replaced on the UI thread. A list already handed out by
                // getSortedDevices keeps its old contents.
                sortedDevices = sortedDevicesCopy;
                try {
                    // A sort failure, for example from an inconsistent compareTo, is only logged.
                    // The unsorted copy stays in place and the broadcast is still sent.
                    Collections.sort(sortedDevices);
                } catch (Exception e) {
                    Logger.w(TAG, e.getLocalizedMessage());
                }
                Intent intent = new Intent("tv.belsario.action.DEVICE_CACHE_CHANGED");
                // reset and clearAll pass null, so their broadcast has no device id extra.
                if (device != null) {
                    intent.putExtra("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID", device.deviceId);
                }
                LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getContext()).sendBroadcast(intent);
            }
        });
    }

    // *******************************************************************************************
    //                                      HELPER METHODS
    // *******************************************************************************************

    private boolean areIdsConsistent(DeviceInstance device) {
        String storeId = device.storageId;
        String ip = device.internalIp;

        for (DiscoveryService st : device.services.values()) {
            // The comparisons ignore case, so IPs or ids differing only in letter case count as
            // consistent.
            if (!st.storageId.equalsIgnoreCase(storeId)) {
                return false;
            }
            if (!st.internalIp.equalsIgnoreCase(ip)) {
                return false;
            }
        }
        return true;
    }

    private boolean isRequiredServiceUpdate2(DiscoveryService add) {
        ServiceProtocol protocol = add.protocol;
        // UNKNOWN protocols and BAD_DEVICE types are rejected. UNKNOWN device types are let
        // through so they can be reported.
        if (protocol == ServiceProtocol.UNKNOWN) {
            Logger.w(TAG, "Should not happen! Received service update with unknown type!");
            return false;
        }

        DeviceType deviceType = add.getDeviceType();
        if (deviceType == DeviceType.BAD_DEVICE) {
            Logger.w(TAG, "Discarding service with BAD_DEVICE type: " + add.details());
            return false;
        }

        if (deviceType == DeviceType.UNKNOWN) {
            Logger.w(TAG, "isRequiredServiceUpdate() - = " + add.friendlyName + " - " + protocol);
            return true;
        }

        boolean allowed = deviceType.isRequiredService(add.protocol);
        if (!allowed) {
            if (!verboseLogging || add.protocol == defaultServiceType) {
                Logger.v(TAG, "Found a service not really required:" + add.friendlyName + " " + add.modelName + " " + add.internalIp);
                Logger.v(TAG, "Found a service not really required: DEV=" + deviceType + " SERV=" + protocol);
            }
        }
        return allowed;

    }

    private void readServices() {
        if (!isBssidAvailable()) {
            Logger.w(TAG, "Unable to read stored services, BSSID is unavailable");
            return;
        }

        Logger.d("BelsarioStorage", "=== Begin ReadServices: BSSID = + " + networkId + " ===");

        // Now check whether we can retrieve any of the services from
        // the previous session
        ArrayList<ServiceProtocol> protocols = SessionHelper.getStoredServiceProtocols(networkId);
        // This local list shadows the services field for the rest of the method.
        ArrayList<String> services = SessionHelper.getStoredServicePayloads(networkId);

        if ((protocols != null) && (services != null)) {
            // Protocols and payloads are paired by index and must have equal length. A shorter
            // payload list makes services.get(count) throw IndexOutOfBoundsException.
            for (int count = 0; count < protocols.size(); count++) {
                // Instantiate a service object
                ServiceProtocol protocol = protocols.get(count);
                String jsonStr = services.get(count);
                DiscoveryService svc = null;
                if (protocol.isSsdp()) {
                    svc = new SsdpService();
                } else if (protocol == ServiceProtocol.SAMSUNG_MSF) {
                    svc = new ServiceInfo2();
                } else if (protocol == ServiceProtocol.GOOGLECAST) {
                    svc = new ServiceInfo();
                }

                // we should not come here, if there is a NULL instance
                if (svc == null) {
                    Logger.d("BelsarioStorage", "SHOULD NOT HAPPEN -- null instance");
                    continue;
                }

                // deserialize JSON and normalize service type
                svc.restore(jsonStr);
                svc.normalize();

                // A restored service whose protocol is not valid is invalidated but still
                // sanitized and offered to updateService.
                if (!svc.protocol.isValid()) {
                    svc.invalidate();
                }

                svc.sanitize();

                Logger.v("BelsarioStorage", "Recovered service (" + count + ")\n" + svc.details());

                // Ignore services older than 30 days
                if (svc.getAgeMillis() <= 1000L * 60L * 60L * 24L * 30L) {
                    // 1000L*60*60*24*30 = 2,592,000,000 ms (30 days). The long literals keep the
                    // product from overflowing int, whose maximum is about 2.1e9. Restored
                    // services pass fromPersistence=true, which skips the IP check, the
                    // required-service filter, the OFF/INVALID rejection and re-storing.
                    updateService(svc, true);
                } else {
                    Logger.w("BelsarioStorage", "Ignoring service older than 60 days!" + svc.details());
                }
            }
        }

        Logger.d("BelsarioStorage", "=== End ReadServices: BSSID = + " + networkId + " ===");
    }

    // BSSID is never reported as available, so services are not persisted
    private boolean isBssidAvailable() {
        return false;
    }

    private boolean shouldStoreDevice(DeviceInstance device) {
        return false;
    }

    // Initialize the cache for the current network and read the persisted services
    public void initialize() {
        initialized = true;
        this.networkId = Environment.getNetworkManager().getDefaultNetworkId();
        Logger.v(TAG, "[" + this.networkId + "] Device Cache Initializing");

        // Read all the stored services from the wifi network that is newly
        // joined
        readServices();

        Logger.v(TAG, "[" + this.networkId + "] Logging state after initial read of stored services");
        logCacheState();
    }

    public void reset() {
        initialized = false;

        networkId = "";

        services.clear();
        allowedDevices.clear();
        devicesById.clear();
        notifyDeviceCacheChanged(null);

    }

    public void clearAll() {
        Logger.v(TAG, "Clearing all devices and services and storage!");
        services.clear();
        allowedDevices.clear();
        devicesById.clear();
        notifyDeviceCacheChanged(null);

        // With storage available, this would write empty maps, because devicesById was just
        // cleared.
        storeServices();
    }

    public Collection<DeviceInstance> getDevices() {
        // This is a live view of the concurrent map's values and reflects later puts and removes.
        return devicesById.values();
    }

    public int getDeviceCount() {
        return devicesById.size();
    }

    public ArrayList<DeviceInstance> getSortedDevices() {
        // This returns the live list itself, not a copy. The next notification replaces it, and
        // reset or clearAll clear it in place.
        return sortedDevices;
    }

    public int getSortedDeviceCount() {
        return sortedDevices.size();
    }

    public boolean tryUpdateExistingService(DiscoveryService discoveredService) {
        DiscoveryService existingService = services.get(discoveredService.uuid);

        if (existingService != null) {
            // Make sure the service contains the same configuration...if it
            // isn't just continue as if it wasn't found
            existingService.prepareForUpdate();
            boolean fullConfigMatch = existingService.isSameAs(discoveredService);

            // Drop the heartbeats as early as possible ...
            if (discoveredService.isOn() && existingService.isOn() && fullConfigMatch) {
                existingService.notifyChanged();
                return true;
            }

            // Drop byebyes as early as possible
            if (discoveredService.isOff() && existingService.isOff() && fullConfigMatch) {
                return true;
            }
        }

        return false;
    }

  @VisibleForTesting
  int countServicesOfType(ServiceProtocol type) {
    int count = 0;
    for (DiscoveryService discoveryService : services.values()) {
        if (discoveryService.protocol == type) {
            count++;
        }
    }
    return count;
  }

  /** Limits how many WAN and Wi-Fi device services are accepted */
  boolean isServiceLimitReached(ServiceProtocol type) {
        String parameter = "";
        if (type == ServiceProtocol.WAN_DEVICE) {
            parameter = "discoveryModule.cache.wanServicesLimit";
        } else if (type == ServiceProtocol.WIFI_DEVICE) {
            parameter = "discoveryModule.cache.wifiServicesLimit";
        } else {
            return false;
        }

        // Without a configured value the limit is 10. With 10 WIFI_DEVICE services cached, an 11th
        // new uuid is dropped. Updates to an already cached uuid never reach this check.
        long slimit = ConfigManager.getInstance().getFeatureIntegerConfig(parameter, 10);

        int currentLimit = countServicesOfType(type);
        if (currentLimit >= slimit) {
            Logger.w(TAG, "Service type limit reached for " + type + " with " + currentLimit);
            return true;
        }
        return false;
    }

    // Adds a new service or updates the cached one, then updates the device it belongs to
    public void updateService(DiscoveryService newService, boolean fromPersistence) {

        if (!verboseLogging || newService.protocol == defaultServiceType) {
            Logger.v(TAG, "updateService " + (fromPersistence ? "from storage = " : "from discovery = ") + newService.summary());
        }

        if (!initialized) {
            if (!verboseLogging || newService.protocol == defaultServiceType) {
                Logger.v(TAG, "Skipping service update, DeviceCache is not initialized!");
            }
            return;
        }

        // On a discovered ON service, internalIp must equal deviceMapId. A mismatch is only
        // logged, and processing continues.
        if (!fromPersistence && newService.isOn()) {
            // Make sure both are same
            if (!newService.internalIp.equals(newService.deviceMapId)) {
                Logger.e(TAG, "Trying to update device cache with the service instance whose internalIP and deviceMapID are not same");
                Logger.wtf();
            }
        }

        // Filter service for devices that are not really required, will not do this for
        // any restored services
        if (!fromPersistence && !isRequiredServiceUpdate2(newService)) {
            if (!verboseLogging || newService.protocol == defaultServiceType) {
                Logger.v(TAG, "Filtering out service that is not required -" +
                        newService.friendlyName + " " +
                        newService.internalIp + " " +
                        newService.protocol);
            }
            return;
        }

        // reset the changed flag
        changed = false;

        DiscoveryService foundService = services.get(newService.uuid);
        if (foundService == null) {
            // No service found - add it as a new service
            if (isServiceLimitReached(newService.protocol)) {
                Logger.w(TAG, "TOO MANY SERVICES: dropping service update due to limit on total services " + newService);
                return;
            }

            newService.prepareForUpdate();

            // A new service from discovery that arrives OFF or INVALID is dropped. Restored
            // services may be added in any status.
            if (!fromPersistence &&
                    (ServiceStatus.OFF == newService.status || ServiceStatus.INVALID == newService.status)) {
                Logger.w(TAG, "SHOULD NOT HAPPEN: Received service update with OFF/INVALID status for new service!");
                return;
            } else {
                Logger.v(TAG, "Adding new service = " + newService.summary());
            }

            if (!createOrAttachToFoundDevice(newService)) {
                return;
            }
            changed = true;
        } else {
            foundService.prepareForUpdate();

            // Found the service and it is different than the existing copy
            if (!foundService.isSameAs(newService)) {
                // OFF or INVALID only copies the status onto the cached service; nothing is
                // merged.
                if ((newService.status == ServiceStatus.OFF ||
                        newService.status == ServiceStatus.INVALID)) {
                    if (!verboseLogging || newService.protocol == defaultServiceType) {
                        Logger.v(TAG, "Turning off service = " + foundService.summary());
                    }
                    foundService.status = newService.status;
                } else if (newService.status != ServiceStatus.INVALID) {
                    if (!verboseLogging || newService.protocol == defaultServiceType) {
                        Logger.v(TAG, "Updating existing service [" + foundService.summary() + "] with  new service: [" + newService.summary() + "]");
                    }
                    // This is just a sanity check, it should never happen.
                    if (!foundService.friendlyName.equalsIgnoreCase(newService.friendlyName)) {
                        Logger.v(TAG, "SHOULD NOT HAPPEN!");
                        Logger.v(TAG, foundService.label());
                        Logger.v(TAG, newService.label());
                    }
                    // Merge and update the existing record
                    String storageId = foundService.storageId;
                    if ((foundService instanceof ServiceInfo) && (newService instanceof ServiceInfo)) {
                        ServiceInfo prev = (ServiceInfo) foundService;
                        ServiceInfo discovered = (ServiceInfo) newService;
                        prev.merge(discovered);
                    } else if ((foundService instanceof SsdpService) && (newService instanceof SsdpService)) {
                        SsdpService prev = (SsdpService) foundService;
                        SsdpService discovered = (SsdpService) newService;
                        prev.merge(discovered);
                    } else if ((foundService instanceof ServiceInfo2) && (newService instanceof ServiceInfo2)) {
                        ServiceInfo2 prev = (ServiceInfo2) foundService;
                        ServiceInfo2 discovered = (ServiceInfo2) newService;
                        prev.merge(discovered);
                    } else {
                        Logger.d(TAG, "SHOULD NOT HAPPEN - unknown service type");
                        // Mismatched service classes cannot be merged. The update stops before the
                        // device is re-evaluated or stored.
                        return;
                    }
                    foundService.storageId = storageId;
                    foundService.notifyChanged();
                    changed = true;
                }
            } else {
                // Copy the app info and state of the new service
                if ((foundService instanceof ServiceInfo) && (newService instanceof ServiceInfo)) {
                    ((ServiceInfo) foundService).appInfo = ((ServiceInfo) newService).appInfo;
                    ((ServiceInfo) foundService).appState = ((ServiceInfo) newService).appState;
                }

                // Found service is identical to an existing service - check to see if the
                // service state has changed and update as necessary
                if (foundService.status == newService.status) {
                    // Services are the same and running...this happens frequently...
                    Logger.w(TAG, "Received unnecessary service update!");
                    // An identical service with the same status changes nothing, so the device is
                    // not re-evaluated.
                    logCacheState();
                    return;
                }
                // Now either set to OFF or ON here
                foundService.status = newService.status;
                // Only a change to ON calls notifyChanged; a change to OFF just records the
                // status.
                if (ServiceStatus.ON == newService.status) {
                    foundService.notifyChanged();
                }
            }
            // From here on newService refers to the cached instance. Only that instance carries
            // deviceInstance and the merged state; the incoming object is no longer used.
            newService = foundService;
        }

        if (newService.deviceInstance == null) {
            Logger.w(TAG, "SHOULD NOT HAPPEN: null pointer for service.mDeviceInstance!");
            return;
        }

        updateOtherServicesOfDevice(newService);

        // Run through heuristics in device manager to see whether this is a
        // valid device
        updateDeviceInstance(newService.deviceInstance);

        // Store the service if it changed
        if (changed && !fromPersistence) {
            // Only changes coming from discovery are persisted, so restoring from storage does not
            // write back what it just read.
            storeServices();
        }
    }

    /**
     * In case the device manager gets emptied out for some reason, this method
     * could be used to re-populate the devices list by re-evaluating each of
     * the currently known devices
     */
    public void pushFoundDevicesToAllowed() {
        Logger.v(TAG, "START: Pushing found devices to allowed devices");
        // The values are copied first because updateDeviceInstance removes and re-puts keys in
        // devicesById while it runs.
        Collection<DeviceInstance> currentDevices = devicesById.values();
        ArrayList<DeviceInstance> allDevices = new ArrayList<DeviceInstance>();
        for (DeviceInstance d : currentDevices) {
            allDevices.add(d);
        }
        for (DeviceInstance d : allDevices) {
            updateDeviceInstance(d);
        }
        Logger.v(TAG, "END: Pushing found devices to allowed devices");
    }


    @VisibleForTesting
    public void refreshAllowedDevice(DeviceInstance newDevice) {
        if (newDevice.isEligible()) {
            // shouldStoreDevice always returns false, so any eligible stale device is removed from
            // all three maps and lists. Eligible devices trigger a change notification either way;
            // ineligible ones never do.
            if (newDevice.isStale() && !shouldStoreDevice(newDevice)) {
                // Skip any final processing beyond removal of this device
                removeDevice(newDevice);
            } else {
                // The contains check keeps the allowed list free of duplicates, since the same
                // device is refreshed on every update.
                if (allowedDevices.contains(newDevice) == false) {
                    allowedDevices.add(newDevice);
                }
            }

            notifyDeviceCacheChanged(newDevice);
        }
        logCacheState();
    }

    // *******************************************************************************************
    //                                      STORAGE
    // *******************************************************************************************

    void storeServices() {
        if (!isBssidAvailable()) {
            Logger.w(TAG, "Unable to store services, BSSID is unavailable");
            return;
        }

        // storeCount is static and only numbers the log lines.
        Logger.d("BelsarioStorage", "=== Begin StoreServices [" + (++storeCount) + "]  BSSID = " + networkId + "===");

        HashMap<String, String> serializedServiceData = new HashMap<String, String>();
        HashMap<String, String> serializedProtocols = new HashMap<String, String>();
        Collection<DeviceInstance> allDevices = devicesById.values();
        for (DeviceInstance discoveredDevice : allDevices) {
            // skip devices that should not be persisted
            if (!shouldStoreDevice(discoveredDevice)) {
                Logger.d("BelsarioStorage", "SKIPPING device : " + discoveredDevice.type.toString() + " | " + discoveredDevice.friendlyName + " | " + discoveredDevice.storageId);
                continue;
            } else {
                Logger.d("BelsarioStorage", "SAVING device : " + discoveredDevice.type.toString() + " | " + discoveredDevice.friendlyName + " | " + discoveredDevice.storageId);
            }

            // Serialize each service of the device, keyed by its uuid
            for (DiscoveryService d : discoveredDevice.services.values()) {
                DiscoveryService service = d;

                String serializedService = service.serialize();
                // Both maps use the service uuid as key, so payload and protocol stay paired.
                serializedServiceData.put(service.uuid, serializedService);
                serializedProtocols.put(service.uuid, service.protocol.toString());

                Logger.d("BelsarioStorage", "SAVING service: " + service.protocol.toString() + " | " + service.storageId);
            }
        }

        SessionHelper.saveServices(networkId, serializedServiceData, serializedProtocols);

        Logger.d("BelsarioStorage", "=== End StoreServices [" + storeCount + "]  BSSID = " + networkId + "===");
    }


    public void logCacheState() {
        Logger.i(TAG, "=================================\nDevice Cache: SDKActive=" + BelsarioContext.getInstance().isSdkActive() + "\n=================================");
        Logger.i(TAG, String.format("%-2s %-3s %-20s %-12s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                "#", "STA", "FRIENDLY NAME", "TYPE", "MANUFACTURER", "MODEL NAME", "MODEL NUMBER",
                "IP ADDRESS", "STORAGE ID", "MAP ID", "Service UUID"));
        Logger.i(TAG, "-----------------------------------------------------------------\nServices (" + services.size() + ")\n-----------------------------------------------------------------");
        int count = 0;
        for (DiscoveryService di : services.values()) {
            Logger.i(TAG, String.format("%02d %s", ++count, di.details()));
        }

        Logger.i(TAG, "---------------------------------\nAll Devices (" + devicesById.size() + ")\n---------------------------------");
        count = 0;
        Collection<DeviceInstance> allDevices = devicesById.values();
        for (DeviceInstance dev : allDevices) {
            Logger.i(TAG, String.format("%02d %s", ++count, dev.details()));
        }

        Logger.i(TAG, "---------------------------------\nAllowed Devices (" + allowedDevices.size() + ")\n---------------------------------");
        count = 0;
        for (DeviceInstance dev : allowedDevices) {
            Logger.i(TAG, String.format("%02d %s", ++count, dev.details()));
        }
        Logger.i(TAG, "=================================\n");

        Logger.i("PerformanceTesting", "---------------------------------------------------------\nDevice Cache Performance (" + allowedDevices.size() + ")\n ---------------------------------------------------------");
        Logger.i("PerformanceTesting", String.format("%-3s %-20s %-8s %-8s %-8s %-8s %-12s %-12s\n",
                "STA", "FRIENDLY NAME", "T2ON_W", "T2ON_S", "T2OFF_W", "T2OFF_S", "T2OFF_BELKIN", "T2ON_BELKIN"));
        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        for (DeviceInstance dev : allowedDevices) {
            Logger.i("PerformanceTesting", dev.performanceRow());
        }
        Logger.i("PerformanceTesting", "---------------------------------------------------------\n");
    }

}
