/*
 * Holds the settings passed to initialization and exposes them through getters. The constructor is
 * private, so instances come only from Builder, which writes one object's fields directly and
 * hands that same object back from build(). Most fields also have setters on the built object, so
 * the settings stay mutable afterwards. The proxy host is the exception: only Builder can set it.
 */
package tv.belsario.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Belsario options to be passed to initialization
 */
public final class BelsarioOptions {

    /**
     * Defaults to true, so production mode is on unless enableProduction(false) is called on the
     * builder or on the built object.
     */
    private boolean isProduction = true;
    /**
     * Stays null unless Builder.setConfigServiceProxyHost sets it; the built object has no setter
     * for it, so it is fixed once build() returns.
     */
    private String configServiceProxyHost = null;
    private LayoutsConfig layoutsConfig;
    private IAuthenticationAdapter authenticationAdapter;
    private IAuthorizationAdapter authorizationAdapter;
    private JSONObject customMetricsAttributes;
    /**
     * Defaults to true, like isProduction.
     */
    private boolean isUIWorkflowConfigFetchWaiterEnabled = true;

    /**
     * Private so that Builder is the only way to obtain an instance.
     */
    private BelsarioOptions() {}

    public void enableProduction(boolean isProduction) {
        this.isProduction = isProduction;
    }

    public boolean isProduction() {
        return isProduction;
    }

    @Nullable
    public String getConfigServiceProxyHost() {
        return configServiceProxyHost;
    }

    public void setLayoutsConfig(@NonNull LayoutsConfig layoutsConfig) {
        this.layoutsConfig = layoutsConfig;
    }

    @Nullable
    public LayoutsConfig getLayoutsConfig() {
        return layoutsConfig;
    }

    public void setAuthenticationAdapter(@NonNull IAuthenticationAdapter authenticationAdapter) {
        this.authenticationAdapter = authenticationAdapter;
    }

    @Nullable
    public IAuthenticationAdapter getAuthenticationAdapter() {
        return authenticationAdapter;
    }

    public void setAuthorizationAdapter(@NonNull IAuthorizationAdapter authorizationAdapter) {
        this.authorizationAdapter = authorizationAdapter;
    }

    @Nullable
    public IAuthorizationAdapter getAuthorizationAdapter() {
        return this.authorizationAdapter;
    }

    public void setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
        this.customMetricsAttributes = customMetricsAttributes;
    }

    @Nullable
    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    public void enableUIWorkflowConfigFetchWaiter(boolean isUIWorkflowConfigFetchWaiterEnabled) {
        this.isUIWorkflowConfigFetchWaiterEnabled = isUIWorkflowConfigFetchWaiterEnabled;
    }

    public boolean isUIWorkflowConfigFetchWaiterEnabled() {
        return isUIWorkflowConfigFetchWaiterEnabled;
    }

    /**
     * Builder
     */
    public static class Builder {

        /**
         * Created once per Builder; every builder setter writes straight into this same object.
         */
        @NonNull
        private final BelsarioOptions options;

        public Builder() {
            options = new BelsarioOptions();
        }

        @NonNull
        public Builder enableProduction(boolean isProduction) {
            options.isProduction = isProduction;
            return this;
        }

        @NonNull
        public Builder setConfigServiceProxyHost(@Nullable String configServiceProxyHost) {
            // Accepts null, which leaves the host unset.
            options.configServiceProxyHost = configServiceProxyHost;
            return this;
        }

        @NonNull
        public Builder setLayoutsConfig(@NonNull LayoutsConfig layoutsConfig) {
            options.layoutsConfig = layoutsConfig;
            return this;
        }

        @NonNull
        public Builder setAuthenticationAdapter(@NonNull IAuthenticationAdapter authenticationAdapter) {
            options.authenticationAdapter = authenticationAdapter;
            return this;
        }

        @NonNull
        public Builder setAuthorizationAdapter(@NonNull IAuthorizationAdapter authorizationAdapter) {
            options.authorizationAdapter = authorizationAdapter;
            return this;
        }

        @NonNull
        public Builder setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
            options.customMetricsAttributes = customMetricsAttributes;
            return this;
        }

        @NonNull
        public Builder enableUIWorkflowConfigFetchWaiter(boolean isUIWorkflowConfigFetchWaiterEnabled) {
            options.isUIWorkflowConfigFetchWaiterEnabled = isUIWorkflowConfigFetchWaiterEnabled;
            return this;
        }

        @NonNull
        public BelsarioOptions build() {
            // Returns the builder's single instance rather than a new one, so calling build()
            // twice yields the same object and later Builder calls also change options already
            // handed out.
            return options;
        }
    }
}
