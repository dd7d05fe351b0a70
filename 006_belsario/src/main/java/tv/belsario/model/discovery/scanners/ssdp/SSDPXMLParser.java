/*
 * SAX handler that reads a UPnP device description and copies device fields such as manufacturer,
 * model, friendly name and UDN into the SSDPServiceInstance it was given. startElement records the
 * open tag and clears the text buffer, and characters stores text only while inside a device
 * element. endElement runs vendor checks at each device end tag, and these checks adjust
 * identifiers and model details. The instance is changed in place and handed back by
 * getServiceInstance once parsing ends.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Logger;

public class SSDPXMLParser extends DefaultHandler {

    public static String LOG_TAG = SSDPXMLParser.class.getSimpleName();

    private SSDPServiceInstance mServiceInstance;
    /**
     * True between a device start tag and the next device end tag; text outside that span is not
     * stored.
     */
    boolean mInDeviceNode = false;
    /**
     * Name of the most recently opened element, cleared at every end tag, so text that follows a
     * closed child element is not stored.
     */
    private String mLastTagName = null;
    /**
     * SAX may split one element's text over several characters calls, so the pieces are collected
     * here and reset at each start tag.
     */
    private final StringBuilder mText = new StringBuilder();

    /**
     * Stays "UNKNOWN" until the matching tag is read, and checkSonyType treats "UNKNOWN" as
     * absent.
     */
    private String mSonyDIALEX_DeviceID;
    private String mSonyDIALEX_DeviceType;
    private String mProductCap;


    public SSDPXMLParser(SSDPServiceInstance serviceInstance) {
        mServiceInstance = serviceInstance;
        mSonyDIALEX_DeviceID = "UNKNOWN";
        mSonyDIALEX_DeviceType = "UNKNOWN";
        mProductCap = "UNKNOWN";
    }

    public SSDPServiceInstance getServiceInstance() {
        return mServiceInstance;
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Tag matching uses localName, which SAX fills when the parser is namespace aware.
        mLastTagName = localName;
        mText.setLength(0);

        if (mLastTagName.equalsIgnoreCase("device")) {
            mInDeviceNode = true;
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // The checks run at every device end tag, so a description with embedded devices runs them
        // once per device against the same instance.
        if (localName.equalsIgnoreCase("device")) {
            mInDeviceNode = false;
            checkServiceUniqueID();
            checkSamsungType();
            checkSonyType();
        }

        mLastTagName = null;
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // We are interested only in whatever falls inside a device node
        if (!mInDeviceNode) {
            return;
        }

        // Text outside of any open tag is ignored
        if (null == mLastTagName) {
            return;
        }

        // The target field gets the whole accumulated text on each call, so split chunks "Living "
        // and "Room TV" leave the friendly name as "Living Room TV".
        mText.append(ch, start, length);
        String value = mText.toString();

        if (mLastTagName.equalsIgnoreCase("deviceType")) {
            mServiceInstance.mDeviceServiceType = value;
        } else if (mLastTagName.equalsIgnoreCase("manufacturer")) {
            mServiceInstance.mManufacturer = value;
        } else if (mLastTagName.equalsIgnoreCase("modelName")) {
            mServiceInstance.mModelName = value;
        } else if (mLastTagName.equalsIgnoreCase("modelNumber")) {
            mServiceInstance.mModelNumber = value;
        } else if (mLastTagName.equalsIgnoreCase("modelDescription")) {
            mServiceInstance.mModelDescription = value;
        } else if (mLastTagName.equalsIgnoreCase("friendlyName")) {
            mServiceInstance.mFriendlyName = value;
        } else if (mLastTagName.equalsIgnoreCase("UDN")) {
            mServiceInstance.mDeviceID = value;
        } else if (mLastTagName.equalsIgnoreCase("serialNumber")) {
            mServiceInstance.mSerialNumber = value;
        } else if (mLastTagName.equalsIgnoreCase("ProductCap")) {
            mProductCap = value;
        } else if (mLastTagName.equalsIgnoreCase("X_DIALEX_DeviceID")) {
            mSonyDIALEX_DeviceID = value;
        } else if (mLastTagName.equalsIgnoreCase("X_DIALEX_DeviceType")) {
            mSonyDIALEX_DeviceType = value;
        }
    }

    /**
     * For manufacturers containing vizio or amazon, both mUSN and mBelsarioUniqueID are replaced
     * by the short USN unless it is "NONE". mManufacturer must be non-null here, because all three
     * checks call toLowerCase on it.
     */
    private void checkServiceUniqueID() {

        if (mServiceInstance.mManufacturer.toLowerCase().contains("vizio") || mServiceInstance.mManufacturer.toLowerCase().contains("amazon")) {
            String usnShort = mServiceInstance.getShortUSN();
            if (!usnShort.equalsIgnoreCase("NONE")) {
                // If we were able to parse the short usn
                // Let's use this as the belsarioUniqueID
                mServiceInstance.mUSN = usnShort;
                mServiceInstance.mBelsarioUniqueID = usnShort;
            }
        }

    }

    private void checkSamsungType() {

        // With no ProductCap tag, mProductCap stays "UNKNOWN", so a Samsung device is labelled
        // Orsay unless ProductCap contains tizen.
        if (mServiceInstance.mManufacturer.toLowerCase().contains("samsung")) {
            if (mProductCap.toLowerCase().contains("tizen")) {
                mServiceInstance.mModelDetails = "Samsung Tizen TV";
            } else {
                mServiceInstance.mModelDetails = "Samsung Orsay TV";
            }
        }

    }

    /**
     * Only a Sony device whose X_DIALEX_DeviceType is BDP_DIAL and whose X_DIALEX_DeviceID was
     * read gets that ID as its unique ID and the Blu-ray label. For example, BDP_DIAL with ID
     * "abc123" sets mBelsarioUniqueID to "abc123".
     */
    private void checkSonyType() {

        Logger.i(LOG_TAG, String.format("FN=%s manufacturer=%s serviceURL=%s SonyDialEX_DIAL=%s SonyDialEX_DeviceType=%s", mServiceInstance.mFriendlyName, mServiceInstance.mManufacturer, mServiceInstance.mXMLURL, mSonyDIALEX_DeviceID, mSonyDIALEX_DeviceType));

        if (mServiceInstance.mManufacturer.toLowerCase().contains("sony")) {
            if (mSonyDIALEX_DeviceType.equalsIgnoreCase("BDP_DIAL")) {
                if (!mSonyDIALEX_DeviceID.equalsIgnoreCase("UNKNOWN")) {
                    Logger.i(LOG_TAG, "Updating belsarioUniqueID for Sony BDP device to " + mSonyDIALEX_DeviceID);
                    mServiceInstance.mBelsarioUniqueID = mSonyDIALEX_DeviceID;
                    mServiceInstance.mModelDetails = "Sony Blu-ray Player";
                }
            }

        }

    }

}
