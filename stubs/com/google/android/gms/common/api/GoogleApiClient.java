// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the
// connection to Play services a Cast session runs over; subclasses say whether it is connected.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public abstract boolean isConnected();
}
