package com.torbetec.android.basis.peak;

public interface MainActivityNavigation {

    /**
     * Call when the application should display the range between the
     * given start and end times.
     */
    void showDateRange(Long startTime, Long endTime);

    /**
     * Returns to the previous screen.
     */
    public void navigateBack();
}
