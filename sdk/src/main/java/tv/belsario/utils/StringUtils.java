// String helpers: player time labels and fixed-width log columns.
package tv.belsario.utils;

import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on, e.g. 75000 gives
     * "1:15" and 3725000 gives "1:02:05". Negative times show as "0:00".
     */
    public static String getDisplayTimeText(long milliseconds) {
        long totalSeconds = Math.max(0, milliseconds) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The first maxLength characters of the string, or the string itself when it is shorter
     * (or null).
     */
    public static String subString(String string, int maxLength) {
        if (null == string || string.length() <= maxLength) {
            return string;
        }
        return string.substring(0, maxLength);
    }
}
