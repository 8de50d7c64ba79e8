/*
 * Reads single attributes from a context's theme: colours through a one-entry TypedArray with a
 * fallback value, and resource ids through resolveAttribute.
 */
package com.ixnovia.hiebmotiva;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public class ThemeAttributes {
    /**
     * The colour the attribute names, or -1 when the theme has none.
     */
    public static int getColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    /**
     * The resource id the attribute names, or 0 when the theme has none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows an attribute that refers to another attribute, down to the final
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array holds only this attribute, so it sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the TypedArray is returned even when getColor throws.
            a.recycle();
        }
    }

    public static Context themedContext(Context context, int themeResId) {
        // The wrapper lays the given theme over the context's own, for inflating views with it.
        return new ContextThemeWrapper(context, themeResId);
    }
}
