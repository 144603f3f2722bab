/*
 * Decides whether two feed exercises are the same entry by comparing only their start times.
 */
package com.torbetec.android.basis.peak.comparator;

import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;

public class ActivityFeedExerciseComparator {
    public static boolean isSameExercise(ActivityFeedExercise a, ActivityFeedExercise b) {
        // Either argument being null, including both, counts as not the same.
        if(a == null || b == null) {
            return false;
        }
        return a.getStartTime().equals(b.getStartTime());
    }

}
