// One network service (DIAL, ECP, mDNS, Cast, MSF, ...) found on a screen device, with its on/off
// state and the device it belongs to. Subclasses add what their discovery protocol knows.
package tv.belsario.model.types.services;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * Holds one service's identity, its on/off state and what discovery learned of its device.
 * Subclasses override update, getComparisonKey, inferDeviceType, the JSON pair and the log
 * strings, and the base methods reach those overrides: isSameAs goes through getComparisonKey,
 * toJSON and fromJSON through toJSONObject and fromJSONObject, and toString through
 * toShortInlineString.
 */
public class ServiceInstance {

    public static final String LOG_TAG = ServiceInstance.class.getSimpleName();

    /**
     * Default of every string field here, also used by subclasses for fields that discovery may
     * leave unset.
     */
    public static final String UNKNOWN = "UNKNOWN";

    /** Suffix that Cast services add to their IP to keep a device of their own. */
    private static final String CHROMECAST_IP_SUFFIX = "-CHROMECAST";

    /**
     * These are the keys of the stored JSON; renaming one means JSON written under the old name no
     * longer fills that field, which then keeps its current value.
     */
    private static final String KEY_SERVICE_TYPE = "serviceType";
    private static final String KEY_UNIQUE_ID = "belsarioUniqueID";
    private static final String KEY_DEVICE_TYPE = "belsarioDeviceType";
    private static final String KEY_DEVICE_MAP_ID = "deviceMapId";
    private static final String KEY_STORAGE_DEVICE_MAP_ID = "storageDeviceMapId";
    private static final String KEY_INTERNAL_IP = "internalIP";
    private static final String KEY_ON_OFF = "onOff";
    private static final String KEY_FRIENDLY_NAME = "friendlyName";
    private static final String KEY_MANUFACTURER = "manufacturer";
    private static final String KEY_MODEL_NAME = "modelName";
    private static final String KEY_MODEL_NUMBER = "modelNumber";
    private static final String KEY_DEVICE_ID = "deviceID";
    private static final String KEY_DEVICE_VERSION = "deviceVersion";
    private static final String KEY_IS_ON_LOCAL_NETWORK = "isOnLocalNetwork";
    private static final String KEY_HAS_IPV6 = "hasIPv6";
    private static final String KEY_LAST_ACTIVE_TIME = "lastActiveTime";

    public ServiceType mServiceType = ServiceType.UNKNOWN;
    /** Key of the service in the device cache. */
    public String mBelsarioUniqueID = UNKNOWN;
    /** Device type the discovery already knows (test services); UNKNOWN lets it be inferred. */
    public DeviceType mBelsarioDeviceType = DeviceType.UNKNOWN;
    /** Key of the device in the device cache: the IP while on, the storage id while off. */
    public String mDeviceMapId = UNKNOWN;
    /**
     * Copied into mDeviceMapId by setStorageIDAsDeviceMapID.
     */
    public String mStorageDeviceMapId = UNKNOWN;
    public String mInternalIP = UNKNOWN;
    /**
     * Starts OFF, so a new service counts as off until setOn is called.
     */
    public Status mOnOff = Status.OFF;

    public String mFriendlyName = UNKNOWN;
    public String mManufacturer = UNKNOWN;
    public String mModelName = UNKNOWN;
    public String mModelNumber = UNKNOWN;
    public String mDeviceID = UNKNOWN;
    public String mDeviceVersion = UNKNOWN;
    /**
     * A new service is taken to be on the local network and without IPv6 until set otherwise.
     */
    public Boolean mIsOnLocalNetwork = Boolean.TRUE;
    public Boolean mHasIPv6 = Boolean.FALSE;

    /** The device the cache attached this service to. */
    public DeviceInstance mDeviceInstance;

    /**
     * Times are epoch milliseconds from System.currentTimeMillis. mLastVerificationTime starts at
     * 0, so before the first updateLastVerificationTime, timeSinceLastVerification returns the
     * whole current epoch time, larger than any real interval.
     */
    private long mLastActiveTime;
    private boolean mIsVerificationInProgress;
    private long mLastVerificationTime;

    public ServiceInstance() {
        // Stamping creation as the last activity makes timeSinceLastActivity start near 0 instead
        // of counting from the epoch.
        mLastActiveTime = System.currentTimeMillis();
    }

    /**
     * Takes every field of the other service except the device it is attached to.
     */
    public void update(ServiceInstance other) {
        // The timestamps and the verification flag are copied too, so this service takes over the
        // other's timing and any fetch it had marked in flight.
        mServiceType = other.mServiceType;
        mBelsarioUniqueID = other.mBelsarioUniqueID;
        mBelsarioDeviceType = other.mBelsarioDeviceType;
        mDeviceMapId = other.mDeviceMapId;
        mStorageDeviceMapId = other.mStorageDeviceMapId;
        mInternalIP = other.mInternalIP;
        mOnOff = other.mOnOff;
        mFriendlyName = other.mFriendlyName;
        mManufacturer = other.mManufacturer;
        mModelName = other.mModelName;
        mModelNumber = other.mModelNumber;
        mDeviceID = other.mDeviceID;
        mDeviceVersion = other.mDeviceVersion;
        mIsOnLocalNetwork = other.mIsOnLocalNetwork;
        mHasIPv6 = other.mHasIPv6;
        mLastActiveTime = other.mLastActiveTime;
        mIsVerificationInProgress = other.mIsVerificationInProgress;
        mLastVerificationTime = other.mLastVerificationTime;
    }

    //-------------------------------------------
    // On/off state
    //-------------------------------------------

    public boolean isOn() {
        // Each state test is an exact enum match, so a VERIFYING or INVALID service is neither on
        // nor off: isOn and isOff both return false for it.
        return Status.ON == mOnOff;
    }

    public boolean isOff() {
        return Status.OFF == mOnOff;
    }

    public boolean isVerifying() {
        return Status.VERIFYING == mOnOff;
    }

    public void setOn() {
        mOnOff = Status.ON;
    }

    public void setOff() {
        mOnOff = Status.OFF;
    }

    public void setInvalid() {
        mOnOff = Status.INVALID;
    }

    /** Not known to be off yet: it was on and a sibling service of its device went away. */
    public void setVerifying() {
        mOnOff = Status.VERIFYING;
    }

    //-------------------------------------------
    // Verification requests (a description fetch in flight)
    //-------------------------------------------

    public boolean isVerificationInProgress() {
        // A plain flag with no timeout here: it stays set until resetVerificationInProgress is
        // called.
        return mIsVerificationInProgress;
    }

    public void setVerificationInProgress() {
        mIsVerificationInProgress = true;
    }

    public void resetVerificationInProgress() {
        mIsVerificationInProgress = false;
    }

    public void updateLastVerificationTime() {
        mLastVerificationTime = System.currentTimeMillis();
    }

    public long timeSinceLastVerification() {
        return System.currentTimeMillis() - mLastVerificationTime;
    }

    public void updateLastActiveTime() {
        mLastActiveTime = System.currentTimeMillis();
    }

    public long timeSinceLastActivity() {
        // Milliseconds since creation, the last updateLastActiveTime, or the time copied by update
        // or restored from JSON.
        return System.currentTimeMillis() - mLastActiveTime;
    }

    //-------------------------------------------
    // Ids
    //-------------------------------------------

    /** The IP without the suffix Cast services add, e.g. "10.0.0.5-CHROMECAST" gives "10.0.0.5". */
    public String getRealIP() {
        if (null != mInternalIP && mInternalIP.endsWith(CHROMECAST_IP_SUFFIX)) {
            return mInternalIP.substring(0, mInternalIP.length() - CHROMECAST_IP_SUFFIX.length());
        }
        return mInternalIP;
    }

    public void setIPAsDeviceMapID() {
        // Copies the current value once: set mInternalIP first, and call again if the IP changes,
        // because mDeviceMapId does not follow it.
        mDeviceMapId = mInternalIP;
    }

    public void setStorageIDAsDeviceMapID() {
        // Same one-time copy; if no storage id was set, the map id becomes "UNKNOWN".
        mDeviceMapId = mStorageDeviceMapId;
    }

    /**
     * Same kind, id, address and description; the on/off state is not compared.
     */
    public boolean isSameAs(ServiceInstance other) {
        // getComparisonKey is virtual, so two SSDP services are also compared by search target,
        // description URL, control URL and model details.
        return null != other && getComparisonKey().equals(other.getComparisonKey());
    }

    protected String getComparisonKey() {
        // Fields are joined by single spaces and a null prints as "null". State, device type, map
        // ids, flags and times are left out, so a service that only changed state or map id still
        // counts as the same.
        return String.format("%s %s %s %s %s %s %s %s %s", mServiceType, mBelsarioUniqueID,
                mInternalIP, mFriendlyName, mManufacturer, mModelName, mModelNumber, mDeviceID,
                mDeviceVersion);
    }

    /**
     * The device type this service tells of: the one the discovery set, else the one its kind
     * stands for; UNKNOWN when the kind is shared by many device types (DIAL, MediaRenderer).
     */
    public DeviceType inferDeviceType() {
        // A type set by discovery or read from JSON wins over the kind.
        if (DeviceType.UNKNOWN != mBelsarioDeviceType) {
            return mBelsarioDeviceType;
        }
        switch (mServiceType) {
            case TEST:
                return DeviceType.TEST_DEVICE;
            case ECP:
                return DeviceType.ROKU;
            case LG_WEBOS:
                return DeviceType.LG_WEBOS;
            case SONY_SCALAR_WEB_API:
                return DeviceType.SONYTV_2014;
            case SAMSUNG_MSF:
                return DeviceType.SAMSUNGTV_TIZEN;
            case VIZIOCAST:
                return DeviceType.VIZIO_SMARTCAST;
            case GOOGLECAST:
                return DeviceType.CHROMECAST;
            case WAN_DEVICE:
                return DeviceType.WAN_DEVICE;
            case WIFI_DEVICE:
                return DeviceType.WIFI_DEVICE;
            // UNKNOWN itself lands here along with DIAL and MEDIA_RENDERER; SSDPServiceInstance
            // overrides this method to tell DIAL and MediaRenderer devices apart.
            default:
                return DeviceType.UNKNOWN;
        }
    }

    //-------------------------------------------
    // JSON functions
    //-------------------------------------------

    public String toJSON() {
        // Goes through the overridable toJSONObject, so a subclass's fields are written too.
        return toJSONObject().toString();
    }

    /**
     * Reads a service written by toJSON; keys that are missing keep their current value.
     */
    public void fromJSON(String json) {
        try {
            // fromJSONObject catches its own errors and reads with opt methods, so only the parse
            // can throw here; on bad JSON every field keeps its value and a warning is logged.
            fromJSONObject(new JSONObject(json));
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Could not parse service JSON: " + e.getLocalizedMessage());
        }
    }

    protected JSONObject toJSONObject() {
        // Enums are written by name() so fromJSONObject can read them back with valueOf; the flags
        // go as JSON booleans and the time as a number. If a put fails, the keys after it are
        // skipped and the partial object is still returned.
        JSONObject jo = new JSONObject();
        try {
            jo.put(KEY_SERVICE_TYPE, mServiceType.name());
            jo.put(KEY_UNIQUE_ID, mBelsarioUniqueID);
            jo.put(KEY_DEVICE_TYPE, mBelsarioDeviceType.name());
            jo.put(KEY_DEVICE_MAP_ID, mDeviceMapId);
            jo.put(KEY_STORAGE_DEVICE_MAP_ID, mStorageDeviceMapId);
            jo.put(KEY_INTERNAL_IP, mInternalIP);
            jo.put(KEY_ON_OFF, mOnOff.name());
            jo.put(KEY_FRIENDLY_NAME, mFriendlyName);
            jo.put(KEY_MANUFACTURER, mManufacturer);
            jo.put(KEY_MODEL_NAME, mModelName);
            jo.put(KEY_MODEL_NUMBER, mModelNumber);
            jo.put(KEY_DEVICE_ID, mDeviceID);
            jo.put(KEY_DEVICE_VERSION, mDeviceVersion);
            jo.put(KEY_IS_ON_LOCAL_NETWORK, mIsOnLocalNetwork);
            jo.put(KEY_HAS_IPV6, mHasIPv6);
            jo.put(KEY_LAST_ACTIVE_TIME, mLastActiveTime);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Could not convert service to JSON");
        }
        return jo;
    }

    protected void fromJSONObject(JSONObject jo) {
        try {
            // The three enum reads share one try, so an unknown name stops the rest:
            // {"serviceType":"FOO","onOff":"ON"} throws on FOO and leaves mBelsarioDeviceType and
            // mOnOff unchanged. The current name is the optString default, so a missing key keeps
            // the current value.
            mServiceType = ServiceType.valueOf(jo.optString(KEY_SERVICE_TYPE, mServiceType.name()));
            mBelsarioDeviceType = DeviceType.valueOf(jo.optString(KEY_DEVICE_TYPE, mBelsarioDeviceType.name()));
            mOnOff = Status.valueOf(jo.optString(KEY_ON_OFF, mOnOff.name()));
        } catch (IllegalArgumentException e) {
            Logger.w(LOG_TAG, "Unknown type or state in service JSON: " + e.getLocalizedMessage());
        }
        // The string fields are read after the try, whatever happened to the enums.
        mBelsarioUniqueID = jo.optString(KEY_UNIQUE_ID, mBelsarioUniqueID);
        mDeviceMapId = jo.optString(KEY_DEVICE_MAP_ID, mDeviceMapId);
        mStorageDeviceMapId = jo.optString(KEY_STORAGE_DEVICE_MAP_ID, mStorageDeviceMapId);
        mInternalIP = jo.optString(KEY_INTERNAL_IP, mInternalIP);
        mFriendlyName = jo.optString(KEY_FRIENDLY_NAME, mFriendlyName);
        mManufacturer = jo.optString(KEY_MANUFACTURER, mManufacturer);
        mModelName = jo.optString(KEY_MODEL_NAME, mModelName);
        mModelNumber = jo.optString(KEY_MODEL_NUMBER, mModelNumber);
        mDeviceID = jo.optString(KEY_DEVICE_ID, mDeviceID);
        mDeviceVersion = jo.optString(KEY_DEVICE_VERSION, mDeviceVersion);
        mIsOnLocalNetwork = jo.optBoolean(KEY_IS_ON_LOCAL_NETWORK, mIsOnLocalNetwork);
        mHasIPv6 = jo.optBoolean(KEY_HAS_IPV6, mHasIPv6);
        // Restoring the stored time makes timeSinceLastActivity count from when the service was
        // last active before storing, not from when it was read back.
        mLastActiveTime = jo.optLong(KEY_LAST_ACTIVE_TIME, mLastActiveTime);
    }

    //-------------------------------------------
    // Log strings
    //-------------------------------------------

    /** One row of the device cache's service table. */
    public String toShortString() {
        // Each column is cut to the width it is padded to, so rows line up; e.g. a 26-character
        // friendly name keeps its first 20 characters. The unique id is last and uncut, and the
        // row ends in a newline.
        return String.format("%-3s %-20s %-12s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                mOnOff.getString(),
                cut(mFriendlyName, 20),
                cut(mServiceType.toString(), 12),
                cut(mManufacturer, 20),
                cut(mModelName, 20),
                cut(mModelNumber, 15),
                cut(mInternalIP, 15),
                cut(mStorageDeviceMapId, 15),
                cut(mDeviceMapId, 15),
                mBelsarioUniqueID);
    }

    /** The same row led by an index column, as the storage log prints it. */
    public String toShortString(String index) {
        // The index is padded to five characters, so indexes up to that length keep the columns
        // aligned.
        return String.format("%-5s %s", index, toShortString());
    }

    public String toShortInlineString() {
        // Unpadded and bracketed, for one-line log messages.
        return String.format("[%s %s %s %s %s]", mOnOff.getString(), mServiceType, mFriendlyName,
                mInternalIP, mBelsarioUniqueID);
    }

    public String toLongString() {
        // Starts with a dashed rule; SSDPServiceInstance appends its own lines and a closing rule
        // to this text.
        return "-----------------"
                + "\n[Service Type   ] " + mServiceType
                + "\n[State          ] " + mOnOff
                + "\n[Unique ID      ] " + mBelsarioUniqueID
                + "\n[Device Type    ] " + mBelsarioDeviceType
                + "\n[Friendly Name  ] " + mFriendlyName
                + "\n[Manufacturer   ] " + mManufacturer
                + "\n[Model Name     ] " + mModelName
                + "\n[Model Number   ] " + mModelNumber
                + "\n[Device ID      ] " + mDeviceID
                + "\n[Device Version ] " + mDeviceVersion
                + "\n[Internal IP    ] " + mInternalIP
                + "\n[Device Map ID  ] " + mDeviceMapId
                + "\n[Storage Map ID ] " + mStorageDeviceMapId;
    }

    @NonNull
    @Override
    public String toString() {
        // Goes through the overridable inline form, so a subclass shows its own fields, such as
        // the description URL of an SSDP service.
        return toShortInlineString();
    }

    private static String cut(String s, int max) {
        // Without this check substring would throw on a null field. Strings no longer than max
        // come back whole: cut("TV", 12) is "TV", while cut("Living Room", 4) is "Livi".
        if (null == s) {
            return "null";
        }
        return s.substring(0, Math.min(s.length(), max));
    }
}
