package com.torbetec.android.basis.peak.fragments;

import com.torbetec.android.basis.peak.service.CompletionHandler;

/**
 * Handles the server job-status list. It counts the jobs that are still pending and either keeps
 * polling or finishes the sync.
 */
class DashboardFragment$5  implements CompletionHandler<String[], Exception>
{

    @Override
    public final void onResult(String[] status) {

        int pendingCount = 0;
        if (status.length > 0) {

            // count the jobs after the last completed one
            for (int i = status.length - 1; i >= 0 ; i--) {
                if ("completed".equals(status[i])) {
                    break;
                }
                else {
                    pendingCount++;
                }
            }
            // The first non-empty reply fixes the baseline that later progress is measured
            // against.
            if (fragment.initialCount == 0) {
                fragment.initialCount = pendingCount;
            }
        }

        if (pendingCount > 0)
        {
            fragment.pollTask = new DashboardFragment$5$1(this);

            // For example, with a baseline of 4 and 1 job still pending, progress is 0.75 of the
            // PROCESS phase.
            final float progress = ((float)(fragment.initialCount - pendingCount) / fragment.initialCount);

            // server is not done, wait and try again later
            DashboardFragment.setSyncProgress(fragment, progress, DashboardFragment.SyncPhase.PROCESS);

            // Polls again every 3 seconds until no jobs are pending.
            fragment.handler.postDelayed(fragment.pollTask, 3000);
        }
        else {
            // server finished processing, consider sync complete
            if (fragment.pollTask != null) fragment.handler.removeCallbacks(fragment.pollTask);

            // Clears the baseline so that the next sync measures from its own first reply.
            fragment.initialCount = 0;

            DashboardFragment.setSyncProgress(fragment, 1.0f, DashboardFragment.SyncPhase.PROCESS);

            // Reloads the dashboard data as a refresh, which reports the FETCH phase at 1 and
            // leads to the bar reset.
            DashboardFragment.restartSync(fragment, true);

        }
    }

    final DashboardFragment fragment;

    @Override
    public final void onError(Exception e) {
        Exception ex = (Exception)e;
        fragment.initialCount = 0;
        // A status error marks the sync as failed, which clears the bar 500 ms later.
        DashboardFragment.setSyncProgress(fragment, -1.0f, DashboardFragment.SyncPhase.PROCESS);
    }

    DashboardFragment$5(DashboardFragment dashboardFragment) {
        super();
        fragment = dashboardFragment;
    }
}
