/*
 * Static clock formatting of playback positions, never instantiated.
 */
package com.ixlerel.dev739608.app942202;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on; 61000 gives "1:01". */
    public static String formatTime(int millis) {
        // Negative input counts as zero, and the division truncates, so 3500 ms gives 3 seconds
        // and "0:03".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 while hours carry the rest, so 3661000 gives "1:01:01".
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
