package com.valdaria.weme.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Display size.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics follow the current rotation, so width and height swap when the device turns.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * @return width of the default display in pixels
     */
    public static int getDisplayWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    /**
     * @return height of the default display in pixels
     */
    public static int getDisplayHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }
}
