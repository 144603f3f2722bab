package com.torbetec.android.basis.peak.fragments;

import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.util.Transformer;

/**
 * Promise success callback. It hands the highlight to the UI thread, because it may run off that
 * thread.
 */
final class DashboardFragment$7$2$2 implements Transformer
{


    DashboardFragment$7$2$2(DashboardFragment$7$2 parentRunnable) {
        parent = parentRunnable;
    }

    final DashboardFragment$7$2 parent;

    @Override
    public final Object transform(Object obj) {
        ActivityHighlight highlight = (ActivityHighlight)obj;
        parent.outer.fragment.handler.post(new DashboardFragment$7$2$2$1(this, highlight));
        // The return value is ignored.
        return null;
    }
};
