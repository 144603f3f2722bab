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
        // The delayed runnable skips a root that was hidden in the meantime.
        if (progressBar != null) {
            progressBar.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (root.getVisibility() == View.VISIBLE) {
                                                progressBar.setVisibility(View.VISIBLE);
                                            }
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
            ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.loading_progress_bar);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }


}
