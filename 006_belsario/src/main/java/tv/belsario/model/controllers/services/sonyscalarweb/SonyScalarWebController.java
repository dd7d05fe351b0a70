/*
 * Controls a device found by SSDP through retrying commands, each sent to a path under the
 * service's control URL. A pairing check or confirm stores the auth cookie the command returns.
 * When paired, it also chains two steps: enabling WOL, then fetching the WOL MAC address, which is
 * saved with the discovered services. The other commands reuse the stored cookie, so a pairing
 * command normally runs first; the IRCC terminate command fails at once while the cookie is null.
 * Each public cmd method reports its outcome through the caller's ICommandCallback rather than a
 * return value.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SonyScalarWebController {

    /**
     * Logger TAG
     */
    public static final String LOG_TAG = SonyScalarWebController.class.getSimpleName();

    /**
     * Retry counts, one per command kind, each passed to setRetries before execute: pairing and
     * terminate commands get 3, the rest get 2.
     */
    private final int CHECK_PAIRING_CMD_RETRIES = 3;

    private final int CONFIRM_PAIRING_CMD_RETRIES = 3;

    private final int TERMINATE_APP_CMD_RETRIES = 3;

    private final int LAUNCH_APP_CMD_RETRIES = 2;

    private final int IS_ANY_WEB_APP_RUNNING_CMD_RETRIES = 2;

    private final int ENABLE_WOL_CMD_RETRIES = 2;

    private final int GET_MAC_FOR_WOL_CMD_RETRIES = 2;


    /**
     * Supplies the base control URL for every request, and its mMACAddress is overwritten when a
     * newer WOL MAC is fetched.
     */
    private SSDPServiceInstance mSonyScalarWebServiceInstance;

    /**
     * Fixed SOAP body posted to the IRCC endpoint by TerminateAppWithIRCC; no part of it is built
     * at run time.
     */
    private final String IRCC_MESSAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>AAAAAQAAAAEAAABgAw==</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>";


    // App id passed to each scalar command
    public String mSonyBIVAppURI;
    /**
     * Null until a pairing check or confirm succeeds, then replaced by that command's cookie even
     * when isPaired is false. It is handed to every scalar command and sent as the IRCC cookie
     * header.
     */
    public String mAuthCookie;

    /**
     * The cookie starts null, so cookie-dependent calls made before any pairing command get no
     * cookie.
     */
    public SonyScalarWebController(String appName, SSDPServiceInstance service) {

        mSonyBIVAppURI = appName;
        mSonyScalarWebServiceInstance =  service;

        mAuthCookie = null;
    }

    /**
     * Asks the accessControl endpoint whether the app is paired. On success it stores the
     * command's cookie and, if paired, starts WOL setup before answering the caller.
     */
    public void cmdCheckPairing(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "In cmdCheckPairing ...");

        // The pairing check runs inside a command that retries a set number of times
        final CheckPairingScalarCommand command = new CheckPairingScalarCommand();
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getAccessControlURL());

        command.setRetries(CHECK_PAIRING_CMD_RETRIES)
                .execute(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isPaired) {
                        Logger.v(LOG_TAG, "Check pairing onSuccess() isPaired = " + isPaired);

                        // save the new cookie obtained from this command
                        mAuthCookie = command.mAuthCookie;

                        // set up WOL once paired
                        if (isPaired) {
                            prepareForWOL();
                        }

                        // Runs right after prepareForWOL is started, without waiting for it; WOL
                        // results are only logged and never reach this callback.
                        commandCallback.onSuccess(isPaired);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.v(LOG_TAG, "Check pairing onFailure()");
                        // On failure the stored cookie is left as it was.
                        commandCallback.onFailure(error);
                    }
                });

    }

    /**
     * Same flow as cmdCheckPairing, but sends the user-entered pairing code to the accessControl
     * endpoint. A successful answer stores the new cookie and, when paired, starts WOL setup.
     */
    public void cmdConfirmPairing(String pairingCode, final ICommandCallback<Boolean> commandCallback) {
        final ConfirmPairingScalarCommand command = new ConfirmPairingScalarCommand(pairingCode);
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getAccessControlURL());

        command.setRetries(CONFIRM_PAIRING_CMD_RETRIES)
                .execute(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isPaired) {
                        Logger.v(LOG_TAG, "Confirm pairing onSuccess() isPaired = " + isPaired);

                        // save the new cookie obtained from this command
                        mAuthCookie = command.mAuthCookie;

                        // set up WOL once paired
                        if (isPaired) {
                            prepareForWOL();
                        }

                        commandCallback.onSuccess(isPaired);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        commandCallback.onFailure(error);
                    }
                });
    }

    /**
     * Runs two steps in order: the MAC is fetched only after WOL was enabled successfully. Every
     * failure is only logged, so pairing callers are never told about it.
     */
    private void prepareForWOL() {
        enableWOL(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                getMACAddressForWOL(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.v(LOG_TAG, "Got mac address for wol ="
                                + mSonyScalarWebServiceInstance.mMACAddress);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.v(LOG_TAG, "Failed to get mac address ="
                                + mSonyScalarWebServiceInstance.mMACAddress);

                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Failed to enable WOL ="
                        + mSonyScalarWebServiceInstance.mMACAddress);
            }
        });
    }

    /**
     * Sends the WOL enable command to the system endpoint and hands the command's result straight
     * to the given callback.
     */
    private void enableWOL(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Enabling WOL ...");
        EnableWOLCommand command = new EnableWOLCommand();
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getSystemInfoURL());

        command.setRetries(ENABLE_WOL_CMD_RETRIES)
                .execute(callback);

    }

    private void getMACAddressForWOL(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Getting MAC address for WOL ...");
        // Final so the inner callback can read the MAC address the command parsed.
        final GetWOLMACCommand command = new GetWOLMACCommand();
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getSystemInfoURL());

        command.setRetries(GET_MAC_FOR_WOL_CMD_RETRIES)
                .execute(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {

                        // The MAC is saved only when it is non-null and differs ignoring case. For
                        // example, stored "aa:bb" and returned "AA:BB" count as equal, so nothing
                        // is written.
                        String mac = command.getMACAddress();
                        if ((null != mac) &&
                                (!mac.equalsIgnoreCase(mSonyScalarWebServiceInstance.mMACAddress))) {
                            Logger.v(LOG_TAG, "Updating and saving to storage MAC address for WOL="
                                    + mac);
                            mSonyScalarWebServiceInstance.mMACAddress = mac;
                            // store everything
                            ServiceDiscoveryQueue.storeServices();
                        }
                        // if getMACAddress returns null, then just return Boolean.TRUE
                        callback.onSuccess(Boolean.TRUE);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        // hard failure
                        callback.onFailure(error);
                    }
                });

    }

    /**
     * Reports true at once, on the calling thread, without contacting the device.
     */
    public void cmdIsAppAvailable(ICommandCallback<Boolean> commandCallback) {
        commandCallback.onSuccess(Boolean.TRUE);
    }

    /**
     * Queries the avContent endpoint and passes the command's Boolean result straight to the
     * caller.
     */
    public void cmdIsAnyWebAppRunning(final ICommandCallback<Boolean> commandCallback ) {
        CheckAnyAppIsRunningScalarCommand command = new CheckAnyAppIsRunningScalarCommand();
        command.setAppID((mSonyBIVAppURI))
                .setCookie(mAuthCookie)
                .setRequestURL(getAVContentURL());

        command.setRetries(IS_ANY_WEB_APP_RUNNING_CMD_RETRIES)
                .execute(commandCallback);
    }

    /**
     * Forwards the launch parameters to the launch command, which is sent to the appControl
     * endpoint with the current cookie.
     */
    public void cmdLaunchApp(Map<String, String> launchParams, final ICommandCallback<Boolean> commandCallback) {

        LaunchAppScalarCommand command = new LaunchAppScalarCommand().setLaunchParams(launchParams);
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getAppControlURL());

        command.setRetries(LAUNCH_APP_CMD_RETRIES)
                .execute(commandCallback);
    }

    /**
     * Unlike the scalar commands, this sets no app ID, cookie or URL; the IRCC command reads the
     * outer cookie and URL itself each time action runs.
     */
    public void cmdTerminateApp(final ICommandCallback<Boolean> commandCallback) {

        TerminateAppWithIRCC command = new TerminateAppWithIRCC();
        command.setRetries(TERMINATE_APP_CMD_RETRIES)
                .execute(commandCallback);

    }

    /**
     * Terminates the running app by posting the fixed IRCC SOAP message, with the auth cookie and
     * SOAPACTION headers, to the IRCC endpoint.
     */
    private class TerminateAppWithIRCC extends Command<Boolean> {
        @Override
        protected void action(
                final ICommandCallback<Boolean> commandCallback) {
            Logger.d(LOG_TAG, "In cmdTerminateAppsWithIRCC");

            // Checked inside action rather than at construction, so a cookie stored between
            // retries is picked up.
            if (null == SonyScalarWebController.this.mAuthCookie) {
                // The cookie is only set after pairing
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Null auth cookie"));
                return;
            }
            Logger.v(LOG_TAG, "Cookie is set");

            HashMap<String, String> header = constructSonyRequestHeaderForIRCC();
            String requestBody = IRCC_MESSAGE;

            // Uses the shared AsyncHttp instance; the outcome reaches commandCallback only from
            // the handler methods below.
            AsyncHttp.getInstance().postXML(
                    getIRCCURL(),
                    header,
                    requestBody,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] response) {
                            // The body is decoded with the platform default charset and used only
                            // for logging.
                            String responseString = null;
                            if (response != null) {
                                responseString = new String(response);
                            }

                            Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "status code = " + statusCode);
                            if ( null != headers) {
                                for (Header h : headers) {
                                    Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "header name=" + h.getName() + " value=" + h.getValue());
                                }
                            }
                            if (null != response) {
                                Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "bytes = " + responseString);
                            }

                            // Only status 200 counts as success; any other status arriving on the
                            // success path fails with GENERIC_ERROR.
                            if (statusCode == 200) {
                                commandCallback.onSuccess(Boolean.TRUE);
                            } else {
                                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unkown error"));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] errorResponse, Throwable e) {
                            String error = null;

                            Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "status code = " + statusCode);
                            if ( null != headers) {
                                for (Header h : headers) {
                                    Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "header name=" + h.getName() + " value=" + h.getValue());
                                }
                            }

                            if (null != errorResponse) {
                                error = new String(errorResponse);
                                Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "bytes = " + error);
                            }

                            // The error message comes from the throwable's localized message, or
                            // fixed text when it is null; the response body is only logged.
                            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", (null != e ? e.getLocalizedMessage() : "Unknown POST error")));
                        }
                    });
        }
    }

    /**
     * Each URL helper appends a fixed path to the service's control URL. For example, a control
     * URL X yields X + "/accessControl"; a null control URL would give "null/accessControl"
     * through string concatenation.
     */
    private String getAccessControlURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/accessControl";
    }

    private String getSystemInfoURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/system";
    }

    private String getAppControlURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/appControl";
    }

    private String getIRCCURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/IRCC";
    }

    private String getAVContentURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/avContent";
    }

    /**
     * Called only after the cookie was checked for null, so the cookie header always carries a
     * value here.
     */
    private HashMap<String, String> constructSonyRequestHeaderForIRCC() {

        HashMap<String, String> header = new HashMap<String, String>();

        header.put("cookie", mAuthCookie);
        header.put("SOAPACTION", "urn:schemas-sony-com:service:IRCC:1#X_SendIRCC");

        return header;

    }

}
