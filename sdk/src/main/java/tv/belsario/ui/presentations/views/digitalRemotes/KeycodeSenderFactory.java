// Makes the KeycodeSender of a TV for the on-screen keypad: a Roku gets its keys over ECP, as its
// own remote's keys; other TVs have no keypad sender (null).
package tv.belsario.ui.presentations.views.digitalRemotes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.services.ecp.ECPController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * A private constructor leaves the static create as the only entry point.
 */
public final class KeycodeSenderFactory {

    private static final String LOG_TAG = KeycodeSenderFactory.class.getSimpleName();

    private KeycodeSenderFactory() {
    }

    @Nullable
    public static KeycodeSender create(@Nullable DeviceInstance device) {
        // A null result is allowed: KeypadRemoteView accepts a null sender and then ignores key
        // presses.
        if (null == device || DeviceType.ROKU != device.getDeviceType()) {
            return null;
        }
        // This assumes the ECP entry in mServices is an SSDPServiceInstance. A Roku without that
        // entry also gets null.
        SSDPServiceInstance ecp = (SSDPServiceInstance) device.mServices.get(ServiceType.ECP);
        if (null == ecp) {
            return null;
        }
        // Key presses name no channel
        final ECPController ecpController = new ECPController(null, ecp);
        // One ECPController is built per sender and reused for every key sent through it.
        return new KeycodeSender() {
            @Override
            public void sendKeycode(@NonNull final KeyCode keyCode) {
                // Sending is asynchronous. Its outcome is only logged: the Boolean result is
                // ignored, and a failure does not reach the caller.
                ecpController.cmdSendKey(keyCode, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean sent) {
                        Logger.v(LOG_TAG, "Sent " + keyCode);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.w(LOG_TAG, "Could not send " + keyCode + ": " + error);
                    }
                });
            }
        };
    }
}
