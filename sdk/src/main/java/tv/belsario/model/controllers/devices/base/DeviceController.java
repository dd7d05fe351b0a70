// Base of every device controller: what the SDK can ask of one screen device (launch, install and
// pair its app, connect to it, control the video through its sync client). What a kind of device
// cannot do is answered with a COMMAND_FAILED "not supported" error through the callback.
package tv.belsario.model.controllers.devices.base;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;

public abstract class DeviceController implements IAppConnectionController, IPairingController, IPairingCheckController {

    private static final String LOG_TAG = DeviceController.class.getSimpleName();

    public DeviceInstance mDeviceInstance;
    /** The sync channel client to the TV app; set by the controller factory, may be null. */
    public BaseSyncClient mSyncVideoClient;
    /** Base URL of a helper service some controllers find on the device (e.g. Cast assist). */
    public String mControlURL;

    private DeviceControllerType mDeviceControllerType = DeviceControllerType.UNKNOWN;
    private final List<IVolumeStatusListener> mVolumeStatusListeners = new CopyOnWriteArrayList<>();

    public DeviceController(DeviceInstance deviceInstance) {
        mDeviceInstance = deviceInstance;
    }

    public void setDeviceControllerType(DeviceControllerType deviceControllerType) {
        mDeviceControllerType = deviceControllerType;
    }

    public DeviceControllerType getDeviceControllerType() {
        return mDeviceControllerType;
    }

    public BaseSyncClient getSyncVideoClient() {
        return mSyncVideoClient;
    }

    /** The config of the device's app, null when there is none. */
    protected ScreenDeviceConfig getScreenDeviceConfig() {
        return (null != mDeviceInstance) ? mDeviceInstance.getActiveScreenDeviceConfig() : null;
    }

    //-------------------------------------------
    // What the device needs
    //-------------------------------------------

    /**
     * How the disconnection monitor checks the app when the sync channel is silent: 1 or 3 ask
     * isAppRunning, 2 asks isAnyAppRunning, 0 (the default) does not check.
     */
    public int getResponsivenessCheckLevel() {
        return 0;
    }

    /** The TV app must be installed on the device before it can be launched. */
    public boolean requiresAppInstall() {
        return true;
    }

    /** The phone must be paired with the device (PIN) before it can launch the app. */
    public boolean requiresPairing() {
        return false;
    }

    public int getNumberOfPairingDigits() {
        return 4;
    }

    /** The id of the TV app on the device's platform; "" when the device has no config. */
    public String getAppID() {
        ScreenDeviceConfig config = getScreenDeviceConfig();
        return (null != config) ? config.mAppStoreId : "";
    }

    public boolean isGoogleCastController() {
        return false;
    }

    //-------------------------------------------
    // App state
    //-------------------------------------------

    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        notSupported("isAppInstalled", callback);
    }

    public void isAppRunning(ICommandCallback<Boolean> callback) {
        notSupported("isAppRunning", callback);
    }

    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        notSupported("isAnyAppRunning", callback);
    }

    //-------------------------------------------
    // Launch and connection
    //-------------------------------------------

    public boolean canLaunchApp() {
        return true;
    }

    /**
     * Launches the TV app; with reconnect, only a running app is accepted. Returns whether the
     * launch was started; the outcome goes to the callback.
     */
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback) {
        Logger.w(LOG_TAG, "launchApp is not supported by " + getClass().getSimpleName());
        callback.onConnectionFailure(notSupportedError("launchApp"));
        return false;
    }

    /**
     * A controller without a connection extension has no sync channel to connect: it only
     * launches the app.
     */
    @Override
    public void launchAndConnect(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback) {
        launchApp(params, reconnect, callback);
    }

    /** Launches and connects; the deeplink extension then sends the campaign's deeplink. */
    public void launchAndDeeplink(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback) {
        launchAndConnect(params, reconnect, callback);
    }

    /**
     * Leaves the TV app: with stopVideo, the app is told to exit (which stops its video) first.
     */
    @Override
    public void disconnect(boolean stopVideo, String reason) {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (stopVideo && null != syncClient) {
            syncClient.exit(reason);
        }
        disconnectFromSync();
    }

    /**
     * Stops what the controller runs on its own (e.g. a service discovery) once its device drops
     * it.
     */
    public void release() {
    }

    public void disconnectFromSync() {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (null != syncClient) {
            syncClient.disconnect();
        }
    }

    /**
     * The channel the sync client connects on: the one keyed on the TV's unique device id (which
     * the TV app knows, and some controllers also hand it at launch as "deviceid").
     */
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    //-------------------------------------------
    // App install
    //-------------------------------------------

    /** Taken from the device config's controllerInfo.canLaunchAppStore, true when unset. */
    public boolean canLaunchAppStore() {
        ScreenDeviceConfig config = getScreenDeviceConfig();
        if (null == config) {
            return false;
        }
        return JSONReader.getBoolean(config.mJson, "controllerInfo.canLaunchAppStore", true);
    }

    public void launchAppStore(ICommandCallback<Boolean> callback) {
        notSupported("launchAppStore", callback);
    }

    /** The app store's install prompt can be confirmed from the phone. */
    public boolean canConfirmAppInstall() {
        return false;
    }

    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        notSupported("confirmAppInstall", callback);
    }

    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        notSupported("cancelAppInstall", callback);
    }

    /** Calls back true once the app got installed. */
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        notSupported("pollAppInstalled", callback);
    }

    //-------------------------------------------
    // Pairing
    //-------------------------------------------

    /** A device that needs no pairing counts as paired. */
    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        if (!requiresPairing()) {
            callback.onSuccess(true);
            return;
        }
        notSupported("checkPairing", callback);
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        if (!requiresPairing()) {
            callback.onSuccess(true);
            return;
        }
        notSupported("confirmPairing", callback);
    }

    //-------------------------------------------
    // Video, through the sync client
    //-------------------------------------------

    /** Plays the video from its start (or sends its deeplink) on the TV app. */
    public void start(VideoInfo videoInfo) {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (null == syncClient) {
            Logger.w(LOG_TAG, "No sync client to start video on");
            return;
        }
        syncClient.start(videoInfo, 0);
    }

    public void stop(VideoInfo videoInfo, @BaseSyncClient.StopVideoReason String reason) {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (null != syncClient) {
            syncClient.stop(videoInfo, reason);
        }
    }

    public void play(VideoInfo videoInfo) {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (null != syncClient) {
            syncClient.play(videoInfo);
        }
    }

    public void pause(VideoInfo videoInfo) {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (null != syncClient) {
            syncClient.pause(videoInfo);
        }
    }

    public void seek(VideoInfo videoInfo, long position) {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (null != syncClient) {
            syncClient.seek(videoInfo, position);
        }
    }

    public boolean isVideoPlaying() {
        BaseSyncClient syncClient = getSyncVideoClient();
        return null != syncClient && syncClient.isVideoPlaying();
    }

    /** trackType 1 is text (captions), 2 is audio. */
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> tracks, int trackType) {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (null != syncClient) {
            syncClient.setActiveTracks(videoInfo, tracks, trackType);
        }
    }

    /** Null when there is no sync client. */
    public VideoTrackStatus getTrackStatus(int trackType) {
        BaseSyncClient syncClient = getSyncVideoClient();
        return (null != syncClient) ? syncClient.getTrackStatus(trackType) : null;
    }

    /** Captions are switched through the sync client, so any controller with one supports them. */
    public boolean supportsClosedCaptions() {
        return null != getSyncVideoClient();
    }

    /** Sends a custom event to the TV app. */
    public void sendEventWithName(@NonNull String name, @NonNull JSONObject data) {
        BaseSyncClient syncClient = getSyncVideoClient();
        if (null == syncClient) {
            Logger.w(LOG_TAG, "No sync client to send event " + name);
            return;
        }
        syncClient.sendEventWithName(name, data);
    }

    //-------------------------------------------
    // Volume
    //-------------------------------------------

    /** No kind of device lets the phone set its volume yet. */
    public boolean supportsVolumeControl() {
        return false;
    }

    /** 0 to 1. */
    public float getVolume() {
        return 0;
    }

    public void setVolume(float volume) {
        Logger.w(LOG_TAG, "setVolume is not supported by " + getClass().getSimpleName());
    }

    public void addVolumeStatusListener(IVolumeStatusListener listener) {
        if (!mVolumeStatusListeners.contains(listener)) {
            mVolumeStatusListeners.add(listener);
        }
    }

    public void removeVolumeStatusListener(IVolumeStatusListener listener) {
        mVolumeStatusListeners.remove(listener);
    }

    //-------------------------------------------
    // Utils
    //-------------------------------------------

    protected BelsarioError notSupportedError(String operation) {
        return BelsarioError.newError("COMMAND_FAILED", operation + " is not supported by " + getClass().getSimpleName());
    }

    protected void notSupported(String operation, ICommandCallback<Boolean> callback) {
        Logger.w(LOG_TAG, operation + " is not supported by " + getClass().getSimpleName());
        if (null != callback) {
            callback.onFailure(notSupportedError(operation));
        }
    }
}
