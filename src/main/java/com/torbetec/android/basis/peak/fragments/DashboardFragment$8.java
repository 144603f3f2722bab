package com.torbetec.android.basis.peak.fragments;

/**
 * Clears the sync bar and restores the date label. It is posted with a delay after a sync ends or
 * fails.
 */
final class DashboardFragment$8  implements Runnable
{
    private DashboardFragment fragment;

    DashboardFragment$8(DashboardFragment dashboardFragment) {
        fragment = dashboardFragment;
    }

    @Override
    public void run() {
        fragment.resetProgress();
    }
}
