// Sync client of the host's Cast receiver: the DefaultSyncClient protocol carried on a Cast
// custom namespace of the current Cast session instead of the sync relay.
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import androidx.annotation.NonNull;

import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastChannel;

public class GCCustomChannelClient extends DefaultSyncClient {

    @Override
    protected BaseChannel createChannel(@NonNull String channelID) {
        return new GoogleCastChannel(channelID);
    }
}
