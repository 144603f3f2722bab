/*
 * Dialog fragment base whose two show overloads call the support-library show and catch any
 * IllegalStateException it throws. The exception is reported to Crashlytics and the app log, and
 * the dialog is simply not shown instead of crashing the caller.
 */
package com.torbetec.android.basis.peak.fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.core.Log;

public class BasisDialogFragment extends DialogFragment {
    private static final String TAG = BasisDialogFragment.class.getSimpleName();

    @Override
    public void show(FragmentManager manager, String tag) {
        try{
            super.show(manager, tag);
        }catch(IllegalStateException e) {
            Crashlytics.logException(e);
            Log.error(TAG, null, e);
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Stays -1 when show throws; otherwise it holds the identifier that the committed
        // transaction returns.
        int rc = -1;
        try {
            rc = super.show(transaction, tag);
        }catch(IllegalStateException e) {
            Crashlytics.logException(e);
            Log.error(TAG, null, e);
        }
        return rc;
    }
}
