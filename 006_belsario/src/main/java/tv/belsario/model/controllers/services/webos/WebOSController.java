/*
 * Drives a webOS TV over its WebSocket service: pairing, device info, app availability, launching
 * the configured app or the app store, foreground-app checks and remote key presses. A single
 * WSProcessor carries nearly every command. It is built in the constructor from a wss URI on port
 * 3001 and a ws URI on port 3000 at the device's internal IP, and most methods wrap the request
 * and the caller's callback in a command object and queue it there. Multi-step flows are chained
 * through nested callbacks, so each step starts only after the previous one reports, and failures
 * pass to the caller's callback. Key presses first ask the main socket for a mouse socket path,
 * then open a separate WebOSMouseController on a URI rewritten from that path.
 */
package tv.belsario.model.controllers.services.webos;

import androidx.annotation.NonNull;

import java.net.URI;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.webos.commands.CheckPairingCommand;
import tv.belsario.model.controllers.services.webos.commands.ConfirmPairingCommand;
import tv.belsario.model.controllers.services.webos.commands.GetAppAvailabilityCommand;
import tv.belsario.model.controllers.services.webos.commands.GetDeviceInfoCommand;
import tv.belsario.model.controllers.services.webos.commands.GetForegroundAppCommand;
import tv.belsario.model.controllers.services.webos.commands.LaunchAppCommand;
import tv.belsario.model.controllers.services.webos.commands.LaunchWebAppCommand;
import tv.belsario.model.controllers.services.webos.commands.MouseSocketCommand;
import tv.belsario.model.controllers.services.webos.commands.ReconfirmPairingWithoutPromptCommand;
import tv.belsario.model.controllers.services.webos.commands.nonws.CheckAppStoreInForegroundCommand;
import tv.belsario.model.controllers.services.webos.commands.nonws.LaunchAppStoreCommand;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.sdkutils.CertificateUtils;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ExponentialRetriesCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * As IPollAppInstallDelegator it supplies getAppID and cmdIsAppAvailable to the
 * PollAppInstallDelegate built in the constructor.
 */
public class WebOSController implements IPollAppInstallDelegator {
    public final static String LOG_TAG = WebOSController.class.getSimpleName();

    public final static String SCHEME_WSS = "wss";
    public final static String SCHEME_WS = "ws";
    /**
     * Both port constants also serve to find and rewrite ports inside the mouse socket path
     * returned by the device.
     */
    public final static String WEBOS_SERVICE_PORT = "3000";
    public final static String WEBOS_SSL_SERVICE_PORT = "3001";


    /**
     * Shared connection for every queued command; the app store commands receive it directly
     * instead of being queued through addCommand.
     */
    private WSProcessor mWSProcessor;
    private SSDPServiceInstance mWebOSServiceInstance;
    /**
     * Taken from the config's mAppStoreId and used for app launch, availability, running checks
     * and app store launch alike.
     */
    private String mWebOSAppID;
    /**
     * Kept so that each mouse controller created later gets the same listener; it stays null until
     * setListener is called.
     */
    private WebSocketMetricsListener wsMetricsListener;
    private ScreenDeviceConfig mScreenDeviceConfig;

    /**
     * Set once in the constructor and reused both for the main URI pair and for every mouse socket
     * URI pair.
     */
    private final String preferredScheme;
    private final String preferredPort;

    private final String fallbackScheme;
    private final String fallbackPort;

    public WebOSController(ScreenDeviceConfig screenDeviceConfig, SSDPServiceInstance serviceInstance) {
        mScreenDeviceConfig = screenDeviceConfig;
        // Both constructor arguments are dereferenced here and below, so neither may be null.
        mWebOSAppID = mScreenDeviceConfig.mAppStoreId;
        mWebOSServiceInstance = serviceInstance;

        preferredScheme = SCHEME_WSS;
        preferredPort = WEBOS_SSL_SERVICE_PORT;

        fallbackScheme = SCHEME_WS;
        fallbackPort = WEBOS_SERVICE_PORT;

        // Both URIs are built from mWebOSServiceInstance.mInternalIP, so the service instance must
        // be assigned before these calls.
        URI preferredUri = buildWebSocketUri(preferredScheme, preferredPort);
        URI fallbackUri = buildWebSocketUri(fallbackScheme, fallbackPort);
        mWSProcessor = new WSProcessor(preferredUri, fallbackUri);
        // The wss connection is given the default trust managers from CertificateUtils; mouse
        // controllers get the same ones.
        mWSProcessor.setTrustManagers(CertificateUtils.INSTANCE.getDefaultTrustManagers());

        // The field is declared further down the class; Java allows the assignment here because
        // fields are not bound by textual order inside constructors.
        mDelegate = new PollAppInstallDelegate(this);

        Logger.v(LOG_TAG, "WebOsServiceInstance = " + mWebOSServiceInstance.toLongString());

    }

    public void getDeviceInfo(final ICommandCallback<JSONObject> callback) {
        GetDeviceInfoCommand cmd = new GetDeviceInfoCommand(callback);
        mWSProcessor.addCommand(cmd);
    }

    public void reconfirmPairingWithoutPrompt(final ICommandCallback<Boolean> callback) {
        // The pairing key is stored per device, keyed by the service instance's mBelsarioUniqueID.
        String clientKey = BelsarioStorage.getWebOSPinKey(mWebOSServiceInstance.mBelsarioUniqueID);
        Logger.v(LOG_TAG, "Reconfirm pairing - client key present = " + (null != clientKey));
        // With no usable stored key (null, empty or "NONE"), no command is queued and the callback
        // reports false.
        if ((null != clientKey) && (!clientKey.isEmpty()) && !clientKey.equalsIgnoreCase("NONE")) {
            ReconfirmPairingWithoutPromptCommand cmd = new ReconfirmPairingWithoutPromptCommand(callback);
            // The key is attached to the command before it is queued, since the command is built
            // from the callback alone.
            cmd.clientKey = clientKey;
            mWSProcessor.addCommand(cmd);
        } else {
            callback.onSuccess(false);
        }
    }

    public void cmdCheckPairingKey(final ICommandCallback<Boolean> callback) {
        CheckPairingCommand command = new CheckPairingCommand(callback);
        // The device's unique ID is set on the command before queueing; cmdConfirmPairingKey does
        // the same.
        command.setServiceID(mWebOSServiceInstance.mBelsarioUniqueID);
        mWSProcessor.addCommand(command);
    }


    public void cmdConfirmPairingKey(String pinKey, final ICommandCallback<Boolean> callback) {
        ConfirmPairingCommand command = new ConfirmPairingCommand(pinKey, callback);
        command.setServiceID(mWebOSServiceInstance.mBelsarioUniqueID);
        mWSProcessor.addCommand(command);
    }

    /**
     * Runs three stages in sequence: launch the app store, poll until it is in the foreground,
     * then wait a configurable delay on the UI thread before reporting success. A failure in
     * either command stage goes straight to the caller and skips the later stages.
     */
    public void cmdLaunchAppStoreAndWaitForRunning(final ICommandCallback<Boolean> callback) {
        cmdLaunchAppStore(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean status) {
                cmdPollAppStoreRunning(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(final Boolean aBoolean) {
                        // The third argument, 4000, is the default. For example, a config without
                        // this key leads to success being reported 4000 ms after the app store is
                        // first seen in the foreground.
                        long timeToWaitAfterAppInstalledInMilliseconds =
                                JSONReader.getInteger(mScreenDeviceConfig.mJson, "controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds", 4000);
                        Logger.v(LOG_TAG, "Delaying success for time (msecs) = " + timeToWaitAfterAppInstalledInMilliseconds);
                        AsyncManager.runOnUIDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.v(LOG_TAG,  "Calling launch app store success");
                                // The value reported is the poll result, not the launch result.
                                callback.onSuccess(aBoolean);
                            }
                        }, timeToWaitAfterAppInstalledInMilliseconds);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });

    }

    /**
     * The command is run through its own execute call with 3 retries and a 30000 ms timeout, not
     * queued with addCommand.
     */
    public void cmdLaunchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store");
        LaunchAppStoreCommand command = new LaunchAppStoreCommand(mWSProcessor, mWebOSAppID);
        command.setRetries(3).setTimeout(30000);
        command.execute(callback);
    }

    /**
     * Wraps a single foreground check in ExponentialRetriesCommand with up to 45 retries, a 30000
     * ms timeout and a delay multiplier of 1.
     */
    private void cmdPollAppStoreRunning(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app store in foreground");
        CheckAppStoreInForegroundCommand checkCommand = new CheckAppStoreInForegroundCommand(mWSProcessor);
        ExponentialRetriesCommand<Boolean> retriesCommand = new ExponentialRetriesCommand<> (checkCommand);
        retriesCommand.setRetryDelayMultiplier(1);
        retriesCommand.setTimeout(30000);
        retriesCommand.setRetries(45);
        retriesCommand.execute(callback);
    }

    /**
     * Confirmation is carried out as a remote key sequence: the wake-up key "0" followed by ENTER,
     * with ENTER's outcome reported.
     */
    public void cmdConfirmAppInstall(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Confirming app install");
        cmdWakeUp(true, callback);
    }


    /////////////////////////////
    //    Belsario App Install   //
    /////////////////////////////

    @Override
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> callback) {
        // Asks the device whether the configured app ID is available; PollAppInstallDelegate can
        // reach this through the delegator interface.
        GetAppAvailabilityCommand command = new GetAppAvailabilityCommand(mWebOSAppID, callback);
        mWSProcessor.addCommand(command);
    }

    @Override
    public String getAppID() {
        return mWebOSAppID;
    }

    private PollAppInstallDelegate mDelegate;

    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "Polling for app install success");
        // The delegate was created with this controller as its delegator, so polling uses this
        // class's getAppID and cmdIsAppAvailable.
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    /////////////////////////////
    // Belsario App Launch/Check //
    /////////////////////////////

    public void cmdLaunchApp(HashMap<String, String> params, final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchApp ...");
        LaunchAppCommand command = new LaunchAppCommand(mWebOSAppID, params, callback);
        mWSProcessor.addCommand(command);
    }

    public void cmdLaunchWebApp(HashMap<String, String> params, final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchWebApp ...");
        LaunchWebAppCommand command = new LaunchWebAppCommand(mWebOSAppID, params, callback);
        mWSProcessor.addCommand(command);
    }

    public void cmdIsWebAppRunning(final ICommandCallback<Boolean> callback) {
        // A fixed web app ID, different from mWebOSAppID, checked for being in the foreground.
        String clasptvWebAppID = "com.lgsmartplatform.redirect.clasptvlg";
        cmdIsAppRunning(clasptvWebAppID, callback);
    }

    public void cmdIsThisAppRunning(final ICommandCallback<Boolean> callback) {
        cmdIsAppRunning(mWebOSAppID, callback);
    }

    /**
     * Reads the current foreground app ID and compares it case-insensitively with appID. A null
     * ID, "NONE" or a different ID all report false instead of failing.
     */
    public void cmdIsAppRunning(String appID, final ICommandCallback<Boolean> callback) {
        GetForegroundAppCommand command = new GetForegroundAppCommand(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String id) {
                if ((null != id) && (!id.equalsIgnoreCase("NONE"))) {
                    if (id.equalsIgnoreCase(appID)) {
                        Logger.d(LOG_TAG, "App is running with id = " + appID);
                        callback.onSuccess(true);
                        return;
                    }
                }
                Logger.d(LOG_TAG, "App is not running with id = " + appID);
                callback.onSuccess(false);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // The error may be null. The log substitutes "Unknown error", but the original,
                // possibly null, error is still forwarded.
                String errorMessage = error != null ? error.getLocalizedMessage() : "Unknown error";
                Logger.e(LOG_TAG, "Failed to verify running state of the app = " + appID + " error = " + errorMessage);
                callback.onFailure(error);
            }
        });
        mWSProcessor.addCommand(command);
    }

    /////////////////////////////
    //      Belsario Remote      //
    /////////////////////////////

    private void cmdWakeUp(final boolean shouldSendEnter, final ICommandCallback<Boolean> callback) {
        // With no key given, "0" is sent as the wake-up key.
        cmdWakeUp("0", shouldSendEnter, callback);
    }

    /**
     * Sends wakeUpKey through a mouse controller and, if shouldSendEnter is true, sends ENTER
     * afterwards. A null callback is allowed, and every branch checks for it.
     */
    public void cmdWakeUp(String wakeUpKey, final boolean shouldSendEnter, final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking WAKEUP ...");
        cmdSendKeyWithMouseController(wakeUpKey, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean status) {
                // ENTER is sent only after the wake-up key's result arrives, so the two presses
                // never overlap.
                if (shouldSendEnter) {
                    Logger.v(LOG_TAG, "WAKEUP onSuccess()");
                    Logger.v(LOG_TAG, "Invoking ENTER ...");
                    cmdSendKeyWithMouseController("ENTER", new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean status) {
                            Logger.v(LOG_TAG, "ENTER onSuccess()");
                            if (null != callback) {
                                callback.onSuccess(status);
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.v(LOG_TAG, "ENTER onFailure()");
                            if (null != callback) {
                                callback.onFailure(error);
                            }
                        }
                    });
                } else {
                    if (null != callback) {
                        callback.onSuccess(status);
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // When ENTER was requested, it is still sent after a failed wake-up key; the
                // wake-up error is dropped and only ENTER's outcome reaches the caller.
                if (shouldSendEnter) {
                    Logger.v(LOG_TAG, "WAKEUP onFailure()");
                    Logger.v(LOG_TAG, "Invoking ENTER ...");
                    cmdSendKeyWithMouseController("ENTER", new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean status) {
                            Logger.v(LOG_TAG, "ENTER onSuccess()");
                            if (null != callback) {
                                callback.onSuccess(status);
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.v(LOG_TAG, "ENTER onFailure()");
                            if (null != callback) {
                                callback.onFailure(error);
                            }
                        }
                    });
                } else {
                    if (null != callback) {
                        callback.onFailure(error);
                    }
                }
            }
        });
    }

    /**
     * Each key press asks the main socket for the mouse socket path and then opens a new
     * WebOSMouseController on it. No mouse controller is reused between calls.
     */
    private void cmdSendKeyWithMouseController(final String key, final ICommandCallback<Boolean> callback) {
        cmdGetMouseSocket(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String socket) {
                if (null != socket) {
                    Logger.v(LOG_TAG, "Successfully got mouse socket path " + socket);
                    // The device's path is rewritten twice, once for wss/3001 and once for
                    // ws/3000, matching the pair used for the main connection.
                    URI preferredUri = buildWebSocketUri(socket, preferredScheme, preferredPort);
                    URI fallbackUri = buildWebSocketUri(socket, fallbackScheme, fallbackPort);
                    WebOSMouseController controller = new WebOSMouseController(preferredUri, fallbackUri);
                    controller.setTrustManagers(CertificateUtils.INSTANCE.getDefaultTrustManagers());
                    // This passes the listener held at this moment, so only key presses sent after
                    // setListener are reported to it.
                    controller.setListener(wsMetricsListener);
                    Logger.v(LOG_TAG, "Sending key=" + key);
                    controller.cmdSendKey(key, new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean status) {
                            Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:sendKey onSuccess() " + status);
                            if (null != callback) {
                                callback.onSuccess(status);
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:sendKey onFailure()");
                            if (null != callback) {
                                callback.onFailure(error);
                            }
                        }
                    });
                } else {
                    Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:cmdGetMouseSocket null socket");
                    if (null != callback) {
                        // A successful reply without a path counts as a failure, reported with
                        // code GENERIC_ERROR.
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Null mouse socket"));
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:cmdGetMouseSocket onFailure()");
                if (null != callback) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public void cmdGetMouseSocket(final ICommandCallback<String> callback) {
        MouseSocketCommand command = new MouseSocketCommand(callback);
        mWSProcessor.addCommand(command);
    }

    /**
     * Sets WebSocket metrics listener
     *
     * @param metricsListener reporter
     */
    public void setListener(@NonNull WebSocketMetricsListener metricsListener) {
        // The listener goes to the main processor now and is kept for mouse controllers created
        // later.
        this.wsMetricsListener = metricsListener;
        mWSProcessor.setListener(metricsListener);
    }

    /**
     * Builds URI for main websocket using preferred scheme and port
     *
     * @param scheme one of possible {ws, wss}
     * @param port   one of possible {3000, 3001}
     * @return instance of uri
     */
    private URI buildWebSocketUri(@NonNull String scheme, @NonNull String port) {
        return URI.create(String.format("%s://%s:%s", scheme, mWebOSServiceInstance.mInternalIP, port));
    }

    /**
     * Builds URI for mouse socket
     *
     * @param socket mouse socket path returned by the device
     * @param scheme one of possible {ws, wss}
     * @param port   one of possible {3000, 3001}
     * @return instance of uri
     */
    private URI buildWebSocketUri(@NonNull String socket, @NonNull String scheme, @NonNull String port) {
        String url = socket;

        // "wss" contains "ws", so wss is tested first, and the second branch excludes it; without
        // that guard, a wss path would become "wsss".
        if (socket.contains(SCHEME_WSS) && SCHEME_WS.equals(scheme)) {
            url = socket.replace(SCHEME_WSS, SCHEME_WS);
        } else if (!socket.contains(SCHEME_WSS) && socket.contains(SCHEME_WS) && SCHEME_WSS.equals(scheme)) {
            url = socket.replace(SCHEME_WS, SCHEME_WSS);
        }

        // Both known ports are replaced wherever they appear, in either order, so a path carrying
        // 3000 or 3001 always ends up with the requested port.
        url = url.replace(WEBOS_SSL_SERVICE_PORT, port).replace(WEBOS_SERVICE_PORT, port);

        // Only a path with neither known port gets the port inserted after its IP address.
        if (!(url.contains(WEBOS_SERVICE_PORT) || url.contains(WEBOS_SSL_SERVICE_PORT))) {
            url = addWebSocketPort(url, port);
        }

        Logger.v(LOG_TAG, "Built URL = " + url);
        return URI.create(url);
    }

    /**
     * Matches a dotted IPv4 address of four octets, each from 0 to 255.
     */
    private static String IPADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    /**
     * Adds the port after the IP address found in the url
     *
     * @param url url
     * @param port port to add
     * @return url with port
     */
    public static String addWebSocketPort(String url, String port) {
        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(url);

        // Only the first address found is used, but every occurrence of its text in the URL gets
        // ":" plus the port appended. A URL without an address is returned unchanged.
        if (matcher.find()) {
            String ip = matcher.group();
            Logger.v(LOG_TAG, "Given URL = " + url + ", matched ip = " + ip);
            url = url.replaceAll(ip, ip + ":" + port);
        }

        Logger.v(LOG_TAG, "Final URL = " + url);

        return url;
    }

    /**
     * Checks if WebOS controller is connected over websocket
     *
     * @return true if connected
     */
    public boolean isConnected() {
        // Reports only the main processor's state; mouse controllers are separate and not covered.
        return mWSProcessor.isConnected();
    }
}
