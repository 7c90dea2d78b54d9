/*
 * Turns a millisecond count into the minutes-and-seconds text the controls show.
 */
package com.braratra.bestbirdringtone;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public class TimeFormatter {

    /**
     * Milliseconds as minutes and two-digit seconds, for example 75000 gives "1:15" and 0 gives
     * "0:00".
     */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 75999 also gives "1:15". Minutes
        // never wrap into hours, so 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
