package com.torbetec.android.basis.peak.util;

import android.content.Context;

public class WindowUtil {

    /**
     * The height of the status bar in pixels, or 0 if the system does not say.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
