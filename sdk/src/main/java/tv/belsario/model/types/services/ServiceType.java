// Kind of network service a screen device offers, with the search target its scanner looks for.
// The order of the constants is the order in which a device asks its services for its type.
package tv.belsario.model.types.services;

public enum ServiceType {
    TEST("", false, false),
    ECP("roku:ecp", true, true),
    LG_WEBOS("urn:lge-com:service:webos-second-screen:1", true, true),
    SONY_SCALAR_WEB_API("urn:schemas-sony-com:service:ScalarWebAPI:1", true, true),
    SAMSUNG_MSF("", false, true),
    VIZIOCAST("_viziocast._tcp", false, true),
    GOOGLECAST("", false, false),
    DIAL("urn:dial-multiscreen-org:service:dial:1", true, true),
    MEDIA_RENDERER("urn:schemas-upnp-org:device:MediaRenderer:1", true, true),
    WAN_DEVICE("urn:schemas-upnp-org:device:WANDevice:1", true, true),
    WIFI_DEVICE("urn:schemas-wifialliance-org:device:WFADevice:1", true, true),
    UNKNOWN("", false, false);

    /** SSDP search target or mDNS service type; "" when the service is found another way. */
    public final String searchTarget;
    private final boolean mHasSSDPScanner;
    private final boolean mSupportsFastON;

    ServiceType(String searchTarget, boolean hasSSDPScanner, boolean supportsFastON) {
        this.searchTarget = searchTarget;
        mHasSSDPScanner = hasSSDPScanner;
        mSupportsFastON = supportsFastON;
    }

    /**
     * True when the SSDP scanner finds and verifies this kind of service (its instances are
     * SSDPServiceInstance).
     */
    public boolean hasSSDPScanner() {
        return mHasSSDPScanner;
    }

    /**
     * True when a stored service of this kind may be turned on by a sibling service of its
     * device without being verified first; the others are restored as invalid.
     */
    public boolean supportsFastON() {
        return mSupportsFastON;
    }
}
