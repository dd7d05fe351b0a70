// Single place the SDK reads its UI configuration from (card texts and layouts, flow switches):
// the host's card texts first, then the cloud config, then the built-in defaults, their placeholders
// filled on the way out.
package tv.belsario.ui.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.ui.config.source.AbstractUiConfigSource;
import tv.belsario.ui.config.source.CloudUiConfigSource;
import tv.belsario.ui.config.source.DefaultUiConfigSource;
import tv.belsario.ui.config.source.EnrichedTextUiConfigSource;
import tv.belsario.ui.config.source.NewApiUiConfigSource;

public final class UiConfigManager extends AbstractUiConfigSource {

    /**
     * Cloud window in which one smart help sub flow is forced to run again:
     * data.items.uiConfig.flowConfig.smartHelp.reset = { "startTime", "endTime" (epoch ms),
     * "forceSubflow" ("castIntroduction" | "smartInstall" | "smartHandoff"),
     * "storeSuccessOn" ("onStart" | "onShow") }.
     */
    private static final String[] SMART_HELP_RESET_PATH =
            {"data", "items", "uiConfig", "flowConfig", "smartHelp", "reset"};

    private static UiConfigManager sInstance;

    public static synchronized UiConfigManager getInstance() {
        if (null == sInstance) {
            sInstance = new UiConfigManager();
        }
        return sInstance;
    }

    private UiConfigManager() {
        super(new EnrichedTextUiConfigSource(new NewApiUiConfigSource(
                new CloudUiConfigSource(new DefaultUiConfigSource(), ConfigManager.getInstance()))));
    }

    // ----------------------------------------------------------------------
    // Smart help reset window (cloud only)
    // ----------------------------------------------------------------------

    /**
     * Start of the reset window in epoch ms, 0 when none is configured.
     */
    public long getFlowSmartHelpResetStartTime() {
        return JSONReadHelper.readLong(getSmartHelpResetConfig(), "startTime").getValueOrDefault(0L);
    }

    /**
     * End of the reset window in epoch ms, 0 when none is configured.
     */
    public long getFlowSmartHelpResetEndTime() {
        return JSONReadHelper.readLong(getSmartHelpResetConfig(), "endTime").getValueOrDefault(0L);
    }

    /**
     * The sub flow to run again, or an empty string for none.
     */
    @NonNull
    public String getFlowSmartHelpResetForceSubflow() {
        return JSONReadHelper.readString(getSmartHelpResetConfig(), "forceSubflow").getValueOrDefault("");
    }

    /**
     * When the reset counts as done ("onStart" or "onShow"), or an empty string.
     */
    @NonNull
    public String getFlowSmartHelpResetStoreSuccessOn() {
        return JSONReadHelper.readString(getSmartHelpResetConfig(), "storeSuccessOn").getValueOrDefault("");
    }

    /**
     * Walks the path in the fetched config; an array on the way stands for its first element.
     */
    @Nullable
    private JSONObject getSmartHelpResetConfig() {
        Object current = ConfigManager.getInstance().getJson();
        for (String key : SMART_HELP_RESET_PATH) {
            if (current instanceof JSONArray) {
                current = ((JSONArray) current).opt(0);
            }
            if (!(current instanceof JSONObject)) {
                return null;
            }
            current = ((JSONObject) current).opt(key);
        }
        return current instanceof JSONObject ? (JSONObject) current : null;
    }
}
