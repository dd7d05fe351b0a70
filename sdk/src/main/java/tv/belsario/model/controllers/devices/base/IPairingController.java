// Pairs this phone with a TV using the PIN the TV shows.
package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

public interface IPairingController {

    /** Calls back true when the TV accepted the PIN. */
    void confirmPairing(String pin, ICommandCallback<Boolean> callback);
}
