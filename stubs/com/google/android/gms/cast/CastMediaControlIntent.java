// Stand-in for Google Play services Cast's com.google.android.gms.cast.CastMediaControlIntent:
// the MediaRouter control category that selects Cast routes able to run a given receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
