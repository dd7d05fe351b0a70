/*
 * Represents a SAMSUNG_MSF service identified by its sid and reached through a service URL. The
 * sid serves as both the unique ID and mSID, and the internal IP doubles as the device map id. Sid
 * and URL are added to the comparison key, the JSON form and both text descriptions. Multicast
 * responses are compared case-insensitively, and the TV type is inferred from the model number
 * prefix.
 */
package tv.belsario.model.types.services;

import org.json.JSONObject;

import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class MSFServiceInstance extends ServiceInstance {

    public static final String LOG_TAG = MSFServiceInstance.class.getSimpleName();

    /**
     * JSON keys shared by toJSONObject and fromJSONObject.
     */
    private static final String SID = "sid";
    private static final String SERVICE_URL = "serviceURL";

    public String mSID;
    public String mServiceURL;

    public MSFServiceInstance(String sid, String internalIP, String serviceURL) {

        // The sid fills both mBelsarioUniqueID and mSID, and the IP is reused as mDeviceMapId, so
        // each pair starts out equal.
        mBelsarioUniqueID = sid;
        mServiceType = ServiceType.SAMSUNG_MSF;
        mInternalIP = internalIP;
        mDeviceMapId = mInternalIP;
        mSID = mBelsarioUniqueID;
        mServiceURL = serviceURL;
    }

    public MSFServiceInstance()
    {
        // Placeholder instance with an UNKNOWN sid and URL and a null IP, which toShortString
        // prints as an empty string.
        this(UNKNOWN, null, UNKNOWN);
    }

    public MSFServiceInstance(MSFServiceInstance copy) {
        // Runs the implicit base constructor, then copies all base and MSF fields from copy.
        update(copy);
    }

    public void update(MSFServiceInstance copy) {

        super.update(copy);
        mSID = copy.mSID;
        mServiceURL = copy.mServiceURL;
    }

    @Override
    protected String getComparisonKey() {
        // using superclass's key plus sid + service URL
        String superKey = super.getComparisonKey();
        return String.format("%s %s %s", superKey, mSID, mServiceURL);
    }

    public boolean isSameBasedOnMulticastResponse(MSFServiceInstance other) {
        // Service type, unique ID, service URL and internal IP must all agree, with the strings
        // compared ignoring case. URLs differing only in letter case therefore count as the same.
        if (this.mServiceType == other.mServiceType &&
                this.mBelsarioUniqueID.equalsIgnoreCase(other.mBelsarioUniqueID) &&
                this.mServiceURL.equalsIgnoreCase(other.mServiceURL) &&
                this.mInternalIP.equalsIgnoreCase(other.mInternalIP) )
            return true;

        return false;
    }

    @Override
    public DeviceType inferDeviceType() {

        Logger.v(LOG_TAG, "Modelnumber = " + mModelNumber);

        // Model numbers starting with "14" or "Linux" indicate a Samsung Smart TV, others a Tizen TV
        if (mModelNumber.startsWith("14") || mModelNumber.toLowerCase().startsWith("linux")) {
            return DeviceType.SAMSUNGTV_SMART;

        } else {

            return DeviceType.SAMSUNGTV_TIZEN;

        }

    }

    //-------------------------------------------
    // JSON functions
    //-------------------------------------------

    @Override
    protected JSONObject toJSONObject() {
        JSONObject jo = super.toJSONObject();
        try {

            // Add attributes specific to MSFServiceInstance
            jo.put(SID, mSID);
            jo.put(SERVICE_URL, mServiceURL);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert SSDPInstance to JSON");
        }
        return jo;
    }

    @Override
    protected void fromJSONObject(JSONObject jo) {
        super.fromJSONObject(jo);
        try {
            // getString throws on a missing key. Because mSID is read first, if only serviceURL is
            // missing, mSID is updated and mServiceURL keeps its earlier value.
            mSID = jo.getString(SID);
            mServiceURL = jo.getString(SERVICE_URL);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
        }
    }

    public String getServiceURLWithoutScheme() {
        Logger.d(LOG_TAG, "service URL = " + mServiceURL);

        String urlWithoutScheme = "";
        if (null != mServiceURL) {
            // Remove scheme and trailing slash
            urlWithoutScheme = mServiceURL.replace("http://", "");
            if (urlWithoutScheme.endsWith("/")) {
                urlWithoutScheme = urlWithoutScheme.substring(0, urlWithoutScheme.length() - 1);
            }
            Logger.d(LOG_TAG, "service URL without scheme = " + urlWithoutScheme);
        }
        return urlWithoutScheme;
    }

    @Override
    public String toShortString() {

        // Each column is cut to its width before padding, so a 30-character friendly name shows
        // only its first 20 characters. A null IP or map id prints empty, and the service URL is
        // printed in full.
        String output = String.format(
                "%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-15s %-15s\n",
                mOnOff.getString(),
                mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
                mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
                mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
                mModelName.substring(0, Math.min(mModelName.length(), 20)),
                mModelNumber.substring(0, Math.min(mModelNumber.length(), 15)),
                mInternalIP == null ? "" : mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
                mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
                mDeviceMapId == null ? "" : mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
                mBelsarioUniqueID.substring(0, Math.min(mBelsarioUniqueID.length(), 15)),
                mServiceURL
        );

        return output;
    }

    @Override
    public String toLongString() {

        String basicInfo = super.toLongString();
        StringBuilder builder = new StringBuilder();
        // Appends the sid, IP and URL to the base description.
        builder.append(basicInfo)
                .append("\n[SID            ] ")
                .append(mSID)
                .append("\n[IP             ] ")
                .append(mInternalIP)
                .append("\n[URL            ] ")
                .append(mServiceURL)
                .append("\n")
                .append("-----------------");

        return builder.toString();
    }
}
