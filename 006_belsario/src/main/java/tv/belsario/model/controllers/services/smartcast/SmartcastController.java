/*
 * Drives pairing with a TV over a fixed port and launches an app on it, each step run as a command
 * with 3 retries and a timeout of 8000. cmdCheckAndStartPairing checks pairing first, starts
 * pairing only when the device is not yet paired, and keeps the token it gets back.
 * cmdConfirmPairing then sends the user's code together with that token. The token and the time it
 * was last set are the only fields changed after construction, so confirm must follow a start that
 * produced a positive token.
 */
package tv.belsario.model.controllers.services.smartcast;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.smartcast.commands.AppLaunchCommand;
import tv.belsario.model.controllers.services.smartcast.commands.CheckPairingCommand;
import tv.belsario.model.controllers.services.smartcast.commands.ConfirmPairingCommand;
import tv.belsario.model.controllers.services.smartcast.commands.StartPairingCommand;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SmartcastController {
    public static final String LOG_TAG = SmartcastController.class.getSimpleName();

    private final static String VIZIO_SMARTCAST_PORT = "7345";

    private ScreenDeviceConfig screenDeviceConfig;
    private ServiceInstance serviceInstance;

    /**
     * Last positive token from start pairing; it is 0 until one arrives and is passed on to the
     * confirm command.
     */
    private int pairingRequestToken;
    /**
     * Time of the last token refresh, in System.currentTimeMillis() terms, used for the 60000 ms
     * reuse window.
     */
    private long pairingRequestTokenTimestamp;

    public SmartcastController(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance) {
        this.screenDeviceConfig = screenDeviceConfig;
        this.serviceInstance = serviceInstance;

        pairingRequestToken = 0;
        pairingRequestTokenTimestamp = 0;
    }

    /**
     * Reports through the callback whether the device is already paired; cmdCheckAndStartPairing
     * calls it first.
     */
    public void cmdCheckPairing(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Check pairing");

        CheckPairingCommand checkPairingCommand = new CheckPairingCommand(
                screenDeviceConfig,
                serviceInstance,
                VIZIO_SMARTCAST_PORT);

        checkPairingCommand.
                setRetries(3).
                setTimeout(8000).
                execute(callback);
    }

    public void cmdStartPairing(final ICommandCallback<Integer> callback) {
        Logger.v(LOG_TAG, "Start pairing");

        StartPairingCommand startPairingCommand = new StartPairingCommand(
                screenDeviceConfig,
                serviceInstance,
                VIZIO_SMARTCAST_PORT);

        startPairingCommand.
                setRetries(3).
                setTimeout(8000).
                execute(callback);
    }

    public void cmdCheckAndStartPairing(final ICommandCallback<Boolean> callback) {

        cmdCheckPairing(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean status) {
                // True means already paired, so start pairing is skipped and the caller gets true.
                if (status) {
                    Logger.i(LOG_TAG, "Already paired");
                    callback.onSuccess(status);
                } else {
                    cmdStartPairing(new ICommandCallback<Integer>() {
                        @Override
                        public void onSuccess(Integer token) {
                            Logger.v(LOG_TAG, "Start pairing success with token " + token);
                            if (token > 0) {
                                pairingRequestToken = token;
                                pairingRequestTokenTimestamp = System.currentTimeMillis();
                                // false tells the caller that pairing has begun but is not
                                // confirmed, so a code must still be sent with cmdConfirmPairing.
                                callback.onSuccess(false);
                            } else {
                                // A token of 0 or less reuses the previous token if it was set
                                // within 60000 ms. For example, token 5 is stored at t and 0 is
                                // returned at t+30000: the gap is 30000, so 5 is kept, the
                                // timestamp moves to t+30000 and the window restarts from there.
                                long timeGapInMs = System.currentTimeMillis() - pairingRequestTokenTimestamp;
                                if (timeGapInMs <= 60000 && pairingRequestToken > 0) {
                                    Logger.v(LOG_TAG, "Got token=0 but have valid older token = "
                                            + pairingRequestToken + " obtained " + timeGapInMs  + " milliseconds ago");
                                    pairingRequestTokenTimestamp = System.currentTimeMillis();
                                    callback.onSuccess(false);
                                    return;
                                }
                                Logger.w(LOG_TAG, "Start pairing failed perhaps because pairing is already in progress");
                                // Without a recent token, a non-positive token is reported as
                                // COMMAND_FAILED_PAIRING_IN_PROGRESS.
                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED_PAIRING_IN_PROGRESS", "Pairing in progress"));
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.v(LOG_TAG, "Start pairing failure");
                            callback.onFailure(error);
                        }
                    });
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "CheckAndStart pairing failure");
                callback.onFailure(error);
            }
        });

    }

    public void cmdConfirmPairing(String pairingCode, final ICommandCallback<Boolean> callback) {
        ConfirmPairingCommand pairingCommand = new ConfirmPairingCommand(
                screenDeviceConfig,
                serviceInstance,
                VIZIO_SMARTCAST_PORT,
                pairingCode);
        // Uses whatever token the controller holds; if no start has produced one, this is 0.
        pairingCommand.pairingRequestToken = pairingRequestToken;

        pairingCommand.
                setRetries(3).
                setTimeout(8000).
                execute(callback);
    }

    /**
     * Calls the app launch command
     */
    public void cmdAppLaunch(HashMap<String, String> params, Boolean shouldUseAuthCode, final ICommandCallback<Boolean> callback) {
        // shouldUseAuthCode is handed straight to the command; this class does not read it.
        AppLaunchCommand appLaunchCommand = new AppLaunchCommand(
                screenDeviceConfig,
                serviceInstance,
                VIZIO_SMARTCAST_PORT,
                shouldUseAuthCode);

        // Params become an encoded query string via Uri.Builder, so {k:v} gives k=v; null params
        // leave the string empty.
        String appLaunchQueryParams = "";
        if (null != params) {
            Uri uri = null;

            Uri.Builder builder = new Uri.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            uri = builder.build();

            if (null != uri) {
                appLaunchQueryParams = uri.getEncodedQuery();
            }
        }
        appLaunchCommand.appLaunchQueryParams = appLaunchQueryParams;

        appLaunchCommand.
                setRetries(3).
                setTimeout(8000).
                execute(callback);
    }

}
