/*
 * Resolves a discovered SSDP service into a usable control endpoint by fetching its description
 * document asynchronously and filling in the given SSDPServiceInstance in place. cmdGetServiceInfo
 * wraps the work in a retrying command whose action issues an HTTP GET; the response handler feeds
 * an SSDPXMLParser built on that same instance, then sets the control URL according to the
 * service's search target. For Roku ECP targets a config flag decides whether an ECP device-info
 * command runs before the caller is notified, and its outcome never turns success into failure. A
 * failed fetch is reported as a COMMAND_FAILED error.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.controllers.services.ecp.ECPDeviceInfoCommand;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * SSDP controller
 * (1) Fetches the service description XML and sets the control URL of the SSDP service instance
 * (2) For ROKU, optionally queries ECP device info
 */

public class SSDPController {
    public static final String LOG_TAG = SSDPController.class.getSimpleName();

    /**
     * Dotted key path into the config JSON; it is read with a default of true, so ECP querying
     * stays on when the key is absent.
     */
    private static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_ssdp_shouldQueryECP = "data.items.discoveryModule.scanners.ssdp.shouldQueryECP";

    /*************************************************************************
     * SSDP Commands
     *************************************************************************/

    private final int GET_SERVICE_INFO_CMD_RETRIES = 2;

    /**
     * Results arrive only through commandCallback, and onSuccess receives the same serviceInstance
     * object passed in, now mutated.
     */
    public void cmdGetServiceInfo(String SSDPServiceURL, SSDPServiceInstance serviceInstance, ICommandCallback<SSDPServiceInstance> commandCallback) {

        GetServiceInfoCommand getServiceInfoCmd = new GetServiceInfoCommand(serviceInstance, SSDPServiceURL);
        getServiceInfoCmd.setRetries(GET_SERVICE_INFO_CMD_RETRIES).execute(commandCallback);
    }

    /**
     * Non-static inner class so its handler can reach the outer cmdGetDeviceInfo.
     */
    private class GetServiceInfoCommand extends Command<SSDPServiceInstance> {

        private SSDPServiceInstance mServiceInstance;
        private String mSSDPServiceURL;

        public GetServiceInfoCommand(SSDPServiceInstance si, String serviceUrl) {
            this.mServiceInstance = si;
            this.mSSDPServiceURL = serviceUrl;
        }

        @Override
        protected void action(final ICommandCallback<SSDPServiceInstance> commandCallback) {
            // Taken before the request so the failure log can report the round-trip time in
            // milliseconds.
            final long requestTime = System.currentTimeMillis();
            final SSDPXMLParser ssdpxmlParser = new SSDPXMLParser(mServiceInstance);
            AsyncHttp.getInstance().getFast(mSSDPServiceURL, new AsyncXMLHttpResponseHandler<SSDPXMLParser>(ssdpxmlParser) {

                @Override
                public void onSuccess(int statusCode, Header[] headers) {
                    long gap = System.currentTimeMillis() - requestTime;

                    // A DIAL service fails only when both manufacturer and model read UNKNOWN; if
                    // either is known, processing continues. Comparisons ignore case.
                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
                        // DIAL: fail when neither manufacturer nor model is known
                        if (mServiceInstance.mManufacturer.equalsIgnoreCase("UNKNOWN") &&
                            mServiceInstance.mModelName.equalsIgnoreCase("UNKNOWN")) {
                            commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED","Incomplete DIAL service"));
                            return;
                        }
                    }

                    // DIAL: DIAL Specific header info ('Application-URL')
                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
                        // Headers may be null, in which case the control URL is left as it was; if
                        // Application-URL appears more than once, the last one wins.
                        if (null != headers)
                        for(Header header : headers) {
                            // DIAL: the control URL comes from the 'Application-URL' header
                            if (header.getName().equalsIgnoreCase("Application-URL")) {
                                mServiceInstance.mControlURL = header.getValue();
                            }
                        }

                        Logger.v(GetServiceInfoCommand.this.LOG_TAG, "Found DIAL service");
                        Logger.v(GetServiceInfoCommand.this.LOG_TAG, mServiceInstance.toLongString());
                    }

                    // ROKU: ECP - External Control Protocol control URL
                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("roku:ecp")) {
                        // Roku ECP is controlled at the same URL its description was fetched from.
                        mServiceInstance.mControlURL = mServiceInstance.mXMLURL;
                    }

                    // SONY: Set the control URL for Sony to /sony
                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:schemas-sony-com:service:ScalarWebAPI:1")) {
                        mServiceInstance.mControlURL = "http://" + mServiceInstance.mInternalIP + "/sony";
                    }

                    // Done after the control URL is chosen and before any callback, so the caller
                    // always sees the map ID set on success.
                    mServiceInstance.setIPAsDeviceMapID();
                    // Read on every successful response, so a config change takes effect for later
                    // fetches without rebuilding the controller.
                    final Boolean shouldQueryECP = JSONReader.getBoolean(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_ssdp_shouldQueryECP, true);

                    // ROKU: query ECP device info when enabled by config
                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("roku:ecp") && shouldQueryECP) {
                        // The caller's callback is deferred until the ECP command finishes; its
                        // success or failure both end in onSuccess.
                        cmdGetDeviceInfo(mServiceInstance, new ICommandCallback<Boolean>() {

                            @Override
                            public void onSuccess(Boolean success) {
                                commandCallback.onSuccess(mServiceInstance);
                            }

                            @Override
                            public void onFailure(BelsarioError cmdError) {
                                // The service is reported even when ECP device info could not be fetched
                                commandCallback.onSuccess(mServiceInstance);
                            }
                        });
                    } else {
                        commandCallback.onSuccess(mServiceInstance);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e) {
                    // The throwable can be null, so a fixed message stands in for its text.
                    String errorString = null != e ? e.getLocalizedMessage() : "Unknown error getting SSDP service info";

                    long gap = System.currentTimeMillis() - requestTime;
                    Logger.v(GetServiceInfoCommand.this.LOG_TAG, "onFailure in " + gap + " mServiceInstance:" + mServiceInstance.toShortString());
                    Logger.v(GetServiceInfoCommand.this.LOG_TAG, "FAILED get to URL=" + mSSDPServiceURL + " with status=" + statusCode + " and error=" + errorString + " mServiceInstance:" + mServiceInstance.toShortString());
                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
                }
            });
        }
    }

    /**
     * Reuses the same retry count as the service-info fetch; the Boolean result is not inspected
     * by GetServiceInfoCommand.
     */
    private void cmdGetDeviceInfo(SSDPServiceInstance ssdpServiceInstance, ICommandCallback<Boolean> commandCallback) {
        ECPDeviceInfoCommand ecpDeviceInfoCmd = new ECPDeviceInfoCommand(ssdpServiceInstance);
        ecpDeviceInfoCmd.setRetries(GET_SERVICE_INFO_CMD_RETRIES).execute(commandCallback);
    }
}
