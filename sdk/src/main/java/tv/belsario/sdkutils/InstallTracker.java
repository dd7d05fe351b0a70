// Times the steps of an app install card for its stage metrics: the time in the current step
// (since the last reset) and the time since the card started, in milliseconds.
package tv.belsario.sdkutils;

import android.os.SystemClock;

public class InstallTracker {

    private long mStartTime;
    private long mStepStartTime;

    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
        mStepStartTime = mStartTime;
    }

    /**
     * A new step begins now.
     */
    public void reset() {
        mStepStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds in the current step, the stage time of MetricsAdapter.logStage.
     */
    public long getTrackingId() {
        return SystemClock.elapsedRealtime() - mStepStartTime;
    }

    /**
     * Milliseconds since start(), the total time of MetricsAdapter.logStage.
     */
    public long getSessionId() {
        return SystemClock.elapsedRealtime() - mStartTime;
    }
}
