/*
 * Formats playback positions for display, always with US digits.
 */
package com.ixlerel.dev470543.app713301;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(long millis) {
        // Integer division drops the milliseconds. 3723500 ms is 3723 s and formats as 1:02:03,
        // and 59999 ms gives 0:59.
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
