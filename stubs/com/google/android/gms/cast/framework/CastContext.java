// Stand-in for Google Play services Cast framework's
// com.google.android.gms.cast.framework.CastContext: the app-wide Cast state, here only the
// receiver app id the next session should launch.
package com.google.android.gms.cast.framework;

public class CastContext {

    private static CastContext sSharedInstance;

    private String mReceiverApplicationId;

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance() {
        if (null == sSharedInstance) {
            sSharedInstance = new CastContext();
        }
        return sSharedInstance;
    }

    public synchronized void setReceiverApplicationId(String applicationId) {
        mReceiverApplicationId = applicationId;
    }
}
