// Decorator of a device controller: forwards every call to the controller it wraps. Extensions
// (connection, disconnection, deeplink, metrics) override the calls they add behaviour to.
package tv.belsario.model.controllers.devices.extensions;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.utils.ICommandCallback;

/**
 * Each method this class overrides is forwarded to the wrapped controller, so a chain of
 * extensions ends at one concrete controller holding the real state: controller type, sync client
 * and volume listeners. Subclasses override only the calls they change and reach the next layer
 * through super or mExtendedClient. The wrapped controller's DeviceInstance is shared, so
 * mDeviceInstance is the same object at every layer. Inherited fields read directly, such as
 * mSyncVideoClient and mControlURL, belong to this layer and are not set by this constructor; only
 * the methods reach the wrapped controller.
 */
public class DeviceClientExtension extends DeviceController {

    /** The controller (or extension) this one wraps. */
    protected final DeviceController mExtendedClient;

    public DeviceClientExtension(DeviceController extendedClient) {
        // extendedClient must not be null: reading its mDeviceInstance here throws before any
        // forwarding can happen.
        super(extendedClient.mDeviceInstance);
        mExtendedClient = extendedClient;
    }

    @Override
    public void setDeviceControllerType(DeviceControllerType deviceControllerType) {
        // The type is stored only in the innermost controller; this layer's own field stays
        // UNKNOWN, which is why the getter below is forwarded too.
        mExtendedClient.setDeviceControllerType(deviceControllerType);
    }

    @Override
    public DeviceControllerType getDeviceControllerType() {
        return mExtendedClient.getDeviceControllerType();
    }

    @Override
    public BaseSyncClient getSyncVideoClient() {
        // AppConnectionExtension calls this to find the client it connects, so it gets the wrapped
        // controller's client, not this layer's unset field.
        return mExtendedClient.getSyncVideoClient();
    }

    @Override
    public int getResponsivenessCheckLevel() {
        // The disconnection monitor's check level (0 to 3) is decided by the concrete controller,
        // whatever layers wrap it.
        return mExtendedClient.getResponsivenessCheckLevel();
    }

    @Override
    public boolean requiresAppInstall() {
        return mExtendedClient.requiresAppInstall();
    }

    @Override
    public boolean requiresPairing() {
        return mExtendedClient.requiresPairing();
    }

    @Override
    public int getNumberOfPairingDigits() {
        return mExtendedClient.getNumberOfPairingDigits();
    }

    @Override
    public String getAppID() {
        return mExtendedClient.getAppID();
    }

    @Override
    public boolean isGoogleCastController() {
        return mExtendedClient.isGoogleCastController();
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mExtendedClient.isAppInstalled(callback);
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mExtendedClient.isAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        mExtendedClient.isAnyAppRunning(callback);
    }

    @Override
    public boolean canLaunchApp() {
        return mExtendedClient.canLaunchApp();
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback) {
        return mExtendedClient.launchApp(params, reconnect, callback);
    }

    @Override
    public void launchAndConnect(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback) {
        // With no extension overriding it, this ends in the base DeviceController.launchAndConnect
        // of the innermost controller, which only launches the app.
        mExtendedClient.launchAndConnect(params, reconnect, callback);
    }

    @Override
    public void launchAndDeeplink(HashMap<String, String> params, boolean reconnect, IAppConnectionCallback callback) {
        // The wrapped object's launchAndDeeplink calls its own launchAndConnect, so a
        // launchAndConnect override in a subclass of this class is not run on this path.
        mExtendedClient.launchAndDeeplink(params, reconnect, callback);
    }

    @Override
    public void disconnect(boolean stopVideo, String reason) {
        // The wrapped controller's base disconnect calls its own disconnectFromSync, not this
        // layer's; AppConnectionExtension therefore cancels its hello before calling super.
        mExtendedClient.disconnect(stopVideo, reason);
    }

    @Override
    public void release() {
        mExtendedClient.release();
    }

    @Override
    public void disconnectFromSync() {
        mExtendedClient.disconnectFromSync();
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // The channel AppConnectionExtension connects on is chosen here by the wrapped controller,
        // keyed by default on the device id.
        return mExtendedClient.getDefaultSyncChannelConfig();
    }

    @Override
    public boolean canLaunchAppStore() {
        // Reads the shared DeviceInstance's config through the wrapped controller, so with no
        // active config the answer is false.
        return mExtendedClient.canLaunchAppStore();
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        mExtendedClient.launchAppStore(callback);
    }

    @Override
    public boolean canConfirmAppInstall() {
        return mExtendedClient.canConfirmAppInstall();
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        mExtendedClient.confirmAppInstall(callback);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        mExtendedClient.cancelAppInstall(callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mExtendedClient.pollAppInstalled(callback);
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        mExtendedClient.checkPairing(callback);
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        // Whether pairing is skipped with true is decided by the wrapped object's requiresPairing,
        // not this layer's.
        mExtendedClient.confirmPairing(pin, callback);
    }

    @Override
    public void start(VideoInfo videoInfo) {
        // The check for a missing sync client, and its warning, happen in the innermost
        // controller.
        mExtendedClient.start(videoInfo);
    }

    @Override
    public void stop(VideoInfo videoInfo, @BaseSyncClient.StopVideoReason String reason) {
        mExtendedClient.stop(videoInfo, reason);
    }

    @Override
    public void play(VideoInfo videoInfo) {
        mExtendedClient.play(videoInfo);
    }

    @Override
    public void pause(VideoInfo videoInfo) {
        mExtendedClient.pause(videoInfo);
    }

    @Override
    public void seek(VideoInfo videoInfo, long position) {
        mExtendedClient.seek(videoInfo, position);
    }

    @Override
    public boolean isVideoPlaying() {
        return mExtendedClient.isVideoPlaying();
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> tracks, int trackType) {
        mExtendedClient.setActiveTracks(videoInfo, tracks, trackType);
    }

    @Override
    public VideoTrackStatus getTrackStatus(int trackType) {
        return mExtendedClient.getTrackStatus(trackType);
    }

    @Override
    public boolean supportsClosedCaptions() {
        // True only when the wrapped chain reports a sync client, since the base decides by
        // getSyncVideoClient.
        return mExtendedClient.supportsClosedCaptions();
    }

    @Override
    public void sendEventWithName(@NonNull String name, @NonNull JSONObject data) {
        mExtendedClient.sendEventWithName(name, data);
    }

    @Override
    public boolean supportsVolumeControl() {
        return mExtendedClient.supportsVolumeControl();
    }

    @Override
    public float getVolume() {
        return mExtendedClient.getVolume();
    }

    @Override
    public void setVolume(float volume) {
        mExtendedClient.setVolume(volume);
    }

    @Override
    public void addVolumeStatusListener(IVolumeStatusListener listener) {
        // Listeners go into the wrapped controller's list, where duplicates are skipped; this
        // layer's own list stays empty, so removal must also be forwarded.
        mExtendedClient.addVolumeStatusListener(listener);
    }

    @Override
    public void removeVolumeStatusListener(IVolumeStatusListener listener) {
        mExtendedClient.removeVolumeStatusListener(listener);
    }
}
