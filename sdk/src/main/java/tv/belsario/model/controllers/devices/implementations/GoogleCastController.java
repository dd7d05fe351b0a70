// Controller of a Google Cast device: the TV app is the cast receiver app (the config's app store
// id), launched, or joined on reconnect, through the Cast API. A receiver needs no install unless
// the config names an Android TV package for it.
package tv.belsario.model.controllers.devices.implementations;

import android.text.TextUtils;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.googlecast.GCJoinAppCommand;
import tv.belsario.model.controllers.services.googlecast.GCLaunchAppCommand;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class GoogleCastController extends DeviceController {

    private static final String LOG_TAG = GoogleCastController.class.getSimpleName();

    private static final int LAUNCH_RETRIES = 2;
    private static final long LAUNCH_TIMEOUT = 30 * 1000;

    public GoogleCastController(DeviceInstance deviceInstance) {
        super(deviceInstance);
    }

    @Override
    public boolean isGoogleCastController() {
        return true;
    }

    /** Only an Android TV receiver (the config names its package) has to be installed. */
    @Override
    public boolean requiresAppInstall() {
        ScreenDeviceConfig config = getScreenDeviceConfig();
        return null != config && !TextUtils.isEmpty(config.mPackageName);
    }

    /** A web receiver is always there; an installable receiver is checked by the assist controller. */
    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        if (requiresAppInstall()) {
            notSupported("isAppInstalled", callback);
            return;
        }
        callback.onSuccess(true);
    }

    /**
     * Launches the receiver app, or with reconnect joins the one running; success means the Cast
     * session is up.
     */
    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionCallback callback) {
        ScreenDeviceConfig config = getScreenDeviceConfig();
        if (null == config || TextUtils.isEmpty(config.mAppStoreId)) {
            callback.onConnectionFailure(BelsarioError.newError("BAD_ARGS", "No cast receiver app id"));
            return false;
        }

        Command<String> command = reconnect
                ? new GCJoinAppCommand(config.mAppStoreId)
                : new GCLaunchAppCommand(config.mAppStoreId, requiresAppInstall());
        command.setRetries(LAUNCH_RETRIES).setTimeout(LAUNCH_TIMEOUT);
        command.execute(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String sessionId) {
                Logger.v(LOG_TAG, "Receiver app running, session " + sessionId);
                callback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch receiver app: " + error);
                callback.onConnectionFailure(error);
            }
        });
        return true;
    }
}
