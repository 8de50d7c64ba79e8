/*
 * Gives a fixed download preference instead of a stored one.
 */
package com.ixnovia.hiebmotiva;

public class DownloadPreferences {
    /**
     * Queued tracks are downloaded only when asked for: the app has no automatic downloads.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
