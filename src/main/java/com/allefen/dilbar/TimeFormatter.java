package com.allefen.dilbar;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on (65000 gives "1:05").
 * Negative values count as zero.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Integer division drops the leftover milliseconds, so 1999 gives "0:01".
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60 because hours are shown on their own: 3725000 gives "1:02:05".
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
