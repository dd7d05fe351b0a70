package tv.belsario.api.session;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

/**
 * <p>Client to get object handles on the current sender session</p>
 * <p> Use this object to access remote player {@link BelsarioScreen}</p>
 */
public class BelsarioSession {

    private static final String LOG_TAG = "VZBSDK_BelsarioSession";

    private BelsarioScreen mBelsarioScreen;
    private VolumeClient mVolumeClient;
    private VideoClient mVideoClient;
    private DeviceController mDeviceController;
    private BelsarioEventManager belsarioEventManager;

    private BelsarioSession() {
        throw new RuntimeException("Must initialize BelsarioSession with a DeviceInstance");
    }

    // Not part of the public API
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public BelsarioSession(DeviceInstance device) {
        mBelsarioScreen = new BelsarioScreen(device);
        mVolumeClient = new VolumeClient(device.mDeviceController);
        // The video client wraps the shared CurrentVideoModel instance, not anything taken from
        // this device.
        mVideoClient = new VideoClient(CurrentVideoModel.getInstance());
        mDeviceController = device.mDeviceController;
        // Built from mDeviceController, so this must stay after that field is assigned.
        belsarioEventManager = new BelsarioEventManager(mDeviceController);
    }

    /**
     * Send an event to the receiver.
     *
     * @param name Name of the event to be sent to remote receiver.
     * @param data Data payload for the event.
     */
    @Deprecated
    public void sendEventWithName(@NonNull String name, @NonNull JSONObject data) {
        // Logs the full data payload at debug level.
        Logger.d(LOG_TAG, "Send event = " + name + " with data = " + data);
        belsarioEventManager.sendEventWithName(name, data);
    }

    // Public APIs


    /**
     * To get the remote screen connected in the current {@link BelsarioSession}
     **/
    public BelsarioScreen getBelsarioScreen() {
        return mBelsarioScreen;
    }

    /**
     * To get the volume client for the current {@link BelsarioSession}
     **/
    public VolumeClient getVolumeClient() {
        return mVolumeClient;
    }

    /**
     * To get the video client for the current {@link BelsarioSession}
     **/
    public VideoClient getVideoClient() {
        return mVideoClient;
    }

    public BelsarioEventManager getBelsarioEventManager() {
        return belsarioEventManager;
    }

    // Internal methods


    // Not part of the public API
    void tearDown() {
        // Only the volume and video clients are torn down; the screen and event manager are left
        // as they are.
        mVolumeClient.tearDown();
        mVideoClient.tearDown();
    }

}
