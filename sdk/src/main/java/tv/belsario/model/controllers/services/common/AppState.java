// State of an app on a TV as its controller reads it (DIAL app resource, Samsung MSF status).
package tv.belsario.model.controllers.services.common;

public enum AppState {
    INVALID,
    RUNNING,
    STOPPED,
    INSTALLABLE,
    NOT_AVAILABLE
}
