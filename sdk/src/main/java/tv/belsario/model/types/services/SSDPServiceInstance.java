// A service found by SSDP (DIAL, Roku ECP, LG webOS, Sony ScalarWebAPI, MediaRenderer, ...): the
// search reply's headers plus what its description XML told.
package tv.belsario.model.types.services;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class SSDPServiceInstance extends ServiceInstance {

    public static final String LOG_TAG = SSDPServiceInstance.class.getSimpleName();

    private static final String NONE = "NONE";

    private static final String KEY_CONTROL_URL = "controlURL";
    private static final String KEY_XML_URL = "xmlURL";
    private static final String KEY_SEARCH_TARGET = "searchTarget";
    private static final String KEY_SERVER = "server";
    private static final String KEY_USN = "usn";
    private static final String KEY_MAC_ADDRESS = "macAddress";
    private static final String KEY_MODEL_DETAILS = "modelDetails";
    private static final String KEY_MODEL_DESCRIPTION = "modelDescription";
    private static final String KEY_DEVICE_SERVICE_TYPE = "deviceServiceType";
    private static final String KEY_SERIAL_NUMBER = "serialNumber";

    /** Base URL the service's commands go to (DIAL Application-URL, ECP root, Sony /sony). */
    public String mControlURL = NONE;
    /** LOCATION of the description XML. */
    public String mXMLURL = NONE;
    /** ST (or NT) of the search reply. */
    public String mSearchTarget = NONE;
    public String mServer = NONE;
    public String mUSN = NONE;
    public String mMACAddress = UNKNOWN;
    public String mModelDetails = UNKNOWN;
    public String mModelDescription = UNKNOWN;
    /** deviceType of the description XML. */
    public String mDeviceServiceType = UNKNOWN;
    public String mSerialNumber = UNKNOWN;

    public SSDPServiceInstance() {
        super();
    }

    public SSDPServiceInstance(SSDPServiceInstance copy) {
        super();
        update(copy);
    }

    /**
     * Builds the service from an SSDP reply: st is its search target, ip the host of location, the
     * LOCATION URL of the description XML. The USN is its unique id ("NONE" headers give
     * location + st instead).
     */
    public SSDPServiceInstance(String st, String ip, String server, String usn, String location) {
        super();
        mSearchTarget = st;
        mServiceType = serviceTypeOf(st);
        mInternalIP = (null == ip) ? UNKNOWN : ip;
        mDeviceMapId = mInternalIP;
        mServer = server;
        mUSN = usn;
        mXMLURL = location;
        mBelsarioUniqueID = NONE.equalsIgnoreCase(usn) ? location + " " + st : usn;
    }

    public void update(SSDPServiceInstance copy) {
        super.update(copy);
        mControlURL = copy.mControlURL;
        mXMLURL = copy.mXMLURL;
        mSearchTarget = copy.mSearchTarget;
        mServer = copy.mServer;
        mUSN = copy.mUSN;
        mMACAddress = copy.mMACAddress;
        mModelDetails = copy.mModelDetails;
        mModelDescription = copy.mModelDescription;
        mDeviceServiceType = copy.mDeviceServiceType;
        mSerialNumber = copy.mSerialNumber;
    }

    /**
     * The "uuid:..." part of the USN: "uuid:1234::urn:dial-multiscreen-org:service:dial:1" gives
     * "uuid:1234". "NONE" when the USN carries no uuid.
     */
    public String getShortUSN() {
        if (null == mUSN || !mUSN.toLowerCase().startsWith("uuid:")) {
            return NONE;
        }
        int end = mUSN.indexOf("::");
        return (end < 0) ? mUSN : mUSN.substring(0, end);
    }

    /**
     * True when a new search reply tells the same as this cached one: same kind, search target,
     * USN, description URL and IP (ignoring case).
     */
    public boolean isSameBasedOnMulticastResponse(SSDPServiceInstance other) {
        return null != other
                && mServiceType == other.mServiceType
                && mSearchTarget.equalsIgnoreCase(other.mSearchTarget)
                && (mUSN.equalsIgnoreCase(other.mUSN) || getShortUSN().equalsIgnoreCase(other.mBelsarioUniqueID))
                && mXMLURL.equalsIgnoreCase(other.mXMLURL)
                && mInternalIP.equalsIgnoreCase(other.mInternalIP);
    }

    @Override
    protected String getComparisonKey() {
        return String.format("%s %s %s %s %s", super.getComparisonKey(), mSearchTarget, mXMLURL,
                mControlURL, mModelDetails);
    }

    /**
     * DIAL and MediaRenderer services are shared by many kinds of TV: they are told apart by the
     * manufacturer (or the config's filters of the device type) and the model details the
     * description gave. Other kinds go by their service type.
     */
    @Override
    public DeviceType inferDeviceType() {
        if (DeviceType.UNKNOWN != mBelsarioDeviceType) {
            return mBelsarioDeviceType;
        }
        if (ServiceType.DIAL == mServiceType) {
            if (isOf(DeviceType.ROKU, "roku")) {
                return DeviceType.ROKU;
            } else if (isOf(DeviceType.FIRETV, "amazon")) {
                return DeviceType.FIRETV;
            } else if (isOf(DeviceType.XBOX_ONE, "microsoft")) {
                return DeviceType.XBOX_ONE;
            } else if (isOf(DeviceType.SONYTV_2014, "sony")) {
                return "Sony Blu-ray Player".equals(mModelDetails) ? DeviceType.SONY_BDP : DeviceType.SONYTV_2014;
            } else if (isOf(DeviceType.SAMSUNGTV_TIZEN, "samsung")) {
                return "Samsung Tizen TV".equals(mModelDetails) ? DeviceType.SAMSUNGTV_TIZEN : DeviceType.SAMSUNGTV_SMART;
            } else if (isOf(DeviceType.VIZIO, "vizio")) {
                return DeviceType.VIZIO;
            } else if (isOf(DeviceType.LG_NETCAST, "lg")) {
                return DeviceType.LG_NETCAST;
            }
            return DeviceType.UNKNOWN;
        }
        if (ServiceType.MEDIA_RENDERER == mServiceType) {
            if (isOf(DeviceType.XBOX_ONE, "microsoft")) {
                return DeviceType.XBOX_ONE;
            } else if (isOf(DeviceType.LG_NETCAST, "lg")) {
                return DeviceType.LG_NETCAST;
            }
            return DeviceType.UNKNOWN;
        }
        return super.inferDeviceType();
    }

    /** Matches the config's filters of the type, by default a manufacturer starting with the name. */
    private boolean isOf(DeviceType deviceType, String manufacturer) {
        HashMap<String, String> defaultFilters = new HashMap<>();
        defaultFilters.put("manufacturer", "(?i)" + manufacturer + ".*");
        return AllowedDeviceFilter.isServiceOfDeviceType(this, deviceType, defaultFilters);
    }

    private static ServiceType serviceTypeOf(String st) {
        for (ServiceType type : ServiceType.values()) {
            if (type.hasSSDPScanner() && type.searchTarget.equalsIgnoreCase(st)) {
                return type;
            }
        }
        return ServiceType.UNKNOWN;
    }

    //-------------------------------------------
    // JSON functions
    //-------------------------------------------

    @Override
    protected JSONObject toJSONObject() {
        JSONObject jo = super.toJSONObject();
        try {
            jo.put(KEY_CONTROL_URL, mControlURL);
            jo.put(KEY_XML_URL, mXMLURL);
            jo.put(KEY_SEARCH_TARGET, mSearchTarget);
            jo.put(KEY_SERVER, mServer);
            jo.put(KEY_USN, mUSN);
            jo.put(KEY_MAC_ADDRESS, mMACAddress);
            jo.put(KEY_MODEL_DETAILS, mModelDetails);
            jo.put(KEY_MODEL_DESCRIPTION, mModelDescription);
            jo.put(KEY_DEVICE_SERVICE_TYPE, mDeviceServiceType);
            jo.put(KEY_SERIAL_NUMBER, mSerialNumber);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Could not convert SSDPServiceInstance to JSON");
        }
        return jo;
    }

    @Override
    protected void fromJSONObject(JSONObject jo) {
        super.fromJSONObject(jo);
        mControlURL = jo.optString(KEY_CONTROL_URL, mControlURL);
        mXMLURL = jo.optString(KEY_XML_URL, mXMLURL);
        mSearchTarget = jo.optString(KEY_SEARCH_TARGET, mSearchTarget);
        mServer = jo.optString(KEY_SERVER, mServer);
        mUSN = jo.optString(KEY_USN, mUSN);
        mMACAddress = jo.optString(KEY_MAC_ADDRESS, mMACAddress);
        mModelDetails = jo.optString(KEY_MODEL_DETAILS, mModelDetails);
        mModelDescription = jo.optString(KEY_MODEL_DESCRIPTION, mModelDescription);
        mDeviceServiceType = jo.optString(KEY_DEVICE_SERVICE_TYPE, mDeviceServiceType);
        mSerialNumber = jo.optString(KEY_SERIAL_NUMBER, mSerialNumber);
    }

    //-------------------------------------------
    // Log strings
    //-------------------------------------------

    @Override
    public String toShortString() {
        return String.format("%s %s", super.toShortString().trim(), mXMLURL) + "\n";
    }

    @Override
    public String toShortInlineString() {
        return String.format("[%s %s %s %s %s %s]", mOnOff.getString(), mServiceType, mFriendlyName,
                mInternalIP, mBelsarioUniqueID, mXMLURL);
    }

    @Override
    public String toLongString() {
        return super.toLongString()
                + "\n[Search Target  ] " + mSearchTarget
                + "\n[USN            ] " + mUSN
                + "\n[XML URL        ] " + mXMLURL
                + "\n[Control URL    ] " + mControlURL
                + "\n[Server         ] " + mServer
                + "\n[Model Details  ] " + mModelDetails
                + "\n[Serial Number  ] " + mSerialNumber
                + "\n[MAC Address    ] " + mMACAddress
                + "\n-----------------";
    }
}
