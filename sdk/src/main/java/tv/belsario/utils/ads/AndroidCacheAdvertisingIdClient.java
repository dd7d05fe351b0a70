// Fetches and caches the phone's advertising id, again each time the app comes to the
// foreground. No advertising id provider (Google Play services) is part of this build, so the
// lookup finds no id and nothing is cached.
package tv.belsario.utils.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class AndroidCacheAdvertisingIdClient {

    private static final String LOG_TAG = AndroidCacheAdvertisingIdClient.class.getSimpleName();

    private static AndroidCacheAdvertisingIdClient sInstance;

    @Nullable
    private volatile String mCachedAdId = null;
    private boolean mIsListening = false;

    public static synchronized AndroidCacheAdvertisingIdClient getInstance() {
        if (null == sInstance) {
            sInstance = new AndroidCacheAdvertisingIdClient();
        }
        return sInstance;
    }

    /**
     * Looks the id up in the background (the platform lookup may block) and caches the result.
     */
    public void fetchAndCacheAdId() {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                mCachedAdId = fetchAdId();
                Logger.d(LOG_TAG, "Advertising id " + (null != mCachedAdId ? "cached" : "not available"));
            }
        });
    }

    /**
     * Refetches the id whenever the app process comes to the foreground, since the user may
     * have reset it meanwhile. Must be called on the main thread; later calls do nothing.
     */
    public void listenForAppStateChanges() {
        if (mIsListening) {
            return;
        }
        mIsListening = true;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                fetchAndCacheAdId();
            }
        });
    }

    /**
     * The platform lookup. Without an advertising id provider in this build there is no id.
     */
    @Nullable
    private String fetchAdId() {
        return null;
    }
}
