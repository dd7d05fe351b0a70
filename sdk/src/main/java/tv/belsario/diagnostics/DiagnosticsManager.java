// Created once at SDK init: logs the runtime facts that help read a field log (OS, device,
// memory, processors).
package tv.belsario.diagnostics;

import android.os.Build;

import tv.belsario.utils.Logger;

public class DiagnosticsManager {

    private static final String LOG_TAG = DiagnosticsManager.class.getSimpleName();

    public DiagnosticsManager() {
        Runtime runtime = Runtime.getRuntime();
        Logger.i(LOG_TAG, "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + ", device " + Build.MANUFACTURER + " " + Build.MODEL
                + ", processors " + runtime.availableProcessors()
                + ", max memory " + (runtime.maxMemory() / (1024 * 1024)) + " MB");
    }
}
