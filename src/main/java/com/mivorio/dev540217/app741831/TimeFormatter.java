/*
 * Formats a millisecond count as a clock-style duration.
 */
package com.mivorio.dev540217.app741831;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on; e.g. 75000 gives "1:15".
     */
    static String format(int millis) {
        // Integer division drops the leftover milliseconds, e.g. 3725999 gives 3725 seconds.
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            // Continuing the example, 3725 seconds gives "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
