// State of the cast icon (RemoteButton, CastIconProxy): SDK inactive, no TV found, not connected,
// connecting, connected.
package tv.belsario.api;

public enum CastingState {
    DEACTIVATED,
    UNAVAILABLE,
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
