// On/off state of a discovered service (ServiceInstance.mOnOff).
package tv.belsario.model.types.services;

public enum Status {
    ON("ON"),
    OFF("OFF"),
    /** Was on, and a sibling service went away: not known to be off yet. */
    VERIFYING("VER"),
    INVALID("INV");

    private final String mString;

    Status(String string) {
        mString = string;
    }

    /** Short form for the log tables, e.g. "INV". */
    public String getString() {
        return mString;
    }
}
