/*
 * Looks up a screen's title by its position in the titles string array, and gives the app name for
 * any position outside that array.
 */
package com.ixnovia.hiebmotiva;

import android.content.Context;

/**
 * The screens' titles, in the order of the activity_000_classes array.
 */
public class ActivityTitles {
    /**
     * An index outside the titles array (-1 for a screen not in the list) gives the app's name.
     */
    public static String getTitle(Context context, int activityIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Example: with three titles, both index 3 and index -1 fail this check and give the app
        // name.
        if (activityIndex >= 0 && activityIndex < titles.length) {
            return titles[activityIndex];
        }
        return context.getString(R.string.app_name);
    }
}
