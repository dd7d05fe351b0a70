/*
 * Controls an ECP device over HTTP, building every request from the control URL of the SSDP
 * service instance given at construction. App queries, launches and store launches are wrapped in
 * Command objects with fixed retry and timeout settings, while key presses are posted directly
 * through AsyncHttp. Install polling is handed to a PollAppInstallDelegate that is given this
 * controller as its delegator. Every operation reports its result through an ICommandCallback of
 * Boolean.
 */
package tv.belsario.model.controllers.services.ecp;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * ECPController is responsible for controlling ECP device.
 */
public class ECPController implements IPollAppInstallDelegator {
    private final static String LOG_TAG = ECPController.class.getSimpleName();

    //------------------------------------
    // Constants
    //------------------------------------

    public static final String CMD_QUERY_APPS = "query/apps";
    /**
     * Command paths are appended directly to the control URL with no separator added, so the
     * control URL must already end where a path can follow.
     */
    public static final String CMD_LAUNCH_APP = "launch/";
    /**
     * The app id is appended after the equals sign, so an app id of 12 gives
     * launch/11?contentID=12.
     */
    public static final String CMD_LAUNCH_CHANNEL_STORE = "launch/11?contentID=";
    public static final String CMD_KEY_PRESS = "keypress/";
    public static final String CMD_KEY_PRESS_HOME = CMD_KEY_PRESS + "home";
    public static final String CMD_KEY_PRESS_SELECT = CMD_KEY_PRESS + "select";
    public static final String CMD_KEY_PRESS_KEYBOARD_KEY = CMD_KEY_PRESS + "Lit_z";


    //------------------------------------
    // Properties
    //------------------------------------

    private SSDPServiceInstance mECPServiceInstance;
    /**
     * App id used by every query, launch and store command; it is set once in the constructor.
     */
    private String mECPAppId;
    private PollAppInstallDelegate mDelegate;

    /**
     * Maps each supported KeyCode to the key name the device expects after keypress/. A key code
     * without an entry cannot be sent through the KeyCode overload of cmdSendKey. The map is
     * public, so tests can read or change it.
     */
    @VisibleForTesting
    public HashMap<KeyCode, String> code2StringMap;

    //------------------------------------
    // Constructor
    //------------------------------------

    public ECPController(String appId, SSDPServiceInstance ecp) {
        mECPAppId = appId;
        mECPServiceInstance = ecp;
        // The delegate is given this controller, whose getAppID and cmdIsAppAvailable implement
        // the delegator interface.
        mDelegate = new PollAppInstallDelegate(this);

        code2StringMap = new HashMap<KeyCode, String>();
        code2StringMap.put(KeyCode.KEY_CODE_HOME, "Home");
        code2StringMap.put(KeyCode.KEY_CODE_REV, "Rev");
        code2StringMap.put(KeyCode.KEY_CODE_FWD, "Fwd");
        code2StringMap.put(KeyCode.KEY_CODE_PLAY, "Play");
        code2StringMap.put(KeyCode.KEY_CODE_SELECT, "Select");
        code2StringMap.put(KeyCode.KEY_CODE_LEFT, "Left");
        code2StringMap.put(KeyCode.KEY_CODE_RIGHT, "Right");
        code2StringMap.put(KeyCode.KEY_CODE_DOWN, "Down");
        code2StringMap.put(KeyCode.KEY_CODE_UP, "Up");
        code2StringMap.put(KeyCode.KEY_CODE_BACK, "Back");
        code2StringMap.put(KeyCode.KEY_CODE_INSTANT_REPLAY, "InstantReplay");
        code2StringMap.put(KeyCode.KEY_CODE_INFO, "Info");
        code2StringMap.put(KeyCode.KEY_CODE_BACKSPACE, "Backspace");
        code2StringMap.put(KeyCode.KEY_CODE_SEARCH, "Search");
        code2StringMap.put(KeyCode.KEY_CODE_ENTER, "Enter");
        // KEY_CODE_LITERAL maps to the fixed text Lit_* rather than to one particular character.
        code2StringMap.put(KeyCode.KEY_CODE_LITERAL, "Lit_*");
        // Digits map to Lit_ followed by the digit, so KEY_CODE_5 is sent as keypress/Lit_5.
        code2StringMap.put(KeyCode.KEY_CODE_0, "Lit_0");
        code2StringMap.put(KeyCode.KEY_CODE_1, "Lit_1");
        code2StringMap.put(KeyCode.KEY_CODE_2, "Lit_2");
        code2StringMap.put(KeyCode.KEY_CODE_3, "Lit_3");
        code2StringMap.put(KeyCode.KEY_CODE_4, "Lit_4");
        code2StringMap.put(KeyCode.KEY_CODE_5, "Lit_5");
        code2StringMap.put(KeyCode.KEY_CODE_6, "Lit_6");
        code2StringMap.put(KeyCode.KEY_CODE_7, "Lit_7");
        code2StringMap.put(KeyCode.KEY_CODE_8, "Lit_8");
        code2StringMap.put(KeyCode.KEY_CODE_9, "Lit_9");
    }

    //------------------------------------
    // Device Info / Details Operations
    //------------------------------------
    public void queryDeviceInfo(ICommandCallback<Boolean> commandCallback) {
        // Two retries are set, and the command's result goes straight to the caller's callback.
        new ECPDeviceInfoCommand(mECPServiceInstance)
                .setRetries(2)
                .execute(commandCallback);
    }

    //------------------------------------
    // App Availability Operations
    //------------------------------------

    /**
     * Calls back true if app is installed on the ECP service (runs query apps
     * and searches for appId).
     */
    @Override
    public void cmdIsAppAvailable(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdIsAppAvailable invoked");
        // Six retries and a timeout of 60000 are applied. The command fails with BAD_ARGS before
        // sending anything if the app id, the service or its control URL is null.
        Command queryAppsCommand = new ECPQueryAppsCommand(mECPServiceInstance, mECPAppId).setRetries(6).setTimeout(60000);
        queryAppsCommand.execute(commandCallback);
    }

    //------------------------------------
    // IPollAppInstallDelegator Operations
    //------------------------------------

    @Override
    public String getAppID() {
        return mECPAppId;
    }

    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {
        // Polling is fully delegated; this controller only supplies the app id and the
        // availability check.
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    //------------------------------------
    // Launch Operations
    //------------------------------------

    /**
     * Attempts to launch app passing extra query parameters to the ECP service.
     */
    public void cmdLaunchApp(Map<String, String> launchParams, ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchApp invoked");
        // The control URL is read on every call, so a change to mControlURL on the service
        // instance takes effect at the next launch.
        String controlURL = mECPServiceInstance.mControlURL;
        // Allows 20 retries, more than any other command in this class; launchParams are passed to
        // the POST as given.
        Command launchAppCommand = new ECPLaunchAppCommand(mECPAppId, controlURL, launchParams).setRetries(20).setTimeout(60000);
        launchAppCommand.execute(commandCallback);
    }

    /**
     * Attempts to launch the app store on the ECP service passing the appId as contentID.
     */
    public void cmdLaunchAppStore(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchAppStore invoked");
        String controlURL = mECPServiceInstance.mControlURL;
        // The store launch uses six retries and a timeout of 60000, the same as the availability
        // query.
        Command launchAppStoreCommand = new ECPLaunchAppStoreCommand(mECPAppId, controlURL).setRetries(6).setTimeout(60000);
        launchAppStoreCommand.execute(commandCallback);
    }

    //------------------------------------
    // Key Code Operations
    //------------------------------------

    public void cmdSendKey(KeyCode keyCode, ICommandCallback<Boolean> commandCallback) {
        // A key code with no entry yields null here; nothing is then sent, and the callback is
        // never called.
        String stringCommand = code2StringMap.get(keyCode);
        if (null != stringCommand) {
            cmdSendKey(stringCommand, commandCallback);
        }
    }

    /**
     * Sends the requested key to the ECP device.
     */
    public void cmdSendKey(final String key, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "sendKey with key = " + key);
        // For the key Select the URL is the control URL followed by keypress/Select; the key is
        // appended as is, without encoding.
        String sendKeyUrl = mECPServiceInstance.mControlURL + CMD_KEY_PRESS + key;

        // Posted directly instead of through a Command, so no retries or timeout are set; a null
        // callback is allowed.
        AsyncHttp.getInstance().post(sendKeyUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 counts as success. Any other status that arrives here is
                // reported as onSuccess(FALSE), not as a failure.
                if (statusCode == 200) {
                    if (null != commandCallback) {
                        commandCallback.onSuccess(Boolean.TRUE);
                    }
                } else {
                    if (null != commandCallback) {
                        commandCallback.onSuccess(Boolean.FALSE);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (null != commandCallback) {
                    // Uses the error's localized message when an error object is present,
                    // otherwise a fixed message.
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", (null != error) ? error.getLocalizedMessage() : "Unknown ECP error launching app store"));
                }
            }
        });
    }

    /**
     * Wakes up the ECP device by sending a key press.
     */
    public void cmdWakeUp(ICommandCallback<Boolean> commandCallback) {

        // sending a literal value 'z' => Lit_z
        cmdSendKey("Lit_z", commandCallback);
    }
}
