// SDK-wide log facade over android.util.Log. The level set with setLogLevel decides what is
// written: NONE nothing, INFO i/w/e/wtf, VERBOSE everything (d and v too).
package tv.belsario.utils;

import android.util.Log;

public final class Logger {

    public enum TYPE {
        NONE, INFO, VERBOSE
    }

    private static volatile TYPE sLogLevel = TYPE.INFO;

    private Logger() {
    }

    public static void setLogLevel(TYPE level) {
        sLogLevel = level;
    }

    public static TYPE getLogLevel() {
        return sLogLevel;
    }

    public static void v(String tag, String msg) {
        if (sLogLevel == TYPE.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sLogLevel == TYPE.VERBOSE) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sLogLevel != TYPE.NONE) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sLogLevel != TYPE.NONE) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sLogLevel != TYPE.NONE) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (sLogLevel != TYPE.NONE) {
            Log.e(tag, msg, throwable);
        }
    }

    /**
     * Marks a place that should never be reached; logs it with the caller's stack trace, tagged
     * with the caller's class name.
     */
    public static void wtf() {
        if (sLogLevel != TYPE.NONE) {
            Throwable here = new Throwable();
            StackTraceElement caller = here.getStackTrace()[1];
            String className = caller.getClassName();
            String tag = className.substring(className.lastIndexOf('.') + 1);
            Log.wtf(tag, "Should not happen: " + caller, here);
        }
    }
}
