/*
 * Contract for per-day summary rows keyed by a date timestamp, read back together with that day's
 * activities, each paired with its sleep details.
 */
package com.torbetec.android.basis.peak.data.db.tables;

import java.util.List;

public interface DayTableOps {

    interface ActivityDataDetail {
        ActivityTableOps.ActivityData getActivity();

        SleepTableOps.SleepData getSleep();
    }

    interface DayData {
        long getDateTimestamp();

        Integer getCalories();

        Float getRestingHeartrate();

        Integer getSteps();

        List<ActivityDataDetail> getActivityDetails();
    }

    void insertDay(Long dateTimestamp, Integer calories, Float restingHeartrate, Integer steps);

    DayData queryDay(long dateTimestamp);

}
