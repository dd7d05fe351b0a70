// Stand-in for Google Play services' com.google.android.gms.common.api.Api: an API a
// GoogleApiClient is built for (e.g. Cast.API), with O its options. Here each Api also says how a
// client of it connects and disconnects, which Play services does itself.
package com.google.android.gms.common.api;

import java.io.IOException;

public abstract class Api<O> {

    /**
     * Opens the client's connection with the options; called on the client's own thread.
     */
    protected abstract void connect(GoogleApiClient client, O options) throws IOException;

    protected abstract void disconnect(GoogleApiClient client);

    /**
     * Tells the client that its connection is gone.
     */
    public final void connectionLost(GoogleApiClient client) {
        client.onConnectionLost();
    }
}
