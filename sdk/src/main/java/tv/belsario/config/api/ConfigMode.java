// Where ConfigManager's config stands in its fetch lifecycle.
package tv.belsario.config.api;

public enum ConfigMode {
    /** No fetch since initWithoutFetch. */
    CONFIG_FETCH_NOT_STARTED_MODE,
    /** A fetch is running. */
    CONFIG_FETCH_IN_PROGRESS_MODE,
    /** The config from the cloud config service is loaded and the SDK is active. */
    CONFIG_SERVICE_MODE,
    /** The last fetch failed or its config disables the SDK: no config is loaded. */
    NO_CONFIG_MODE
}
