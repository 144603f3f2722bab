package com.torbetec.android.basis.peak.fragments;

import com.torbetec.android.basis.peak.adapters.ActivityHighlightsAdapter;
import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;

/**
 * Runs on the UI thread and swaps in a new highlights adapter built around the loaded highlight.
 */
final class DashboardFragment$7$2$2$1  implements Runnable
{

    DashboardFragment$7$2$2$1(DashboardFragment$7$2$2 owner, ActivityHighlight highlight) {
        this.owner = owner;
        this.highlight = highlight;
    }

    private DashboardFragment$7$2$2 owner;
    private ActivityHighlight highlight;

    @Override
    public void run() {
        // The click listener reads selectedHighlight, so it has to match the adapter that is
        // shown.
        owner.parent.outer.fragment.selectedHighlight = highlight;
        ActivityHighlightsAdapter highlightsAdapter =
                owner.parent.outer.fragment.highlightsAdapter.create(highlight);
        owner.parent.outer.fragment.activityHighlightsView.setAdapter(highlightsAdapter);
    }
}
