package com.torbetec.android.basis.peak.data.db.tables;

public interface SleepTableOps {

    /**
     * Sleep details attached to an activity. The numbered getters are generic value slots.
     */
    interface SleepData {
        Integer getIntValue1();

        Integer getIntValue2();

        Integer getIntValue3();

        Integer getIntValue4();

        Integer getIntValue5();

        Integer getIntValue6();

        Float getFloatValue1();

        Float getFloatValue2();

        Float getFloatValue3();

        Float getFloatValue4();

        Float getFloatValue5();

        String getSleepKey();
    }

    /**
     * Used to build sleep values from columns that have already been read by a join query.
     */
    SleepData createSleepData(
        String sleepKey,
        Integer intVal1,
        Integer intVal2,
        Integer intVal3,
        Integer intVal4,
        Integer intVal5,
        Integer intVal6,
        Float floatVal1,
        Float floatVal2,
        Float floatVal3,
        Float floatVal4,
        Float floatVal5,
        String activityId);

    void insertSleep(
        String sleepKey,
        Integer intVal1,
        Integer intVal2,
        Integer intVal3,
        Integer intVal4,
        Integer intVal5,
        Integer intVal6,
        Float floatVal1,
        Float floatVal2,
        Float floatVal3,
        Float floatVal4,
        Float floatVal5,
        String activityId);

    /**
     * Looks up sleep by the owning activity's id, not by sleepKey.
     */
    SleepData querySleep(String activityId);

}
