// The cloud config's "uiConfig" section: texts, layouts and flow switches of the SDK's cards,
// read by CloudUiConfigSource. "cardConfig" holds one object per card, "flowConfig" one per flow.
package tv.belsario.config.api.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class UIConfig extends ConfigNode {

    @NonNull private final UICardConfig mCardConfig;
    @NonNull private final UIFlowConfig mFlowConfig;

    public UIConfig(@Nullable JSONObject json) {
        super(json);
        mCardConfig = new UICardConfig(child("cardConfig"));
        mFlowConfig = new UIFlowConfig(child("flowConfig"));
    }

    @NonNull
    public UICardConfig getUICardConfig() {
        return mCardConfig;
    }

    @NonNull
    public UIFlowConfig getUIFlowConfig() {
        return mFlowConfig;
    }
}
