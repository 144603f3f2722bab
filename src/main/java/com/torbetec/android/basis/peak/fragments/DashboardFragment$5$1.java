package com.torbetec.android.basis.peak.fragments;

/**
 * Asks the server for job status again, with a fresh handler.
 */
class DashboardFragment$5$1  implements Runnable
{
    DashboardFragment$5$1(DashboardFragment$5 owner) {
        this.owner = owner;
    }

    private DashboardFragment$5 owner;

    @Override
    public void run() {
        owner.fragment.jobStatusService.getJobStatus(new DashboardFragment$5(owner.fragment));
    }
}
