// Asks a TV whether this phone is paired with it.
package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

public interface IPairingCheckController {

    /** Calls back true when paired; false when the TV now shows a PIN to enter. */
    void checkPairing(ICommandCallback<Boolean> callback);
}
