/*
 * Converts dp to pixels via display density: 100 dp at density 2.0 yields 200 px.
 */
package com.torbetec.android.core.util;

import android.content.Context;

public class ViewUtil {

    public static float dpToPx(Context ctx, float dp) {
        final float scale = ctx.getResources().getDisplayMetrics().density; // Density
        return (dp * scale);
    }
}
