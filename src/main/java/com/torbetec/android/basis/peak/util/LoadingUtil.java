/*
 * Shows and hides a loading overlay view. Showing makes the root visible at once but reveals its
 * progress bar only after 400 ms; hiding sets the root to GONE.
 */
package com.torbetec.android.basis.peak.util;

import android.view.View;
import android.widget.ProgressBar;

import com.torbetec.android.basis.peak.R;

public class LoadingUtil {

    public static void showLoading(final View root) {
        root.setVisibility(View.VISIBLE);
        final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.loading_progress_bar);

        // A root without the loading_progress_bar child is still shown, just without a spinner.
        // hideLoading does not cancel the delayed runnable, so the bar may turn visible inside a
        // root that is already hidden.
        if (progressBar != null) {
            progressBar.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.VISIBLE);
                                        }
                                    }
                    , 400);
        }
    }

    /**
     * Accepts null, unlike showLoading.
     */
    public static void hideLoading(View root) {
        if (root != null) {
            root.setVisibility(View.GONE);
        }
    }


}
