// Stand-in for Google Play services Cast's com.google.android.gms.cast.CastDevice: a Cast device
// as described in a MediaRouter route's extras. getFromBundle reads the Bundle stored under
// "com.google.android.gms.cast.EXTRA_CAST_DEVICE" with the String keys "deviceId", "friendlyName",
// "modelName", "deviceVersion", "hostAddress" (a numeric IP) and the int key "servicePort".
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class CastDevice {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mDeviceId;
    private final String mFriendlyName;
    private final String mModelName;
    private final String mDeviceVersion;
    private final InetAddress mInetAddress;
    private final int mServicePort;

    private CastDevice(Bundle extra, InetAddress inetAddress) {
        mDeviceId = extra.getString("deviceId");
        mFriendlyName = extra.getString("friendlyName");
        mModelName = extra.getString("modelName");
        mDeviceVersion = extra.getString("deviceVersion");
        mInetAddress = inetAddress;
        mServicePort = extra.getInt("servicePort");
    }

    /**
     * The device described in the bundle, or null when the bundle holds none or its address is
     * not a numeric IP.
     */
    public static CastDevice getFromBundle(Bundle bundle) {
        if (null == bundle) {
            return null;
        }
        Bundle extra = bundle.getBundle(EXTRA_CAST_DEVICE);
        if (null == extra) {
            return null;
        }
        String hostAddress = extra.getString("hostAddress");
        // Only numeric addresses, so no name lookup goes out on the network.
        if ((null == hostAddress) || !hostAddress.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*")) {
            return null;
        }
        try {
            return new CastDevice(extra, InetAddress.getByName(hostAddress));
        } catch (Exception e) {
            return null;
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public InetAddress getInetAddress() {
        return mInetAddress;
    }

    public String getModelName() {
        return mModelName;
    }

    public int getServicePort() {
        return mServicePort;
    }

    /**
     * On this LAN: a private, link-local or loopback address.
     */
    public boolean isOnLocalNetwork() {
        return mInetAddress.isSiteLocalAddress() || mInetAddress.isLinkLocalAddress() || mInetAddress.isLoopbackAddress();
    }

    public boolean hasIPv4Address() {
        return mInetAddress instanceof Inet4Address;
    }

    public boolean hasIPv6Address() {
        return mInetAddress instanceof Inet6Address;
    }

    @Override
    public String toString() {
        return String.format("\"%s\" (%s) %s:%d %s %s", mFriendlyName, mDeviceId, mInetAddress.getHostAddress(), mServicePort, mModelName, mDeviceVersion);
    }
}
