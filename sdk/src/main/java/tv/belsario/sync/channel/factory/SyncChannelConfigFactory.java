// Builds sync channel configs.
package tv.belsario.sync.channel.factory;

import androidx.annotation.NonNull;

import tv.belsario.config.api.SyncChannelConfig;

public class SyncChannelConfigFactory {

    /**
     * A channel keyed on the id named idKey (e.g. "device_id", the TV's unique device id that the
     * controller hands its TV app at launch). A sync client joins it for one device by connecting
     * with that id as alias: the channel "<idKey>:<id>".
     */
    public static SyncChannelConfig createPubnubChannelConfig(@NonNull String idKey) {
        return new SyncChannelConfig(idKey);
    }
}
