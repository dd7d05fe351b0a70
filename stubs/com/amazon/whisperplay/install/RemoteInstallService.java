// Stand-in for Amazon WhisperPlay's com.amazon.whisperplay.install.RemoteInstallService (served by
// no registry here): a Fire TV found on the LAN that can install an app from its store by ASIN.
package com.amazon.whisperplay.install;

import java.util.concurrent.Future;

public interface RemoteInstallService {

    /**
     * Called once the future's outcome is known; future.get() then returns or throws at once.
     */
    interface FutureListener<V> {

        void futureIsNow(Future<V> future);
    }

    /**
     * A future whose outcome can also be waited for without blocking.
     */
    interface AsyncFuture<V> extends Future<V> {

        void getAsync(FutureListener<V> listener);
    }

    String getName();

    AsyncFuture<Void> installByASIN(String asin);
}
