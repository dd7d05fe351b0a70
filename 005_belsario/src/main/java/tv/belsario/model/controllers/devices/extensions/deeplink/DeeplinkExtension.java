/*
 * Adds a SmartHandoff step to the app launch flow. launchAndDeeplink gives launchAndConnect a
 * wrapper callback that logs each event and passes it unchanged to the caller's callback. When a
 * connection succeeds on a handoff device, the wrapper sends the campaign deeplink through the
 * instance's own device controller. Then, 2000 ms later on the main thread, it disconnects and
 * reports a disconnection to the caller. Progress, failure and disconnection events are only
 * logged and forwarded.
 */
package tv.belsario.model.controllers.devices.extensions.deeplink;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Device controller extension responsible for triggering deep links after connection.
 * For SmartHandoff devices it sends the campaign deeplink once connected and then
 * disconnects after a short delay.
 */
public class DeeplinkExtension extends DeviceClientExtension {

    private static final String LOG_TAG = "DeeplinkExtension";

   public DeeplinkExtension(DeviceController baseClient) {
        super(baseClient);
    }

    /**
     * Every wrapper method calls appConnectionCallback without a null check, so the caller must
     * pass a non-null callback.
     */
    @Override
    public void launchAndDeeplink(HashMap<String, String> launchParams, boolean shouldRetry, final IAppConnectionController.IAppConnectionCallback appConnectionCallback) {
        Logger.v(LOG_TAG, "launchAndDeeplink called with params: null, reconnect: " + shouldRetry);
        
        // Wrap the provided callback with logging and SmartHandoff deeplink handling
        launchAndConnect(launchParams, shouldRetry, new IAppConnectionController.IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int step, String message, int totalSteps) {
                Logger.v(LOG_TAG, "Connection progress: " + step + "/" + totalSteps + " - " + message);
                appConnectionCallback.onProgressUpdate(step, message, totalSteps);
            }

            @Override
            public void onConnectionSuccess() {
                // The caller hears of success before the deeplink is sent. For handoff devices,
                // one more onDisconnection comes later from the delayed task.
                Logger.v(LOG_TAG, "Connection successful");
                appConnectionCallback.onConnectionSuccess();

                // Check if this is a SmartHandoff campaign and trigger deeplink for connection success
                if (mDeviceInstance.isHandoffDevice()) {
                    // This cast holds only when a handoff device is a SmartHandoffDeviceInstance.
                    // Otherwise it throws ClassCastException here, outside the catch in deeplink.
                    deeplink((SmartHandoffDeviceInstance) mDeviceInstance, appConnectionCallback);
                    
                    // Disconnect after deeplink for connection success scenario
                    // Add a small delay to ensure deeplink is sent before disconnection
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // The delayed task is scheduled once deeplink returns normally, which it
                        // also does when the link is empty, when the controller is null, or after
                        // a caught exception. The disconnect is therefore scheduled after any of
                        // those outcomes.
                        disconnect(false, "USER_INVOKED_DISCONNECT");
                        // The caller gets this notice directly, not through the wrapper's
                        // onDisconnection, so the wrapper's logging never sees it.
                        appConnectionCallback.onDisconnection(
                                BelsarioError.newError("GENERIC_ERROR", "SmartHandoff deeplink sent, disconnecting."));
                    }, 2000);
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Connection failed with error: " + error.getMessage());
                appConnectionCallback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.v(LOG_TAG, "Disconnected with error: " + (error != null ? error.getMessage() : "null"));
                appConnectionCallback.onDisconnection(error);
            }
        });
    }

    /**
     * Sends the link as the deeplink metadata of a new VideoInfo, by calling start on the
     * instance's own controller. Failures are only logged and never reach the callback.
     */
    private void deeplink(SmartHandoffDeviceInstance deviceInstance, IAppConnectionController.IAppConnectionCallback appConnectionCallback) {
        try {
            String deepLink = deviceInstance.getCampaignDeeplink();
            // An empty deeplink ends the method after a warning, so nothing is sent.
            if (deepLink.isEmpty()) {
                Logger.w(LOG_TAG, "No deeplink configured for SmartHandoff campaign");
                return;
            }
            
            Logger.d(LOG_TAG, "Sending SmartHandoff deeplink: " + deepLink + " to device: " + deviceInstance.mFriendlyName);
            
            // Create VideoInfo with deeplink metadata
            VideoInfo v = new VideoInfo();
            v.getMetadata().setDeeplink(deepLink);
            
            // Call controller.start with the deeplink
            if (deviceInstance.mDeviceController != null) {
                deviceInstance.mDeviceController.start(v);
                Logger.d(LOG_TAG, "Deeplink sent successfully");
            } else {
                Logger.w(LOG_TAG, "Device controller is null, cannot send deeplink");
            }
        } catch (Exception e) {
            // Catching every Exception keeps an error in start from reaching the connection
            // callback that called this method.
            Logger.e(LOG_TAG, "Error sending SmartHandoff deeplink: " + e.getMessage());
        }
    }

    
}
