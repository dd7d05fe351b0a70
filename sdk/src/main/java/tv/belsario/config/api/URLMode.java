// Which cloud config service ConfigManager talks to: the production or staging host, or the host
// given as proxy host (BelsarioOptions.setConfigServiceProxyHost), e.g. a local stand-in.
package tv.belsario.config.api;

public enum URLMode {
    PRODUCTION,
    STAGING,
    PROXY_HOST
}
