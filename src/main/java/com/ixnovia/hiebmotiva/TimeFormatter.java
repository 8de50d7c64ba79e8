/*
 * Formats durations for display. Integer division drops the leftover milliseconds, so 65999 also
 * gives "1:05", and Locale.US keeps the digits ASCII.
 */
package com.ixnovia.hiebmotiva;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Formats a time in milliseconds as minutes and seconds, e.g. 65000 gives "1:05".
     */
    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
