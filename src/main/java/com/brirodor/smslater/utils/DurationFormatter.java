package com.brirodor.smslater.utils;

import java.util.Locale;

/**
 * Formats an elapsed time as "HH:mm:ss.cc" (cc = hundredths of a second). AlarmActivity drops
 * the last three characters to show "HH:mm:ss".
 */
public class DurationFormatter {

    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d.%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60, (millis % 1000) / 10);
    }
}
