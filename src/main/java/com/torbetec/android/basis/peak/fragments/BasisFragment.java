package com.torbetec.android.basis.peak.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torbetec.android.basis.peak.RefWatcherProvider;
import com.squareup.leakcanary.RefWatcher;

/**
 * Base fragment that watches for leaks on destroy and gates dialogs and strings on visibility.
 */
public abstract class BasisFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The application may not provide a ref watcher.
        if (((RefWatcherProvider) getActivity().getApplication()).getRefWatcher() != null) {
            ((RefWatcherProvider) getActivity().getApplication()).getRefWatcher().watch(this);
        }
    }

    /**
     * Show a dialog {@link android.support.v4.app.DialogFragment} if the fragment is visible,
     * otherwise do nothing with the passed in parameters.
     *
     * @param manager the FragmentManager from which the DialogFragment will be loaded
     * @param tag the tag with which the loaded fragment is associated
     * @param fragment the dialog to show
     */
    public final void showDialogIfVisible(FragmentManager manager, String tag, BasisDialogFragment fragment) {
        // Showing a dialog while hidden or finishing could fail or pop up over the wrong screen,
        // so the request is dropped without any notice.
        if (canShow()) {
            fragment.show(manager, tag);
        }
    }

    /**
     * Get a String resource from the application context if the fragment is visible, otherwise
     * do nothing and return null for the caller.
     *
     * @param resid the source of the string resource.
     * @return the string resource from the application context or null
     *
     */
    public final String getStringIfVisible(int resid) {
        // Callers must handle null, which is what they get whenever the fragment cannot show.
        String rc = null;
        if (canShow()) {
            rc = super.getString(resid);
        }
        return rc;
    }

    /**
     * Whether the fragment is visible and its activity is not finishing.
     */
    private boolean canShow() {
        // getActivity() is dereferenced after isVisible(); since && short-circuits, a hidden
        // fragment never reaches that call.
        return (isVisible() && (!getActivity().isFinishing()));
    }

    public interface OnSnapshotDoneListener {

        /**
         * Called when a snapshot has been taken and a bitmap is ready
         */
        public void onSnapshotDone(Bitmap bitmap);
    }

}
