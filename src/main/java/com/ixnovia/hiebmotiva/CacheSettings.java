/*
 * Tells whether the download cache can be used, from the external storage state.
 */
package com.ixnovia.hiebmotiva;

import android.os.Environment;

public class CacheSettings {
    /**
     * The cache lives on external storage, so it works only while that is mounted.
     */
    public static boolean isEnabled() {
        // A read-only mount is a different state, so it also counts as disabled.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
