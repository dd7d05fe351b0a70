// Thread helper of the SDK: posts work to the main (UI) thread, runs work in the background
// and schedules delayed or periodic tasks.
package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AsyncManager {

    private static final Handler sUIHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sBackgroundExecutor =
            Executors.newCachedThreadPool(newThreadFactory("belsario-bg-"));
    private static final ScheduledExecutorService sScheduledExecutor =
            Executors.newScheduledThreadPool(2, newThreadFactory("belsario-timer-"));

    private AsyncManager() {
    }

    /** Posts the task to the main thread; it runs later even when called from there. */
    public static void runOnUI(Runnable task) {
        sUIHandler.post(task);
    }

    public static void runOnUIDelayed(Runnable task, long delayMillis) {
        sUIHandler.postDelayed(task, delayMillis);
    }

    /** Removes a task posted with runOnUI / runOnUIDelayed that has not run yet. */
    public static void cancelUIRunnable(Runnable task) {
        sUIHandler.removeCallbacks(task);
    }

    public static Future<?> runInBackground(Runnable task) {
        return sBackgroundExecutor.submit(task);
    }

    public static ScheduledFuture<?> scheduleTask(Runnable task, long delay, TimeUnit unit) {
        return sScheduledExecutor.schedule(task, delay, unit);
    }

    public static ScheduledFuture<?> scheduleTaskAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return sScheduledExecutor.scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    private static ThreadFactory newThreadFactory(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
