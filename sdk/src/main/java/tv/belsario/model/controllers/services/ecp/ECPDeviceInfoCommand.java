// Queries a Roku's ECP "query/device-info" and copies the device's names, model, serial,
// software version and MAC address into its SSDP service instance.
package tv.belsario.model.controllers.services.ecp;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Success always carries TRUE. Any failure, whether bad arguments or a failed request, comes
 * through onFailure with a BelsarioError.
 */
public class ECPDeviceInfoCommand extends Command<Boolean> {

    private static final String CMD_QUERY_DEVICE_INFO = "query/device-info";

    /**
     * Updated in place: the parsed values overwrite this object's fields.
     */
    private SSDPServiceInstance mServiceInstance;

    public ECPDeviceInfoCommand(SSDPServiceInstance serviceInstance) {
        mServiceInstance = serviceInstance;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> callback) {
        // Fails with BAD_ARGS before any request when the service or its control URL is missing.
        if ((null == mServiceInstance) || (null == mServiceInstance.mControlURL)) {
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "ECP service or control URL is null"));
            return;
        }
        final DeviceInfoParser parser = new DeviceInfoParser();
        // The control URL is joined to the path as it is, so it must already end with a slash to
        // form a valid device-info URL.
        final String deviceInfoUrl = mServiceInstance.mControlURL + CMD_QUERY_DEVICE_INFO;
        Logger.v(LOG_TAG, "Querying device info url " + deviceInfoUrl);
        AsyncHttp.getInstance().get(deviceInfoUrl, new AsyncXMLHttpResponseHandler<DeviceInfoParser>(parser) {
            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                // Values are copied into the instance only on success; a failed query leaves the
                // instance untouched.
                parser.applyTo(mServiceInstance);
                Logger.d(ECPDeviceInfoCommand.this.LOG_TAG, "Got device info " + mServiceInstance.toShortString());
                callback.onSuccess(Boolean.TRUE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error) {
                Logger.w(ECPDeviceInfoCommand.this.LOG_TAG, "Failed device info query, status=" + statusCode);
                // The HTTP status only goes to the log; the error message is the throwable's text,
                // or a fixed message when there is no throwable.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", (null != error) ? error.getLocalizedMessage() : "Unknown ECP error querying device info"));
            }
        });
    }

    /**
     * Collects the text of each child element of <device-info> by tag name.
     */
    private static class DeviceInfoParser extends DefaultHandler {

        /**
         * Keyed by local tag name; a tag that repeats keeps its last non-empty value.
         */
        private final HashMap<String, String> mValues = new HashMap<>();
        private final StringBuilder mText = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Clearing at each start tag keeps text from a parent (such as whitespace before the
            // first child) out of the child's value.
            mText.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // The parser may deliver one element's text in several chunks, so chunks are appended
            // rather than assigned.
            mText.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String value = mText.toString().trim();
            // Empty or whitespace-only values are not stored, so an empty user-device-name lets
            // first() fall back to friendly-device-name.
            if (!value.isEmpty()) {
                mValues.put(localName, value);
            }
            mText.setLength(0);
        }

        /**
         * Only values the device reported replace the instance's; the user-given name wins over
         * the generated one, and the MAC is that of the network the device is on.
         */
        void applyTo(SSDPServiceInstance serviceInstance) {
            // A name the user set wins over the device's generated friendly name.
            String friendlyName = first("user-device-name", "friendly-device-name");
            if (null != friendlyName) {
                serviceInstance.mFriendlyName = friendlyName;
            }
            if (mValues.containsKey("model-name")) {
                serviceInstance.mModelName = mValues.get("model-name");
            }
            if (mValues.containsKey("model-number")) {
                serviceInstance.mModelNumber = mValues.get("model-number");
            }
            if (mValues.containsKey("serial-number")) {
                serviceInstance.mSerialNumber = mValues.get("serial-number");
            }
            if (mValues.containsKey("software-version")) {
                serviceInstance.mDeviceVersion = mValues.get("software-version");
            }
            // Ethernet-mac comes first only when network-type equals "ethernet" (any case). A
            // missing or other type prefers wifi-mac. Example: network-type "wifi" with only
            // ethernet-mac present still yields the ethernet MAC.
            String macAddress = "ethernet".equalsIgnoreCase(mValues.get("network-type"))
                    ? first("ethernet-mac", "wifi-mac")
                    : first("wifi-mac", "ethernet-mac");
            if (null != macAddress) {
                serviceInstance.mMACAddress = macAddress;
            }
        }

        private String first(String key, String otherKey) {
            // Falls back to otherKey when key is absent, and yields null when neither was
            // reported.
            return mValues.containsKey(key) ? mValues.get(key) : mValues.get(otherKey);
        }
    }
}
