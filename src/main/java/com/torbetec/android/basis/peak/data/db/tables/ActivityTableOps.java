/*
 * Contract for storing and reading activity records keyed by an activity id. insertActivity writes
 * one row, queryActivity reads one back as ActivityData, and createActivityData wraps values the
 * caller already holds in the same ActivityData shape.
 */
package com.torbetec.android.basis.peak.data.db.tables;

public interface ActivityTableOps {

    /**
     * Timezones go in as names but come back as TimezoneData. ActivityData has no distance getter,
     * so the distance passed in is reachable only through an implementing type.
     */
    interface ActivityData {
        String getActivityId();

        Integer getActualSeconds();

        Float getCalories();

        Float getHeartrateAverage();

        Integer getSteps();

        String getActivityType();

        Long getStartTime();

        Long getEndTime();

        TimezoneTableOps.TimezoneData getStartTimezone();

        TimezoneTableOps.TimezoneData getEndTimezone();

        Long getDayOfActivity();
    }

    ActivityData queryActivity(String activityId);

    void insertActivity(
            String activityId,
            Integer actualSeconds,
            Float calories,
            Float heartrateAverage,
            Integer steps,
            Float distanceInKilometers,
            String activityType,
            Long startTime,
            Long endTime,
            String startTimezone,
            String endTimeZone,
            Long dayOfActivity);

    ActivityData createActivityData(
            String activityId,
            Integer actualSeconds,
            Float calories,
            Float heartrateAverage,
            Integer steps,
            Float distanceInKilometers,
            String activityType,
            Long startTime,
            Long endTime,
            String startTimezone,
            String endTimezone,
            Long dayOfActivity);
}
