// Tracks whether the host app is in the foreground and which of its activities is visible, from
// the Application's activity lifecycle callbacks.
package tv.belsario.utils.appstatemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import tv.belsario.utils.Logger;

public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = AppStateMonitor.class.getSimpleName();

    private static AppStateMonitor sInstance;

    private Application mApplication;
    /** Activities between onStart and onStop; the app is in the foreground while above 0. */
    private int mStartedActivityCount = 0;
    /** The last resumed activity, cleared when it pauses. Weak, so it never leaks an Activity. */
    private WeakReference<Activity> mVisibleActivity = new WeakReference<>(null);

    public static synchronized AppStateMonitor getInstance() {
        if (null == sInstance) {
            sInstance = new AppStateMonitor();
        }
        return sInstance;
    }

    /**
     * Registers the lifecycle callbacks once; activities already started before this call are
     * not seen until their next transition.
     */
    public void init(@NonNull Application application) {
        if (null != mApplication) {
            Logger.w(LOG_TAG, "Already initialized");
            return;
        }
        mApplication = application;
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public boolean isAppInForeground() {
        return mStartedActivityCount > 0;
    }

    @Nullable
    public Activity getVisibleActivity() {
        return mVisibleActivity.get();
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        mStartedActivityCount++;
        if (1 == mStartedActivityCount) {
            Logger.d(LOG_TAG, "App entered foreground");
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mVisibleActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity == mVisibleActivity.get()) {
            mVisibleActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (mStartedActivityCount > 0) {
            mStartedActivityCount--;
        }
        if (0 == mStartedActivityCount) {
            Logger.d(LOG_TAG, "App entered background");
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
