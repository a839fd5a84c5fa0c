/*
 * Static utility that turns milliseconds into an m:ss label.
 */
package com.tornemex.quran;

/**
 * Formats a playback time in milliseconds as minutes and two-digit seconds, for example 65,000
 * ms as "1:05". Minutes are not split into hours, so an hour reads "60:00".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Seconds are truncated, not rounded. A negative time reads "0:00".
     */
    static String format(int ms) {
        // Zero also maps to 0 seconds; 59,999 ms gives 59 seconds, which reads "0:59".
        int totalSeconds = (ms > 0) ? ms / 1000 : 0;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        // A second count under 10 gets a leading zero, so 5 becomes ":05".
        return minutes + ((seconds < 10) ? ":0" : ":") + seconds;
    }
}
