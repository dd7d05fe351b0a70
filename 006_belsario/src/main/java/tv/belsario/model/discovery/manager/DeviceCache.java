/*
 * Keeps the in-memory picture of discovered network services and groups them into devices, with a
 * smaller list of allowed devices for the UI. Each service update enters through updateService,
 * which filters it, enforces per-type limits and then creates, merges or changes the status of the
 * cached service. It then attaches the service to a DeviceInstance and pushes its on/off state to
 * sibling services. Next, updateDeviceInstance re-infers the device, rekeys it by IP or by storage
 * id, resolves key collisions and refreshes the allowed list, which reaches the UI as a copied
 * list plus a local broadcast. init must run before updates are accepted, and uninit clears all
 * state of the shared instance.
 */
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
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.model.types.services.Status;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * The services map, devices map and allowed list are changed by update calls, while
 * mUIAllowedDevices is a separate copy that is only swapped on the UI thread.
 */
public class DeviceCache {

    private static final String LOG_TAG = DeviceCache.class.getSimpleName();

    /**
     * Created lazily by getInstance; tests can install their own object through setInstance.
     */
    private static DeviceCache sInstance;

    /**
     * Reset at the start of each accepted updateService call. It is set when a new service is
     * added, when an existing service changes attributes, or when updateOtherServicesOfDevice
     * rewrites a sibling's IP, and it is read at the end of that call.
     */
    private boolean shouldUpdateStorage;

    /**
     * Network id taken from the network manager in init and used as the key for every storage read
     * and write; uninit sets it to "".
     */
    private String mStorageId;

    // Debugging
    private ServiceType mTrackingServiceType = ServiceType.MEDIA_RENDERER;
    private DeviceType mTrackingDeviceType = DeviceType.LG_NETCAST;
    /**
     * Each verbose log check reads "!mTrackingEnabled || type matches". With tracking on, only
     * services of mTrackingServiceType or devices of mTrackingDeviceType are logged, and setting
     * this to false logs every service and device.
     */
    private boolean mTrackingEnabled = true;

    /**
     * Services are keyed by mBelsarioUniqueID and devices by mDeviceMapId. mUIAllowedDevices is
     * replaced only on the UI thread, in notifyAllowedDeviceListChange.
     */
    public ConcurrentHashMap<String, ServiceInstance> mFoundServices;
    /**
     * Keyed by each device's current mDeviceMapId. That id moves between the internal IP (while
     * any service is on or verifying) and the storage id (when all services are off), so entries
     * are removed and put again under the new key.
     */
    private ConcurrentHashMap<String, DeviceInstance> mFoundDevices;
    /**
     * Devices that passed isAllowedByConfig. The copy-on-write list lets
     * notifyAllowedDeviceListChange copy it while discovery threads add or remove entries.
     */
    private CopyOnWriteArrayList<DeviceInstance> mAllowedDevices;
    /**
     * Snapshot read by UI callers. It is replaced by a fresh list on each change rather than
     * edited in place.
     */
    private ArrayList<DeviceInstance> mUIAllowedDevices;

    /**
     * Checked by updateService: until init sets it, every update is dropped, and uninit turns it
     * off again.
     */
    private boolean isDeviceCacheInitialized = false;

    @VisibleForTesting
    public DeviceCache() {
        shouldUpdateStorage = false;

        mFoundServices = new ConcurrentHashMap<>();
        mFoundDevices = new ConcurrentHashMap<>();
        mAllowedDevices = new CopyOnWriteArrayList<>();
        mUIAllowedDevices = new ArrayList<>();
    }

    /**
     * Lazily creates the shared cache on first call, and every later call returns that same
     * object.
     */
    public static DeviceCache getInstance() {
        if (null == sInstance) {
            sInstance = new DeviceCache();
        }
        return sInstance;
    }

    /////////////////////////////////
    //
    // init/uninit methods
    //
    /////////////////////////////////

    @VisibleForTesting
    public static void setInstance(DeviceCache instance) {
        sInstance = instance;
    }

    /**
     * The flag is set before reading storage, so stored services pass the initialization check in
     * updateService. mStorageId must also be assigned first because it is the storage key.
     */
    public void init() {
        isDeviceCacheInitialized = true;
        mStorageId = Environment.getNetworkManager().getDefaultNetworkId();
        Logger.v(LOG_TAG, "[" + mStorageId + "] Device Cache Initializing");
        readStoredServices();

        Logger.v(LOG_TAG, "[" + mStorageId + "] Logging state after initial read of stored services");
        logState();
    }

    /**
     * Clears the services, devices and allowed list and marks the cache uninitialized. Notifying
     * with null empties the UI list and sends the broadcast without a device id extra.
     */
    public void uninit() {
        isDeviceCacheInitialized = false;
        mStorageId = "";
        mFoundServices.clear();
        mAllowedDevices.clear();
        mFoundDevices.clear();
        notifyAllowedDeviceListChange(null);
    }

    /**
     * Unlike uninit, this keeps the cache initialized and keeps mStorageId, then calls
     * storeServices so the now-empty set goes through the storage path.
     */
    public void testClear() {
        Logger.v(LOG_TAG, "Clearing all devices and services and storage!");
        mFoundServices.clear();
        mAllowedDevices.clear();
        mFoundDevices.clear();
        notifyAllowedDeviceListChange(null);
        storeServices();
    }

    /////////////////////////////////
    //
    // device methods
    //
    /////////////////////////////////

    public Collection<DeviceInstance> getFoundDeviceList() {
        // Returns the live values view of the concurrent map, so later additions and removals show
        // through and iteration does not throw ConcurrentModificationException.
        return mFoundDevices.values();
    }

    public int getFoundDeviceCount() {
        return mFoundDevices.size();
    }

    public ArrayList<DeviceInstance> getAllowedDeviceList() {
        // Returns the current UI snapshot object. Because each change installs a new list, a
        // reference kept by a caller goes on showing the older contents.
        return mUIAllowedDevices;
    }

    public int getAllowedDeviceCount() {
        return mUIAllowedDevices.size();
    }

    /**
     * Returns true only when a service with the same unique id is cached, isSameAs matches, and
     * both are on or both are off; the on/on case also refreshes the last active time. A false
     * result, for an unknown id, changed attributes or a status change, means this call did not
     * bring the cache up to date. Verification in progress is cleared on any cached match.
     */
    public boolean quickCheckAndUpdateService(ServiceInstance service) {
        ServiceInstance existingService = mFoundServices.get(service.mBelsarioUniqueID);

        if (null != existingService) {
            existingService.resetVerificationInProgress();

            boolean isSame = existingService.isSameAs(service);

            if (service.isOn() && existingService.isOn() && isSame) {
                existingService.updateLastActiveTime();
                return true;
            } else if (service.isOff() && existingService.isOff() && isSame) {
                return true;
            }
        }

        return false;
    }

    //////////////////////
    // Service type limit accounting
    //////////////////////

    @VisibleForTesting
    int serviceCount(ServiceType serviceType) {
        int count = 0;
        for (ServiceInstance service : mFoundServices.values()) {
            if (service.mServiceType == serviceType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only WAN_DEVICE and WIFI_DEVICE have a limit, read from feature config with 10 passed as the
     * second argument; every other type returns false and is unlimited.
     */
    boolean didReachServiceTypeLimit(ServiceType serviceType) {
        String configKeyPath = null;

        if (serviceType == ServiceType.WAN_DEVICE) {
            configKeyPath = "discoveryModule.cache.wanServicesLimit";
        } else if (serviceType == ServiceType.WIFI_DEVICE) {
            configKeyPath = "discoveryModule.cache.wifiServicesLimit";
        } else {
            return false;
        }

        long servicesLimit = 10L;
        servicesLimit = ConfigManager.getInstance().getFeatureIntegerConfig(configKeyPath, 10);

        int currentServicesCount = serviceCount(serviceType);
        // Reached means count >= limit. For example, with a limit of 10 and 10 cached WAN services
        // this returns true, and updateService drops the eleventh new WAN service.
        if (currentServicesCount < servicesLimit) {
            return false;
        } else {
            Logger.w(LOG_TAG, "Service type limit reached for " + serviceType + " with " +currentServicesCount);
            return true;
        }
    }

    //////////////////////
    // Service Updates
    //////////////////////

    public void updateService(ServiceInstance service, boolean fromStorage) {

        if (! mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "updateService " + (fromStorage ? "from storage = " : "from discovery = ") + service.toShortInlineString());
        }

        // Updates that arrive before init or after uninit are discarded without touching any
        // collection.
        if (! isDeviceCacheInitialized) {
            if (! mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                Logger.v(LOG_TAG, "Skipping service update, DeviceCache is not initialized!");
            }
            return;
        }

        // Assert
        if (! fromStorage && service.isOn() && !service.mInternalIP.equals(service.mDeviceMapId)) {
            // A discovered ON service is expected to use its IP as its map id. A mismatch is only
            // logged through Logger.wtf, and processing goes on.
            Logger.e(LOG_TAG, "Trying to update device cache with the service instance whose internalIP and deviceMapID are not same");
            Logger.wtf();
        }
        // Assert end

        if ((!fromStorage) && (! isRequiredServiceUpdate(service))) {
            // Filtering applies only to discovery updates; services read back from storage skip
            // isRequiredServiceUpdate.
            if (! mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                Logger.v(LOG_TAG, "Filtering out service that is not required -"
                        + service.mFriendlyName + " " + service.mInternalIP + " "
                        + service.mServiceType);
            }
            return;
        }

        // The field is shared across calls, so it is cleared here before this update's branches
        // and updateOtherServicesOfDevice decide whether storage needs writing.
        shouldUpdateStorage = false;

        // newService holds the cached instance; service is the incoming update
        ServiceInstance newService = mFoundServices.get(service.mBelsarioUniqueID);

        // CASE: NEW SERVICE
        if (null == newService) {
            // The type limit is checked before anything is cached, so a dropped service leaves no
            // trace in the maps.
            if (didReachServiceTypeLimit(service.mServiceType)) {
                Logger.w(LOG_TAG, "TOO MANY SERVICES: dropping service update due to limit on total services " + service);
                return;
            }

            // The incoming object itself becomes the cached instance, so the cache and the caller
            // hold the same reference.
            newService = service;
            // Reset the verification state if any
            newService.resetVerificationInProgress();

            // ERROR HANDLING: Don't process services with off/invalid status which
            // do not already exist in the service/device cache
            if ((! fromStorage) && ((Status.OFF == service.mOnOff) || (Status.INVALID == service.mOnOff))) {
                // A brand-new service that discovery reports as OFF or INVALID is dropped. From
                // storage, off services are accepted because readStoredServices marks every
                // restored service off.
                Logger.w(LOG_TAG, "SHOULD NOT HAPPEN: Received service update with OFF/INVALID status for new service!");
                return;
            }

            Logger.v(LOG_TAG, "Adding new service = " + newService.toShortInlineString());
            // If attaching fails, because the device already has this service type or the type is
            // unexpected for a known device, the service was never put in mFoundServices and the
            // update ends here.
            if (! createOrAttachToFoundDevice(newService)) {
                return;
            }
            shouldUpdateStorage = true;

        } else {
            // Reset the verification state if any
            newService.resetVerificationInProgress();

            // CASE: AN UPDATE TO AN EXISTING SERVICE
            if (! newService.isSameAs(service)) {
                // CASE: JUST OFF A PREVIOUSLY ON SERVICE
                if (Status.OFF == service.mOnOff || Status.INVALID == service.mOnOff) {
                    if (! mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "Turning off service = " + newService.toShortInlineString());
                    }
                    // Only the status is copied for a turn-off, so the cached attributes from the
                    // last on state are kept.
                    newService.mOnOff = service.mOnOff;
                } else {
                    if (! mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "Updating existing service [" + newService.toShortInlineString() + "] with  new service: [" + service.toShortInlineString() + "]");
                    }

                    // Assert
                    if (! newService.mFriendlyName.equalsIgnoreCase(service.mFriendlyName)) {
                        Logger.v(LOG_TAG, "SHOULD NOT HAPPEN!");
                        Logger.v(LOG_TAG, newService.toLongString());
                        Logger.v(LOG_TAG, service.toLongString());
                    }
                    // Assert end

                    String oldStorageID = newService.mStorageDeviceMapId;
                    if ((newService instanceof  GoogleCastServiceInstance) && (service instanceof GoogleCastServiceInstance)) {
                        ((GoogleCastServiceInstance) newService).update((GoogleCastServiceInstance) service);
                    } else if ((newService instanceof SSDPServiceInstance) && (service instanceof SSDPServiceInstance)) {
                        ((SSDPServiceInstance) newService).update((SSDPServiceInstance) service);
                    } else if ((newService instanceof MSFServiceInstance) && (service instanceof MSFServiceInstance)){
                        ((MSFServiceInstance) newService).update((MSFServiceInstance) service);
                    } else {
                        // When the cached and incoming subclasses differ, the method returns
                        // before any status, activity time or storage change.
                        Logger.d(LOG_TAG, "SHOULD NOT HAPPEN - unknown service type");
                        return;
                    }

                    // The storage id saved before the subclass update is restored afterwards, so
                    // the stable SMI_ key survives whatever that update copies from the discovery
                    // object.
                    newService.mStorageDeviceMapId = oldStorageID;
                    // Service is enabled via discovery
                    newService.updateLastActiveTime();

                    shouldUpdateStorage = true;
                }
                // CASE: SAME SERVICE
            } else {

                // Cast route info and the device handle are refreshed even when isSameAs reports
                // no key change.
                if ((newService instanceof GoogleCastServiceInstance) && (service instanceof GoogleCastServiceInstance)) {
                    ((GoogleCastServiceInstance) newService).mRouteInfo = ((GoogleCastServiceInstance) service).mRouteInfo;
                    ((GoogleCastServiceInstance) newService).mCastDevice = ((GoogleCastServiceInstance) service).mCastDevice;
                }

                // CASE: AN UPDATE ON A NON-KEY ATTRIBUE
                if (newService.mOnOff == service.mOnOff) {
                    // CASE: AN UPDATE THAT DOESN'T CHANGE ANYTHING!
                    Logger.w(LOG_TAG, "Received unnecessary service update!");
                    // A repeat with the same status changes nothing. It returns before device
                    // processing and logs the full state.
                    logState();
                    return;
                } else {
                    // CASE: AN UPDATE TO THE ON-OFF STATE
                    newService.mOnOff = service.mOnOff;
                    // Only a change to ON refreshes activity time; OFF or INVALID just overwrite
                    // the status.
                    if (Status.ON == service.mOnOff) {
                        // Service is enabled via discovery
                        newService.updateLastActiveTime();
                    }
                }
            }
        }

        // Device processing needs the link set by createOrAttachToFoundDevice; without it the
        // method stops before sibling or device updates.
        if (null == newService.mDeviceInstance) {
            Logger.w(LOG_TAG, "SHOULD NOT HAPPEN: null pointer for service.mDeviceInstance!");
            return;
        }

        // Update all other services of this device - only turn them fast on/off
        updateOtherServicesOfDevice(newService);

        // This runs after sibling propagation because its anyServiceIsOnOrVerifying check reads
        // the sibling statuses just set.
        updateDeviceInstance(newService.mDeviceInstance);

        // Services that came from storage are not written back, so reading storage does not
        // immediately rewrite it.
        if (shouldUpdateStorage && (! fromStorage)) {
            storeServices();
        }
    }

    /**
     * The values are copied into a list first because updateDeviceInstance can remove and re-put
     * map entries while rekeying. Iterating the copy handles each device present at the start
     * exactly once.
     */
    public void pushFoundDevicesToAllowedDevices() {

        Logger.v(LOG_TAG, "START: Pushing found devices to allowed devices");

        Collection<DeviceInstance> devices = mFoundDevices.values();

        ArrayList<DeviceInstance> copiedDevices = new ArrayList<DeviceInstance>();
        for (DeviceInstance device : devices) {
            copiedDevices.add(device);
        }

        for (DeviceInstance device : copiedDevices) {
            updateDeviceInstance(device);
        }

        Logger.v(LOG_TAG, "END: Pushing found devices to allowed devices");
    }

    // MARK: Private Helpers

    private boolean createOrAttachToFoundDevice(ServiceInstance serviceInstance) {
        // Places a new service into a device keyed by its mDeviceMapId. It creates the device if
        // none exists, refuses a second service of the same type, and refuses a type that a known
        // device type does not list. Only on success is the service put in mFoundServices.
        if (! mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "IN createOrAttachToFoundDevice");
        }

        ServiceType newServiceType = serviceInstance.mServiceType;
        if (! mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "DeviceMapID = " + serviceInstance.mDeviceMapId);
        }
        DeviceInstance device = mFoundDevices.get(serviceInstance.mDeviceMapId);
        // NO DEVICE EXISTS FOR THIS SERVICE
        if (null == device) {
            // ADD THE NEW DEVICE
            device = new DeviceInstance();
            // A map id that already holds "SMI_" is reused as the storage id; otherwise one is
            // built from the unique id, e.g. unique id "u1" gives "SMI_u1". This gives the device
            // a key that stays stable while its map id later moves to an IP.
            if (serviceInstance.mDeviceMapId.contains("SMI_")) {
                device.mStorageDeviceMapId = serviceInstance.mDeviceMapId;
            } else {
                device.mStorageDeviceMapId = "SMI_" + serviceInstance.mBelsarioUniqueID;
            }
            device.mDeviceMapId = serviceInstance.mDeviceMapId;
            device.mInternalIP = serviceInstance.mInternalIP;

            // The service takes the device's storage id and link, which keeps hasConsistentIDs
            // true for this device.
            serviceInstance.mStorageDeviceMapId = device.mStorageDeviceMapId;
            serviceInstance.mDeviceInstance = device;
            device.mServices.put(newServiceType, serviceInstance);
            mFoundServices.put(serviceInstance.mBelsarioUniqueID, serviceInstance);
            mFoundDevices.put(device.mDeviceMapId, device);
            if (! mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
                Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR NEW DEVICE");
            }
        }
        // DEVICE EXISTS
        else {
            // TRY ATTACHING SERVICE
            ServiceInstance si = device.mServices.get(newServiceType);

            // DON'T ALLOW DUPLICATES - SHOULD RARELY HAPPEN!
            if (null != si) {
                // mServices is keyed by ServiceType, so a device holds at most one service per
                // type; a second one is rejected rather than replacing the first.
                if (! mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
                    Logger.w(LOG_TAG, "SHOULD RARELY HAPPEN: Found duplicate service!" + device.toLongString());
                }
                return false;
            }

            // ATTACH TO KNOWN DEVICE
            if (device.mBelsarioDeviceType != DeviceType.UNKNOWN) {
                // For a device with an inferred type, only the service types listed by
                // getAllServices may attach.
                ServiceType[] expectedServices = device.mBelsarioDeviceType.getAllServices();
                boolean isServiceTypeExpected = false;
                for (ServiceType st : expectedServices) {
                    if (serviceInstance.mServiceType == st) {
                        isServiceTypeExpected = true;
                        break;
                    }
                }
                if (isServiceTypeExpected) {
                    serviceInstance.mStorageDeviceMapId = device.mStorageDeviceMapId;
                    serviceInstance.mDeviceInstance = device;
                    device.mServices.put(newServiceType, serviceInstance);
                    mFoundServices.put(serviceInstance.mBelsarioUniqueID, serviceInstance);

                    if (! mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE");
                    }
                } else {
                    // THIS SHOULD RARELY HAPPEN
                    if (! mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
                        Logger.d(LOG_TAG, "SHOULD RARELY HAPPEN: Found unexpected device for service!" + device.toShortString());
                        Logger.d(LOG_TAG, "ABORTING add of service!" + serviceInstance.toShortString());
                    }
                    return false;
                }
                // ATTACH TO UNKNOWN DEVICE
            } else {
                // A device whose type is still UNKNOWN accepts any service type not already
                // present.
                serviceInstance.mStorageDeviceMapId = device.mStorageDeviceMapId;
                device.mServices.put(newServiceType, serviceInstance);
                serviceInstance.mDeviceInstance = device;
                mFoundServices.put(serviceInstance.mBelsarioUniqueID, serviceInstance);

                if (! mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
                    Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE of UNKNOWN TYPE");
                }
            }
        }
        return true;
    }

    private void updateOtherServicesOfDevice(ServiceInstance instance) {
        if (! mTrackingEnabled || instance.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "IN updateOtherServicesOfDevice");
        }

        // The device's IP follows the service that was just updated.
        instance.mDeviceInstance.mInternalIP = instance.mInternalIP;

        Collection<ServiceInstance> services = instance.mDeviceInstance.mServices.values();
        for (ServiceInstance service : services) {
            // Don't update the current service
            if (service.mBelsarioUniqueID.equalsIgnoreCase(instance.mBelsarioUniqueID)) {
                continue;
            }
            if (! service.mInternalIP.equalsIgnoreCase(instance.mInternalIP)) {
                service.setInvalid();
                service.mDeviceMapId = instance.mDeviceMapId;
                service.mInternalIP = instance.mInternalIP;
                shouldUpdateStorage = true;
                continue;
            }
            // Fast turn on: one service reported on switches siblings that are off or verifying to
            // on without waiting for their own discovery.
            if (instance.isOn()) {
                // If service was not already on, and other services were OFF previously but not now
                if (service.isOff() || service.isVerifying()) {
                    service.setOn();
                    if (! mTrackingEnabled || instance.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "Fast turn on for device=" + instance.mDeviceInstance.mFriendlyName + " | ST=" + service.mServiceType.toString() + " due to ST=" + instance.mServiceType.toString());
                    }
                }
            } else if (instance.isOff()) {
                // One service going off does not turn siblings off; on siblings are marked
                // verifying until their own updates confirm a state.
                if (service.isOn()) {
                    // Mark as verifying - not sure if its off
                    service.setVerifying();
                }
            }
        }
    }

    /**
     * Re-infers device type and info, then takes one of two paths. While any service is on or
     * verifying, it rekeys by IP and, for a known type with valid required services, turns the
     * device on, sets its controller, reports metrics and updates the allowed list. Otherwise it
     * rekeys to the storage id and, for a known type with required services, turns the device off
     * and updates the allowed list.
     */
    private void updateDeviceInstance(DeviceInstance device) {

        if (! mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "START updateDeviceInstance");
        }

        device.inferDeviceType();
        device.guessDeviceInfo();

        if (device.anyServiceIsOnOrVerifying()) {
            // ENSURE ONLY ONE DeviceInstance REPRESENTS THIS DEVICE
            updateMapIdForDeviceNotOff(device);
            if (DeviceType.UNKNOWN != device.getDeviceType()) {
                if (! mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                    Logger.v(LOG_TAG, "UpdateDeviceInstance: for " + device.toLongString());
                }
                if (device.hasRequiredServices()) {
                    if (! mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                        Logger.v(LOG_TAG, "UpdateDeviceInstance: hasRequiredServices=true");
                    }
                    device.inferDeviceInfo();
                    if (device.requiredServicesAreValid()) {
                        if (! mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                            Logger.v(LOG_TAG, "UpdateDeviceInstance: requiredServicesAreValid=true");
                        }
                        device.setOn();
                        if (BelsarioContext.getInstance().isSDKActive()) {
                            boolean success = device.setController();
                            // Log the new device discovery only until 3 power cycles
                            if (device.mPowerOnCount <= 3) {
                                MetricsAdapter.newDeviceDiscovered(device);
                            }
                            if (!success) {
                                 if (device.mBelsarioDeviceType == mTrackingDeviceType) {
                                     Logger.v(LOG_TAG, "updateDeviceInstance: setController returned false");
                                 }
                                // On controller failure the method returns before
                                // updateAllowedDevices, so the allowed list is not updated for
                                // this device.
                                return;
                            }
                        }
                    } else {
                        // if not valid, turn off device
                        turnOffDevice(device);
                    }
                    if (BelsarioContext.getInstance().isSDKActive()) {
                        if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                            Logger.v(LOG_TAG, "updateDeviceInstance: adding to allowed devices");
                        }
                        updateAllowedDevices(device);
                    }
                }
            } else if (BelsarioContext.getInstance().isSDKActive()){
                // An on device of UNKNOWN type is only reported to metrics and never enters the
                // allowed list.
                MetricsAdapter.newDeviceDiscovered(device);
            }
        } else {
            // ENSURE ONLY ONE DeviceINstance represents this device
            updateMapIdForDeviceOff(device);
            // if we can infer from available service types, update info and turn
            // off controller
            if (DeviceType.UNKNOWN != device.getDeviceType() && device.hasRequiredServices()) {
                device.inferDeviceInfo();
                turnOffDevice(device);
                if (BelsarioContext.getInstance().isSDKActive()) {
                    updateAllowedDevices(device);
                }
            }
        }

        Logger.v(LOG_TAG, "END updateDeviceInstance");
    }

    /**
     * Marks the device off and then drops its controller.
     */
    private void turnOffDevice(DeviceInstance device) {
        device.setOff();
        device.removeController();
    }

    /**
     * Removes the device from the allowed list, from the device map under its current map id, and
     * each of its services by unique id. It sends no notification itself; updateAllowedDevices
     * notifies after calling it.
     */
    private void removeDeviceAndServices(DeviceInstance device) {
        mAllowedDevices.remove(device);
        mFoundDevices.remove(device.mDeviceMapId);
        for (ServiceInstance service : device.mServices.values()) {
            mFoundServices.remove(service.mBelsarioUniqueID);
        }
    }

    /**
     * Moves an active device to an IP-based key. First it drops its entry under the old key if
     * that differs from the IP, then sets the IP as map id on the device and every service. If a
     * different DeviceInstance already holds that IP key, the other one is turned off and
     * invalidated and sent back to its storage id, and this one takes the key.
     */
    private void updateMapIdForDeviceNotOff(DeviceInstance instance) {
        if (! mTrackingEnabled || instance.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "IN updateMapIdForDeviceNotOff");
        }

        // Assert
        if (! hasConsistentIDs(instance)) {
            Logger.d(LOG_TAG, "SHOULD NOT HAPPEN - inconsistent IDs");
        }
        // Assert end
        // ASSUMES: UNIQUENESS OF UIDS
        // The new values can only cause COLLISION otherwise
        // CASE: DIFF UID FOR SAME SERVICE

        // UPDATE SELF TO IP AND TAKE OFF THE DEVICE MAP
        if (!instance.mDeviceMapId.equalsIgnoreCase(instance.mInternalIP)) {
            if (mFoundDevices.containsKey(instance.mDeviceMapId)) {
                mFoundDevices.remove(instance.mDeviceMapId);
            }
        }
        instance.setIPAsDeviceMapID();
        Collection<ServiceInstance> services = instance.mServices.values();
        for (ServiceInstance service : services) {
            service.setIPAsDeviceMapID();
        }

        // DEAL WITH COLLISIONS
        DeviceInstance deviceFromMapId = mFoundDevices.get(instance.mDeviceMapId);
        // NO COLLISIONS -> REPUT
        if (null == deviceFromMapId) {
            // No other device holds the IP key, so the device is stored under it again.
            mFoundDevices.put(instance.mDeviceMapId, instance);
            // COLLISIONS WITH ANOTHER DEVICE WITH THE MAP
        } else if (deviceFromMapId != instance) {
            if (! mTrackingEnabled || instance.mBelsarioDeviceType == mTrackingDeviceType) {
                Logger.v(LOG_TAG, "Dealing with collision by turning off device");
            }
            deviceFromMapId.setOff();
            Collection<ServiceInstance> deviceFromMapIdServices = deviceFromMapId.mServices.values();
            for (ServiceInstance service : deviceFromMapIdServices) {
                service.setInvalid();
            }
            deviceFromMapId.removeController();
            // move the colliding off device back to its storage ID and let the on device be
            updateMapIdForDeviceOff(deviceFromMapId);
            if (BelsarioContext.getInstance().isSDKActive()) {
                updateAllowedDevices(deviceFromMapId);
            }
            mFoundDevices.put(instance.mDeviceMapId, instance);
        }
    }

    private void updateMapIdForDeviceOff(DeviceInstance instance) {
        if (! mTrackingEnabled || instance.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "IN updateMapIdForDeviceOff ");
        }
        // ENSURE THAT THE DEVICE AND ITS SERVICES GO BACK TO STABLE STORAGE ID
        if (!instance.mDeviceMapId.equalsIgnoreCase(instance.mStorageDeviceMapId)) {
            mFoundDevices.remove(instance.mDeviceMapId);
            instance.mDeviceMapId = instance.mStorageDeviceMapId;
            Collection<ServiceInstance> devices = instance.mServices.values();
            for (ServiceInstance service : devices) {
                service.mDeviceMapId = service.mStorageDeviceMapId;
            }
            mFoundDevices.put(instance.mDeviceMapId, instance);
        }
    }

    @VisibleForTesting
    public void updateAllowedDevices(DeviceInstance device) {
        // If device is allowed by config
        if (device.isAllowedByConfig()) {
            // If the device is off and should not be added to cache
            if (device.isOff() && (!canStoreDeviceInstance(device))){
                // Remove from all services
                removeDeviceAndServices(device);
            // If the device is not a part of allowedDevices
            } else if (! mAllowedDevices.contains(device)) {
                mAllowedDevices.add(device);
            }
            // Notify
            notifyAllowedDeviceListChange(device);
        }
        // Debug only
        logState();
    }

    private void notifyAllowedDeviceListChange(final DeviceInstance device) {
        // The copy is taken on the calling thread, so the UI receives the allowed list as it was
        // at this call and later changes need their own notification.
        final ArrayList<DeviceInstance> tempList = new ArrayList<DeviceInstance>(mAllowedDevices);
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Assigned on the UI thread, which keeps the swap of mUIAllowedDevices on one
                // thread. The sort then uses DeviceInstance's natural ordering, and a sort failure
                // is logged and the broadcast still goes out.
                mUIAllowedDevices = tempList;

                try {
                    Collections.sort(mUIAllowedDevices);
                }
                catch (Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }

                // The device id extra is added only when a specific device caused the change;
                // uninit and testClear send the action without it.
                Intent i = new Intent("tv.belsario.action.DEVICE_CACHE_CHANGED");
                if (null != device) {
                    String deviceID = device.mBelsarioUniqueDeviceID;
                    i.putExtra("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID", deviceID);
                }

                // LocalBroadcastManager delivers only to receivers registered in this process.
                LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(i);
            }
        });
    }

    /**
     * True when every service matches the device's storage id and IP, compared ignoring case; a
     * device with no services counts as consistent.
     */
    private boolean hasConsistentIDs(DeviceInstance device) {
        String deviceStorageID = device.mStorageDeviceMapId;
        String deviceIP = device.mInternalIP;

        Collection<ServiceInstance> services = device.mServices.values();
        for(ServiceInstance service : services) {
            if (! service.mStorageDeviceMapId.equalsIgnoreCase(deviceStorageID)) {
                return false;
            }
            if (! service.mInternalIP.equalsIgnoreCase(deviceIP)) {
                return false;
            }
        }
        return true;
    }

    //////////////////////
    // Storage Updates
    //////////////////////

    private boolean isRequiredServiceUpdate(ServiceInstance instance) {

        // Rejects services of UNKNOWN type and those whose inferred device type is BAD_DEVICE.
        // When the inferred type is known, the service is required only if that type can attach
        // it; when the inferred type is UNKNOWN, the service is kept.
        ServiceType serviceType = instance.mServiceType;

        if (serviceType == ServiceType.UNKNOWN) {
            Logger.w(LOG_TAG, "Should not happen! Received service update with unknown type!");
            return false;
        }

        DeviceType inferredDeviceType = instance.inferDeviceType();

        if (inferredDeviceType.equals(DeviceType.BAD_DEVICE)) {
            Logger.w(LOG_TAG, "Discarding service with BAD_DEVICE type: " + instance.toShortString());
            return false;
        }

        if (inferredDeviceType != DeviceType.UNKNOWN) {
            boolean isRequired = inferredDeviceType.canAttachServiceType(instance.mServiceType);
            if (! isRequired) {
                if (! mTrackingEnabled || instance.mServiceType == mTrackingServiceType) {
                    Logger.v(LOG_TAG, "Found a service not really required:" + instance.mFriendlyName + " " + instance.mManufacturer + " " + instance.mInternalIP);
                    Logger.v(LOG_TAG, "Found a service not really required: DEV=" + inferredDeviceType + " SERV=" + serviceType);
                }
            }
            return isRequired;
        } else {
            Logger.w(LOG_TAG, "isRequiredServiceUpdate() - = " + instance.mFriendlyName + " - " + serviceType);
            return true;
        }
    }

    /**
     * Counts storeServices runs that pass the storage check, and is used only to pair the begin
     * and end log lines.
     */
    private static int round = 0;
    /**
     * Builds two maps keyed by each service's unique id, one holding its JSON and one its type
     * name, for devices that canStoreDeviceInstance accepts. The whole set is passed to
     * BelsarioStorage under mStorageId on every call.
     */
    void storeServices() {
        if (!canStoreServices()) {
            Logger.w(LOG_TAG, "Unable to store services, BSSID is unavailable");
            return;
        }

        Logger.d("BelsarioStorage", "=== Begin StoreServices [" + ++round + "]  BSSID = " + mStorageId + "===");
        HashMap<String, String> serviceDetails = new HashMap<String, String>();
        HashMap<String, String> serviceType = new HashMap<String, String>();

        for (DeviceInstance di : mFoundDevices.values()) {
            if (canStoreDeviceInstance(di)) {
                Logger.d("BelsarioStorage", "SAVING device : " + di.mBelsarioDeviceType.toString() + " | " + di.mFriendlyName + " | " + di.mStorageDeviceMapId);
                Collection<ServiceInstance> services = di.mServices.values();
                for (ServiceInstance si : services) {
                    String json = si.toJSON();
                    serviceDetails.put(si.mBelsarioUniqueID, json);
                    serviceType.put(si.mBelsarioUniqueID, si.mServiceType.toString());
                    Logger.d("BelsarioStorage", "SAVING service: " + si.mServiceType.toString() + " | " + si.mStorageDeviceMapId);
                }
            } else {
                Logger.d("BelsarioStorage", "SKIPPING device : " + di.mBelsarioDeviceType.toString() + " | " + di.mFriendlyName + " | " + di.mStorageDeviceMapId);
            }
        }
        BelsarioStorage.putServiceTypeAndDetails(mStorageId, serviceDetails, serviceType);
        Logger.d("BelsarioStorage", "=== End StoreServices [" + round + "]  BSSID = " + mStorageId + "===");
    }

    /**
     * Reads two lists from storage and pairs them by index, choosing the subclass from the type:
     * SSDP-scanned types first, then MSF, then Google Cast. Each restored service is set off, made
     * INVALID unless its type supports fast on, keyed by its storage id, and sent through
     * updateService with fromStorage true.
     */
    private void readStoredServices() {
        if (!canStoreServices()) {
            Logger.w(LOG_TAG, "Unable to read stored services, BSSID is unavailable");
            return;
        }

        Logger.d("BelsarioStorage", "=== Begin ReadServices: BSSID = + " + mStorageId + " ===");
        ArrayList<ServiceType> serviceTypes = BelsarioStorage.getServiceTypes(mStorageId);
        ArrayList<String> serviceDetails = BelsarioStorage.getServiceDetails(mStorageId);

        if (null != serviceTypes && null != serviceDetails) {
            // Entry i of the details list must belong to type i, and the loop length comes from
            // the type list.
            for (int i = 0; i < serviceTypes.size()  ; i++) {
                ServiceType st = serviceTypes.get(i);
                String value = serviceDetails.get(i);

                ServiceInstance si = null;

                if (st.hasSSDPScanner()) {
                    si = new SSDPServiceInstance();
                } else if (st == ServiceType.SAMSUNG_MSF) {
                    si = new MSFServiceInstance();
                } else if (st == ServiceType.GOOGLECAST) {
                    si = new GoogleCastServiceInstance();
                }

                if (null == si) {
                    Logger.d("BelsarioStorage", "SHOULD NOT HAPPEN -- null instance");
                } else {
                    si.fromJSON(value);
                    // Set all service instances from storage to be off/invalid
                    si.setOff();
                    if (! si.mServiceType.supportsFastON()) {
                        si.setInvalid();
                    }
                    // Restored services are keyed by their storage id because the stored IP may no
                    // longer be current; a device moves to an IP key only once a service comes on.
                    si.setStorageIDAsDeviceMapID();
                    Logger.v("BelsarioStorage", "Recovered service (" + i + ")\n" + si.toShortString());
                    // The 1000L literal keeps the product in long arithmetic, so the millisecond
                    // limit cannot overflow int.
                    if (si.timeSinceLastActivity() <= 1000L*60*60*24*30) {
                        updateService(si, true);
                    } else {
                        Logger.w("BelsarioStorage", "Ignoring service older than 60 days!" + si.toShortString());
                    }
                }
            }
        }
        Logger.d("BelsarioStorage", "=== End ReadServices: BSSID = + " + mStorageId + " ===");
    }

    /**
     * storeServices and readStoredServices both check this first and return before touching
     * BelsarioStorage when it is false.
     */
    private boolean canStoreServices() {
        // Storing services is disabled
        return false;
    }

    /**
     * Checked per device by storeServices and by updateAllowedDevices; false there makes
     * updateAllowedDevices remove an off device and its services.
     */
    private boolean canStoreDeviceInstance(DeviceInstance deviceInstance) {
        // Storing device instances is disabled
        return false;
    }

    /**
     * Logs every service, every found device and every allowed device, then a performance table
     * for allowed devices. The collections are read without locking, so entries changed during the
     * walk may or may not appear.
     */
    public void logState() {
        Logger.i(LOG_TAG, "=================================");
        Logger.i(LOG_TAG, "Device Cache: SDKActive=" + BelsarioContext.getInstance().isSDKActive());
        Logger.i(LOG_TAG, "=================================");

        String result = "";
        // Header widths line up with the rows printed by each toShortString call below.
        String format = "%-2s %-3s %-20s %-12s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n";
        result = String.format(format, "#", "STA", "FRIENDLY NAME", "TYPE", "MANUFACTURER", "MODEL NAME", "MODEL NUMBER", "IP ADDRESS", "STORAGE ID", "MAP ID", "Service UUID");
        Logger.i(LOG_TAG, result);
        Logger.i(LOG_TAG,"-----------------------------------------------------------------");

        Logger.i(LOG_TAG,"Services (" + mFoundServices.size() + ")");
        Logger.i(LOG_TAG,"-----------------------------------------------------------------");
        int i=0;
        for (ServiceInstance service : mFoundServices.values()) {
            Logger.i(LOG_TAG,String.format("%02d %s", ++i, service.toShortString()));
        }
        Logger.i(LOG_TAG,"---------------------------------");
        Logger.i(LOG_TAG,"All Devices (" + mFoundDevices.size() + ")");
        Logger.i(LOG_TAG,"---------------------------------");
        i=0;
        for (DeviceInstance device : mFoundDevices.values()) {
            Logger.i(LOG_TAG,String.format("%02d %s", ++i, device.toShortString()));
        }
        Logger.i(LOG_TAG,"---------------------------------");
        Logger.i(LOG_TAG,"Allowed Devices (" + mAllowedDevices.size() + ")");
        Logger.i(LOG_TAG,"---------------------------------");
        i=0;
        for (DeviceInstance adevice : mAllowedDevices) {
            Logger.i(LOG_TAG,String.format("%02d %s", ++i, adevice.toShortString()));
        }
        Logger.i(LOG_TAG, "=================================");
        Logger.i(LOG_TAG, "\n");

        String output = "";

        // Add performance
        Logger.i("PerformanceTesting","---------------------------------------------------------");
        Logger.i("PerformanceTesting","Device Cache Performance (" + mAllowedDevices.size() + ")");
        Logger.i("PerformanceTesting","---------------------------------------------------------");
        format = "%-3s %-20s %-8s %-8s %-8s %-8s %-12s %-12s\n";
        // Column headers for the per-device timing rows printed by toShortPerformanceString.
        output = String.format(format, "STA", "FRIENDLY NAME", "T2ON_W", "T2ON_S", "T2OFF_W", "T2OFF_S", "T2OFF_BELKIN", "T2ON_BELKIN");
        Logger.i("PerformanceTesting", output);
        Logger.i("PerformanceTesting","---------------------------------------------------------");
        for (DeviceInstance adevice : mAllowedDevices) {
            Logger.i("PerformanceTesting",adevice.toShortPerformanceString());
        }
        Logger.i("PerformanceTesting","---------------------------------------------------------");
        Logger.i("PerformanceTesting","\n");

    }
}
