/*
 * Contract for sleep details tied to an activity id. insertSleep stores a record, querySleep
 * fetches it by activity id, and createSleepData builds a SleepData from values already at hand.
 */
package com.torbetec.android.basis.peak.data.db.tables;

public interface SleepTableOps {

    /**
     * Sleep details attached to an activity.
     */
    interface SleepData {
        Integer getMinutesOfDeep();

        Integer getMinutesOfInterruptions();

        Integer getMinutesOfLight();

        Integer getMinutesOfRem();

        Integer getMinutesOfUnknown();

        Integer getMinutesOfTossesAndTurns();

        Float getPercentOfDeep();

        Float getPercentOfLight();

        Float getPercentOfRem();

        Float getPercentOfUnknown();

        Float getQuality();

        /**
         * SleepData carries the sleep key but no activity id, even though both the factory and the
         * insert take one.
         */
        String getSleepKey();
    }

    /**
     * Parameter order matters: DaySqlTable fills these positionally from joined cursor columns, so
     * reordering them here would shift which stored field each getter returns.
     */
    SleepData createSleepData(
        String sleepKey,
        Integer minutesOfDeep,
        Integer minutesOfInterruptions,
        Integer minutesOfLight,
        Integer minutesOfRem,
        Integer minutesOfUnknown,
        Integer minutesOfTossesAndTurns,
        Float percentOfDeep,
        Float percentOfLight,
        Float percentOfRem,
        Float percentOfUnknown,
        Float quality,
        String activityId);

    void insertSleep(
        String sleepKey,
        Integer minutesOfDeep,
        Integer minutesOfInterruptions,
        Integer minutesOfLight,
        Integer minutesOfRem,
        Integer minutesOfUnknown,
        Integer minutesOfTossesAndTurns,
        Float percentOfDeep,
        Float percentOfLight,
        Float percentOfRem,
        Float percentOfUnknown,
        Float quality,
        String activityId);

    SleepData querySleep(String activityId);

}
