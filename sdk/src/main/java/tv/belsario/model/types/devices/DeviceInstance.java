// A screen device found on the network (or the phone itself): its identity, the services it was
// found through, its kind, on/off state and the controller that drives it.
package tv.belsario.model.types.devices;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.factory.RealControllerFactory;
import tv.belsario.model.controllers.devices.factory.TestControllerFactory;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Logger;

public class DeviceInstance implements Comparable<DeviceInstance> {

    private static final String LOG_TAG = DeviceInstance.class.getSimpleName();

    private static final String UNKNOWN = ServiceInstance.UNKNOWN;
    private static final String LOCAL_DEVICE_ID = "LOCAL_DEVICE";

    /** Why a device is or is not offered to the user (reported to the metrics by name). */
    public enum AllowStatus {
        ALLOWED,
        /** Its kind is allowed, but the config's filters of that kind reject it. */
        FILTERED,
        /** The config does not allow its kind. */
        NOT_ALLOWED,
        UNKNOWN_DEVICE_TYPE,
        /** No config has been fetched. */
        NO_CONFIG
    }

    private static DeviceInstance sLocalDevice;

    public DeviceController mDeviceController;

    public DeviceType mBelsarioDeviceType = DeviceType.UNKNOWN;
    public String mBelsarioUniqueDeviceID = UNKNOWN;
    /** The device's services by kind; a device has at most one service of each kind. */
    public ConcurrentHashMap<ServiceType, ServiceInstance> mServices = new ConcurrentHashMap<>();

    public String mFriendlyName = UNKNOWN;
    public String mManufacturer = UNKNOWN;
    public String mModelName = UNKNOWN;
    public String mModelNumber = UNKNOWN;
    public String mSerialNumber;
    public String mDeviceVersion;
    public String mInternalIP = UNKNOWN;
    /** Key in the device cache: the IP while the device is not off, else mStorageDeviceMapId. */
    public String mDeviceMapId = UNKNOWN;
    /** Stable key of the device ("SMI_" + the unique id of its first service). */
    public String mStorageDeviceMapId = UNKNOWN;

    // Details some devices report (null when unknown)
    public String mIdfa;
    public String mWifiSSID;
    public String mWifiBSSID;
    public String mWifiMac;
    public String mEthMac;
    public String mMacAddress;

    /** Number of DEVICE_DISCOVERED events sent for this device. */
    public int mDeviceDiscoveredEventCount;
    /** Number of times the device turned on. */
    public int mPowerOnCount;
    /** Set by isAllowedByConfig: the kind is allowed but the config's filters reject the device. */
    public boolean isFiltered;

    private boolean mIsOn;
    private long mLastOnTime;
    private long mLastOffTime;

    public DeviceInstance() {
    }

    /**
     * A copy sharing the other device's services and controller (a new map of the same objects).
     */
    public DeviceInstance(DeviceInstance other) {
        mDeviceController = other.mDeviceController;
        mBelsarioDeviceType = other.mBelsarioDeviceType;
        mBelsarioUniqueDeviceID = other.mBelsarioUniqueDeviceID;
        mServices = new ConcurrentHashMap<>(other.mServices);
        mFriendlyName = other.mFriendlyName;
        mManufacturer = other.mManufacturer;
        mModelName = other.mModelName;
        mModelNumber = other.mModelNumber;
        mSerialNumber = other.mSerialNumber;
        mDeviceVersion = other.mDeviceVersion;
        mInternalIP = other.mInternalIP;
        mDeviceMapId = other.mDeviceMapId;
        mStorageDeviceMapId = other.mStorageDeviceMapId;
        mIdfa = other.mIdfa;
        mWifiSSID = other.mWifiSSID;
        mWifiBSSID = other.mWifiBSSID;
        mWifiMac = other.mWifiMac;
        mEthMac = other.mEthMac;
        mMacAddress = other.mMacAddress;
        mDeviceDiscoveredEventCount = other.mDeviceDiscoveredEventCount;
        mPowerOnCount = other.mPowerOnCount;
        isFiltered = other.isFiltered;
        mIsOn = other.mIsOn;
        mLastOnTime = other.mLastOnTime;
        mLastOffTime = other.mLastOffTime;
    }

    /**
     * The phone itself, the target of "play on this device". Always the same object, always on.
     */
    public static synchronized DeviceInstance getLocalDevice() {
        if (null == sLocalDevice) {
            DeviceInstance device = new DeviceInstance();
            device.mBelsarioDeviceType = DeviceType.ANDROID;
            device.mBelsarioUniqueDeviceID = LOCAL_DEVICE_ID;
            device.mDeviceMapId = LOCAL_DEVICE_ID;
            device.mStorageDeviceMapId = LOCAL_DEVICE_ID;
            device.mFriendlyName = (null != Build.MODEL) ? Build.MODEL : "Android";
            device.mManufacturer = (null != Build.MANUFACTURER) ? Build.MANUFACTURER : UNKNOWN;
            device.mModelName = device.mFriendlyName;
            device.setOn();
            sLocalDevice = device;
        }
        return sLocalDevice;
    }

    //-------------------------------------------
    // Kind
    //-------------------------------------------

    public DeviceType getDeviceType() {
        return mBelsarioDeviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        mBelsarioDeviceType = deviceType;
    }

    /**
     * Takes the kind told by the first of its services (in ServiceType order) that tells one. A
     * device whose services tell nothing keeps its kind. A controller made for another kind is
     * dropped.
     */
    public void inferDeviceType() {
        DeviceType inferred = DeviceType.UNKNOWN;
        for (ServiceType serviceType : ServiceType.values()) {
            ServiceInstance service = mServices.get(serviceType);
            if (null == service) {
                continue;
            }
            DeviceType type = service.inferDeviceType();
            if (DeviceType.UNKNOWN != type && DeviceType.BAD_DEVICE != type) {
                inferred = type;
                break;
            }
        }

        if (DeviceType.UNKNOWN != inferred && inferred != mBelsarioDeviceType) {
            Logger.v(LOG_TAG, "Device type of " + mFriendlyName + " is " + inferred + " (was " + mBelsarioDeviceType + ")");
            if (null != mDeviceController) {
                removeController();
            }
            mBelsarioDeviceType = inferred;
        }
    }

    //-------------------------------------------
    // Services
    //-------------------------------------------

    public boolean anyServiceIsOnOrVerifying() {
        for (ServiceInstance service : mServices.values()) {
            if (service.isOn() || service.isVerifying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every service its kind requires has been found (a kind requiring none has not).
     */
    public boolean hasRequiredServices() {
        ServiceType[] required = mBelsarioDeviceType.getRequiredServices();
        if (0 == required.length) {
            return false;
        }
        for (ServiceType serviceType : required) {
            if (!mServices.containsKey(serviceType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every required service is on, or not known to be off yet.
     */
    public boolean requiredServicesAreValid() {
        if (!hasRequiredServices()) {
            return false;
        }
        for (ServiceType serviceType : mBelsarioDeviceType.getRequiredServices()) {
            ServiceInstance service = mServices.get(serviceType);
            if (null == service || !(service.isOn() || service.isVerifying())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the details still unknown from any service (in ServiceType order), before the kind is
     * known.
     */
    public void guessDeviceInfo() {
        List<ServiceInstance> services = new ArrayList<>();
        for (ServiceType serviceType : ServiceType.values()) {
            ServiceInstance service = mServices.get(serviceType);
            if (null != service) {
                services.add(service);
            }
        }
        takeInfo(services, false);
    }

    /**
     * Takes the details from the services the kind requires, then from the others for what they
     * do not know; the unique id is the one of the first required service.
     */
    public void inferDeviceInfo() {
        List<ServiceInstance> services = new ArrayList<>();
        for (ServiceType serviceType : mBelsarioDeviceType.getRequiredServices()) {
            ServiceInstance service = mServices.get(serviceType);
            if (null != service) {
                services.add(service);
            }
        }
        for (ServiceType serviceType : ServiceType.values()) {
            ServiceInstance service = mServices.get(serviceType);
            if (null != service && !services.contains(service)) {
                services.add(service);
            }
        }
        takeInfo(services, true);
    }

    private void takeInfo(List<ServiceInstance> services, boolean overwrite) {
        if (services.isEmpty()) {
            return;
        }
        ServiceInstance first = services.get(0);
        if (overwrite || UNKNOWN.equals(mBelsarioUniqueDeviceID)) {
            mBelsarioUniqueDeviceID = first.mBelsarioUniqueID;
        }
        if (overwrite || UNKNOWN.equals(mInternalIP)) {
            mInternalIP = first.mInternalIP;
        }
        mFriendlyName = pick(overwrite, mFriendlyName, services, Field.FRIENDLY_NAME);
        mManufacturer = pick(overwrite, mManufacturer, services, Field.MANUFACTURER);
        mModelName = pick(overwrite, mModelName, services, Field.MODEL_NAME);
        mModelNumber = pick(overwrite, mModelNumber, services, Field.MODEL_NUMBER);
        mDeviceVersion = pick(overwrite, mDeviceVersion, services, Field.DEVICE_VERSION);
        mSerialNumber = pick(overwrite, mSerialNumber, services, Field.SERIAL_NUMBER);
        mMacAddress = pick(overwrite, mMacAddress, services, Field.MAC_ADDRESS);
    }

    private enum Field { FRIENDLY_NAME, MANUFACTURER, MODEL_NAME, MODEL_NUMBER, DEVICE_VERSION, SERIAL_NUMBER, MAC_ADDRESS }

    private static String pick(boolean overwrite, String current, List<ServiceInstance> services, Field field) {
        if (!overwrite && isKnown(current)) {
            return current;
        }
        for (ServiceInstance service : services) {
            String value = valueOf(service, field);
            if (isKnown(value)) {
                return value;
            }
        }
        return current;
    }

    private static String valueOf(ServiceInstance service, Field field) {
        switch (field) {
            case FRIENDLY_NAME:
                return service.mFriendlyName;
            case MANUFACTURER:
                return service.mManufacturer;
            case MODEL_NAME:
                return service.mModelName;
            case MODEL_NUMBER:
                return service.mModelNumber;
            case DEVICE_VERSION:
                return service.mDeviceVersion;
            case SERIAL_NUMBER:
                return (service instanceof SSDPServiceInstance) ? ((SSDPServiceInstance) service).mSerialNumber : null;
            default:
                return (service instanceof SSDPServiceInstance) ? ((SSDPServiceInstance) service).mMACAddress : null;
        }
    }

    private static boolean isKnown(String value) {
        return null != value && !value.isEmpty() && !UNKNOWN.equalsIgnoreCase(value);
    }

    //-------------------------------------------
    // On/off state
    //-------------------------------------------

    public boolean isOn() {
        return mIsOn;
    }

    public boolean isOff() {
        return !mIsOn;
    }

    public void setOn() {
        if (!mIsOn) {
            mPowerOnCount++;
            mLastOnTime = System.currentTimeMillis();
        }
        mIsOn = true;
    }

    public void setOff() {
        if (mIsOn) {
            mLastOffTime = System.currentTimeMillis();
        }
        mIsOn = false;
    }

    //-------------------------------------------
    // Ids
    //-------------------------------------------

    /** The IP without the suffix Cast devices carry, e.g. "10.0.0.5-CHROMECAST" gives "10.0.0.5". */
    public String getRealIP() {
        String suffix = "-CHROMECAST";
        if (null != mInternalIP && mInternalIP.endsWith(suffix)) {
            return mInternalIP.substring(0, mInternalIP.length() - suffix.length());
        }
        return mInternalIP;
    }

    public void setIPAsDeviceMapID() {
        mDeviceMapId = mInternalIP;
    }

    //-------------------------------------------
    // Controller
    //-------------------------------------------

    /**
     * Makes the controller (test devices get a TestAppController) unless there is one already.
     * False when none could be made, e.g. the kind is not allowed or has no config.
     */
    public boolean setController() {
        if (null != mDeviceController) {
            return true;
        }

        if (isTestDevice()) {
            mDeviceController = TestControllerFactory.create(this);
        } else {
            mDeviceController = RealControllerFactory.create(this);
        }

        if (null == mDeviceController) {
            Logger.w(LOG_TAG, "No controller for " + mFriendlyName + " of type " + mBelsarioDeviceType);
        }
        return null != mDeviceController;
    }

    /**
     * A simulated device: one of the test kinds, or found through a test service (one whose
     * discovery already set the device type it belongs to).
     */
    private boolean isTestDevice() {
        if (mBelsarioDeviceType.name().startsWith("TEST_DEVICE")) {
            return true;
        }
        for (ServiceInstance service : mServices.values()) {
            if (ServiceType.TEST == service.mServiceType || DeviceType.UNKNOWN != service.mBelsarioDeviceType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases and drops the controller; setController makes a new one. A connection the old one
     * made keeps reporting to its own callback until it ends.
     */
    public void removeController() {
        if (null != mDeviceController) {
            mDeviceController.release();
        }
        mDeviceController = null;
    }

    //-------------------------------------------
    // Config
    //-------------------------------------------

    public AllowStatus getAllowStatus() {
        if (DeviceType.UNKNOWN == mBelsarioDeviceType || DeviceType.BAD_DEVICE == mBelsarioDeviceType) {
            return AllowStatus.UNKNOWN_DEVICE_TYPE;
        }

        Set<String> allowedDevices;
        try {
            allowedDevices = ConfigManager.getInstance().getAllowedDeviceSet();
        } catch (ConfigDBException e) {
            return AllowStatus.NO_CONFIG;
        }

        boolean isAllowedType = (null != allowedDevices && allowedDevices.contains(mBelsarioDeviceType.mConfigName))
                || (isTestDevice() && ConfigManager.getInstance().isInTestMode());
        if (!isAllowedType) {
            return AllowStatus.NOT_ALLOWED;
        }

        ScreenDeviceConfig config = getScreenDeviceConfig();
        if (null != config && !AllowedDeviceFilter.isAllowed(config.mFilters, this)) {
            return AllowStatus.FILTERED;
        }
        return AllowStatus.ALLOWED;
    }

    /**
     * The config allows the device's kind and its filters let the device through.
     */
    public boolean isAllowedByConfig() {
        AllowStatus allowStatus = getAllowStatus();
        isFiltered = (AllowStatus.FILTERED == allowStatus);
        return AllowStatus.ALLOWED == allowStatus;
    }

    /** True for the virtual devices of a smart-handoff campaign. */
    public boolean isHandoffDevice() {
        return false;
    }

    /** The config of the device's kind; one with nothing enabled when the config has none. */
    @NonNull
    public ScreenDeviceConfig getScreenDeviceConfig() {
        ScreenDeviceConfig config = mBelsarioDeviceType.getDeviceConfig();
        return null != config ? config : new ScreenDeviceConfig(mBelsarioDeviceType.mConfigName, new JSONObject());
    }

    /** The config the device's controller works with. */
    public ScreenDeviceConfig getActiveScreenDeviceConfig() {
        return getScreenDeviceConfig();
    }

    /** Keys of a sync channel of the device's own; null when it uses the app's channel. */
    @Nullable
    public ChannelConfig getChannelConfig() {
        return null;
    }

    //-------------------------------------------
    // Object
    //-------------------------------------------

    /**
     * Devices of the same class with the same unique id are equal; devices whose id is not known
     * yet are equal only to themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        DeviceInstance other = (DeviceInstance) o;
        return isKnown(mBelsarioUniqueDeviceID) && mBelsarioUniqueDeviceID.equals(other.mBelsarioUniqueDeviceID);
    }

    @Override
    public int hashCode() {
        return isKnown(mBelsarioUniqueDeviceID) ? mBelsarioUniqueDeviceID.hashCode() : System.identityHashCode(this);
    }

    /** By friendly name (ignoring case), then by unique id. */
    @Override
    public int compareTo(@NonNull DeviceInstance other) {
        int result = String.valueOf(mFriendlyName).compareToIgnoreCase(String.valueOf(other.mFriendlyName));
        if (0 == result) {
            result = String.valueOf(mBelsarioUniqueDeviceID).compareTo(String.valueOf(other.mBelsarioUniqueDeviceID));
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("DeviceInstance(%s, %s, %s, %s)", mFriendlyName, mBelsarioDeviceType,
                mInternalIP, mBelsarioUniqueDeviceID);
    }

    /** One row of the device cache's device table. */
    public String toShortString() {
        return String.format("%-3s %-20s %-12s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                mIsOn ? "ON" : "OFF",
                cut(mFriendlyName, 20),
                cut(mBelsarioDeviceType.toString(), 12),
                cut(mManufacturer, 20),
                cut(mModelName, 20),
                cut(mModelNumber, 15),
                cut(mInternalIP, 15),
                cut(mStorageDeviceMapId, 15),
                cut(mDeviceMapId, 15),
                mBelsarioUniqueDeviceID);
    }

    public String toLongString() {
        StringBuilder builder = new StringBuilder();
        builder.append("=================")
                .append("\n[Friendly Name  ] ").append(mFriendlyName)
                .append("\n[Device Type    ] ").append(mBelsarioDeviceType)
                .append("\n[State          ] ").append(mIsOn ? "ON" : "OFF")
                .append("\n[Unique ID      ] ").append(mBelsarioUniqueDeviceID)
                .append("\n[Manufacturer   ] ").append(mManufacturer)
                .append("\n[Model Name     ] ").append(mModelName)
                .append("\n[Model Number   ] ").append(mModelNumber)
                .append("\n[Internal IP    ] ").append(mInternalIP)
                .append("\n[Device Map ID  ] ").append(mDeviceMapId)
                .append("\n[Storage Map ID ] ").append(mStorageDeviceMapId)
                .append("\n[Controller     ] ").append(mDeviceController)
                .append("\n[Services       ] ").append(mServices.size());
        for (ServiceInstance service : mServices.values()) {
            builder.append("\n").append(service.toLongString());
        }
        builder.append("\n=================");
        return builder.toString();
    }

    /**
     * One row of the performance table: state, name, seconds since the device last turned on and
     * off ("-" when it never did), and its number of power-ons.
     */
    public String toShortPerformanceString() {
        long now = System.currentTimeMillis();
        return String.format("%-3s %-20s %-8s %-8s %-8s\n",
                mIsOn ? "ON" : "OFF",
                cut(mFriendlyName, 20),
                (0 == mLastOnTime) ? "-" : String.valueOf((now - mLastOnTime) / 1000),
                (0 == mLastOffTime) ? "-" : String.valueOf((now - mLastOffTime) / 1000),
                mPowerOnCount);
    }

    private static String cut(String s, int max) {
        if (null == s) {
            return "null";
        }
        return s.substring(0, Math.min(s.length(), max));
    }
}
