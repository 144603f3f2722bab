/*
 * Creates Snackbars attached to the given view and widens their message area. Both factory methods
 * build the bar, then raise the maximum width of its message text to the full display width in
 * pixels, and then return it. Snackbar.make does not display the bar, so the caller must still
 * call show().
 */
package com.torbetec.android.basis.peak.util;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;

public class SnackbarUtil {

    public static Snackbar makeSnackbar(View view, String text, int duration){
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        SnackbarUtil.limitTextWidth(snackbar);
        return snackbar;
    }

    public static Snackbar makeSnackbarFromResource(View view, int resId, int duration){
        Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
        SnackbarUtil.limitTextWidth(snackbar);
        return snackbar;
    }

    /**
     * Finds the message view by the design library's snackbar_text id and casts it to TextView.
     * The width is read from the snackbar view's own resources, so it follows the current display
     * metrics, including after rotation.
     */
    private static void limitTextWidth(Snackbar snackbar){
        TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // The snackbar's text view is limited to the screen width.
        snackbarTextView.setMaxWidth(snackbar.getView().getResources().getDisplayMetrics().widthPixels);
    }
}
