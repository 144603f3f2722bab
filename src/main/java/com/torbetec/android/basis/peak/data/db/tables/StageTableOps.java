/*
 * Contract for storing one timed stage tied to an activity id.
 */
package com.torbetec.android.basis.peak.data.db.tables;

public interface StageTableOps {
    void insertStage(Long startTime, Long endTime, String stageType, String qualifierType, String granularity, String activityId);
}
