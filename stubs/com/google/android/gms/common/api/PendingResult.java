// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: a result
// that arrives later, handed to the callback set on it.
package com.google.android.gms.common.api;

public interface PendingResult<R> {

    void setResultCallback(ResultCallback<? super R> callback);
}
