// Stand-in for the ad service, which this project does not rebuild: it shows no ad.
package com.ixnovia.hiebmotiva;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    /**
     * Would load a content ad into the layout; the stand-in leaves the layout empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
