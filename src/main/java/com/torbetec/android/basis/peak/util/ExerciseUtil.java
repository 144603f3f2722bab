/*
 * Reports whether an activity-feed exercise has a positive rounded duration, so zero or negative
 * durations count as none.
 */
package com.torbetec.android.basis.peak.util;

import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;

public class ExerciseUtil {

    public static boolean hasDuration(ActivityFeedExercise exercise) {
        return exercise.getDurationMinutesRounded() > 0;
    }

}
