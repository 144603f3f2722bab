/*
 * Pairs one sleep item and one exercise item in an immutable holder; the constructor accepts null
 * for either.
 */
package com.torbetec.android.basis.peak.data.ui;

public class ActivityHighlight {
    public final ActivityFeedSleep sleep;
    public final ActivityFeedExercise exercise;

    public ActivityHighlight(ActivityFeedSleep sleep, ActivityFeedExercise exercise) {
        this.sleep = sleep;
        this.exercise = exercise;
    }
}
