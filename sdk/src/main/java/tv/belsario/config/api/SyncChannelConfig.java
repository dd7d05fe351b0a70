// Describes the sync channel a sync client connects on (made by SyncChannelConfigFactory or a
// device controller's getDefaultSyncChannelConfig()).
package tv.belsario.config.api;

import androidx.annotation.NonNull;

public class SyncChannelConfig {

    @NonNull private final String mChannelId;

    public SyncChannelConfig(@NonNull String channelId) {
        mChannelId = channelId;
    }

    @NonNull
    public String getChannelId() {
        return mChannelId;
    }

    @Override
    public String toString() {
        return "SyncChannelConfig(" + mChannelId + ")";
    }
}
