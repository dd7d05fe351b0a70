// Sends remote-control keys to a TV, for the on-screen keypad remote (KeypadRemoteView).
package tv.belsario.ui.presentations.views.digitalRemotes;

import androidx.annotation.NonNull;

import tv.belsario.model.controllers.KeyCode;

public interface KeycodeSender {

    void sendKeycode(@NonNull KeyCode keyCode);
}
