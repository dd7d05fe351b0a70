// Whether the SDK may run, as the last config fetch decided: ACTIVE after a fetched config that
// enables it, INACTIVE otherwise (no config yet, fetch failed, or the config disables the SDK).
package tv.belsario.config.api;

public enum SDKMode {
    ACTIVE,
    INACTIVE
}
