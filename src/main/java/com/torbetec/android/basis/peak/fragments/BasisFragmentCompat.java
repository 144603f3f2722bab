/*
 * Base fragment that, once destroyed, passes itself to the application's LeakCanary RefWatcher
 * when the application supplies one.
 */
package com.torbetec.android.basis.peak.fragments;

import android.support.v4.app.Fragment;

import com.torbetec.android.basis.peak.RefWatcherProvider;
import com.squareup.leakcanary.RefWatcher;

public class BasisFragmentCompat extends Fragment {


    /**
     * Requires an attached activity whose application implements RefWatcherProvider; otherwise the
     * cast or getActivity fails.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The application may not provide a ref watcher.
        if (((RefWatcherProvider) getActivity().getApplication()).getRefWatcher() != null) {
            ((RefWatcherProvider) getActivity().getApplication()).getRefWatcher().watch(this);
        }
    }

}
