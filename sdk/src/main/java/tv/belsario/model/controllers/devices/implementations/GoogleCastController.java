// Controller of a Google Cast device: the TV app is the cast receiver app (the config's app store
// id), launched, or joined on reconnect, through the Cast API on a client connected to the device
// of its route, which GoogleCastFacade holds for the session. A receiver needs no install unless
// the config names an Android TV package for it.
package tv.belsario.model.controllers.devices.implementations;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.googlecast.GCJoinAppCommand;
import tv.belsario.model.controllers.services.googlecast.GCLaunchAppCommand;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class GoogleCastController extends DeviceController {

    private static final String LOG_TAG = GoogleCastController.class.getSimpleName();

    private static final int LAUNCH_RETRIES = 2;
    private static final long LAUNCH_TIMEOUT = 30 * 1000;

    /** This device's Cast API client, once connected. */
    private GoogleApiClient mGoogleApiClient;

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

        final Command<String> command = reconnect
                ? new GCJoinAppCommand(config.mAppStoreId)
                : new GCLaunchAppCommand(config.mAppStoreId, requiresAppInstall());
        command.setRetries(LAUNCH_RETRIES).setTimeout(LAUNCH_TIMEOUT);
        connectCastDevice(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean connected) {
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
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not connect to the Cast device: " + error);
                callback.onConnectionFailure(error);
            }
        });
        return true;
    }

    /**
     * Hands GoogleCastFacade a Cast API client connected to the Cast device of this device's route,
     * unless it holds this device's connected client already. The facade lets it go when the
     * connection ends.
     */
    private void connectCastDevice(final ICommandCallback<Boolean> callback) {
        GoogleCastFacade facade = GoogleCastFacade.getInstance();
        if (null != mGoogleApiClient && mGoogleApiClient == facade.getGoogleApiClient() && mGoogleApiClient.isConnected()) {
            callback.onSuccess(true);
            return;
        }
        GoogleCastServiceInstance service = (GoogleCastServiceInstance) mDeviceInstance.mServices.get(ServiceType.GOOGLECAST);
        CastDevice castDevice = (null != service) ? service.mCastDevice : null;
        if (null == castDevice) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No Cast device for " + mDeviceInstance.mFriendlyName));
            return;
        }
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = new GoogleApiClient.Builder(BelsarioContext.getInstance().getApplicationContext())
                .addApi(Cast.API, Cast.CastOptions.builder(castDevice, new Cast.Listener()).build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        mGoogleApiClient = client[0];
                        GoogleCastFacade.getInstance().setGoogleApiClient(client[0]);
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        if (client[0] == GoogleCastFacade.getInstance().getGoogleApiClient()) {
                            GoogleCastFacade.getInstance().setGoogleApiClient(null);
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", result.getErrorMessage()));
                    }
                })
                .build();
        client[0].connect();
    }
}
